/*
 * Plays React Native's part in a Robolectric test. start builds a host activity holding the camera
 * permission, a ReactApplicationContext, and the package's modules and view manager. openScan and
 * finishScan take a scan through scanCard, the launched DyScanActivity and onActivityResult, and
 * record the promise's calls in settled. createView and command build and drive the view,
 * recording each JS call in events; show feeds a frame to the last opened camera.
 */
package com.torrator.dyscan.reactnative;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.facebook.react.bridge.*;
import com.facebook.react.uimanager.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrator.android.dyscan.DyScanActivity;
import com.torrator.android.dyscan.DyScanView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;
import java.util.*;

/**
 * The example (mvn -B test -Dtest=ExampleApp): it does React Native's part, which can't run here,
 * with the real react-android classes, and prints what JS would get. The tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Given to each created view as its id; recorded events carry it as their first argument.
     */
    public static final int VIEW_TAG = 11;

    /** Arguments.createMap() needs React Native's native library. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    /** Robolectric's camera, remembering the last one opened. */
    @Implements(Camera.class)
    public static class ShadowLastCamera extends ShadowCamera {
        public static Camera last;

        @Implementation
        protected static Camera open() {
            // Keeps the camera that DyScanView opened so show and the tests can reach it; each
            // open replaces it.
            return last = ShadowCamera.open();
        }
    }

    Activity host;
    ReactApplicationContext app;
    RNDyScanViewManager manager;
    final Map<String, NativeModule> modules = new HashMap<>();
    final List<Object[]> events = new ArrayList<>();
    /** The promise's method name and arguments. */
    final List<Object> settled = new ArrayList<>();

    @Before
    public void start() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted up front so DyScanActivity opens the camera in onCreate instead of asking.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app = new ReactApplicationContext(host);
        // Makes host the context's current activity; openScan then finds the scan screen among
        // host's started activities.
        app.onHostResume(host);
        RNDyScanPackage dyScanPackage = new RNDyScanPackage();
        // Keyed by getName, the names the tests look the modules up by.
        for (NativeModule module : dyScanPackage.createNativeModules(app))
            modules.put(module.getName(), module);
        manager = (RNDyScanViewManager) dyScanPackage.createViewManagers(app).get(0);
    }

    DyScanActivity openScan(JavaOnlyMap options) {
        // Records each promise call as its method name followed by its arguments; ArrayList.add
        // always returns true, so addAll always runs.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> settled.add(method.getName()) && settled.addAll(Arrays.asList(args)));
        ((RNDyScanModule) modules.get("DyScanModule")).scanCard(options, promise);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // setup runs onCreate through onResume on the intent the module started.
        return Robolectric.buildActivity(DyScanActivity.class, intent).setup().get();
    }

    void finishScan(DyScanActivity scan) {
        // Hands the scan's result code and intent back under the module's request code, as a real
        // host activity would.
        app.onActivityResult(host, RNDyScanModule.DYSCAN_SCAN, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    DyScanView createView(JavaOnlyMap props) {
        ThemedReactContext themed = new ThemedReactContext(app, host) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Each JS module call adds its argument array, such as {11, "scanCallback", card
                // map} for an emitted event.
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> events.add(args)));
            }
        };
        DyScanView view = manager.createViewInstance(themed);
        view.setId(VIEW_TAG);
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(props));
        return view;
    }

    void command(DyScanView view, String name) {
        // Commands are looked up by name in the manager's map and sent with no arguments.
        manager.receiveCommand(view, manager.getCommandsMap().get(name), null);
    }

    public static void show(byte[] nv21) {
        ((ShadowCamera) Shadow.extract(ShadowLastCamera.last)).invokePreviewCallback(nv21);
    }

    /** A 640x480 NV21 frame holding a QR code. */
    public static byte[] cardFrame(String text) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // 640x480 NV21 is 307200 luma bytes plus 153600 chroma bytes, and 128 everywhere makes a
        // neutral mid-grey. The 400x400 code is centred at offsets (640−400)/2 = 120 and
        // (480−400)/2 = 40, with dark modules 0 and light ones 255. DyScanView reads frames at the
        // camera's preview size, so this layout only matches a 640x480 preview.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                frame[(y + 40) * 640 + x + 120] = (byte) (code.get(x, y) ? 0 : 255);
        return frame;
    }

    @Test
    public void run() throws Exception {
        ((RNDyScan) modules.get("DyScan")).init(JavaOnlyMap.of("apiKey", "example-key"));

        DyScanActivity scan = openScan(JavaOnlyMap.of("helperTextString", "Hold your card still"));
        show(cardFrame("4111111111111111 09/29 velocity=0.12 device=0.71"));
        finishScan(scan);
        System.out.println("DyScanModule.scanCard promise: " + settled);

        DyScanView view = createView(JavaOnlyMap.of("cornerThickness", 10.0, "bgOpacity", 0.6));
        command(view, "onPermissionsGranted");
        show(cardFrame("5500000000000004 12/30"));
        for (Object[] event : events)
            System.out.println("RCTDyScanView event: " + Arrays.toString(event));
        command(view, "shutdown");
        System.out.println("Camera released: " + shadowOf(ShadowLastCamera.last).isReleased());
    }
}
