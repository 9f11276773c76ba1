/*
 * Drives the modules and the view through ExampleApp's helpers, on a fresh instance that start
 * prepares for each test. The tests cover init and its API key, scanCard resolving with a card or
 * rejecting after a refused permission, and the view's props, events, torch and shutdown.
 */
package com.torrator.dyscan.reactnative;

import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static com.torrator.dyscan.reactnative.ExampleApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.facebook.react.bridge.JavaOnlyMap;
import com.torrator.android.dyscan.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The bridge's jobs, through RNDyScanPackage as React Native joins it. */
@RunWith(RobolectricTestRunner.class)
public class RNDyScanPackageTest {
    /**
     * All-zero luma, so its mean brightness is 0, below the view's threshold of 50.
     */
    private static final byte[] DARK = new byte[640 * 480 * 3 / 2];
    private final ExampleApp rn = new ExampleApp();

    @Before
    public void start() {
        rn.start();
    }

    private void init(JavaOnlyMap options) {
        ((RNDyScan) rn.modules.get("DyScan")).init(options);
    }

    private static String flashMode() {
        return ShadowLastCamera.last.getParameters().getFlashMode();
    }

    @Test
    public void initReadiesTheSdkAndNeedsAnApiKey() throws Exception {
        Field apiKey = DyScan.class.getDeclaredField("apiKey");
        apiKey.setAccessible(true);
        // apiKey is static and kept between tests, so it is cleared by reflection to start
        // uninitialised.
        apiKey.set(null, null);
        DyScanView view = rn.createView(new JavaOnlyMap());
        rn.command(view, "onPermissionsGranted");
        // With no key, opening fails with RESULT_NOT_INITIALIZED, and the view reports a
        // scanCallback event with a null payload.
        assertArrayEquals(new Object[] {VIEW_TAG, "scanCallback", null}, rn.events.get(0));

        assertEquals("Please set the API key", assertThrows(RuntimeException.class, () -> init(new JavaOnlyMap())).getMessage());
        Camera before = ShadowLastCamera.last;
        init(JavaOnlyMap.of("apiKey", "key"));
        rn.command(view, "onPermissionsGranted");
        // The failed open left the camera field null, so this second grant opens a new camera.
        assertNotSame(before, ShadowLastCamera.last);
    }

    @Test
    public void scanCardResolvesWithTheCardOrRejectsWhenTheCameraIsRefused() throws Exception {
        init(JavaOnlyMap.of("apiKey", "key"));
        DyScanActivity scan = rn.openScan(JavaOnlyMap.of("cornerInactiveColor", "not a colour", "lightTorchWhenDark", false));
        // An unusable colour leaves the extra out, so the activity keeps the view's default.
        assertFalse(scan.getIntent().hasExtra("corner_inactive_color"));
        show(DARK);
        assertNotEquals(FLASH_MODE_TORCH, flashMode());
        // velocity 0.7 reaches CardReader's 0.5 threshold, so isFraud is true; 09/29 becomes month
        // 9 and year 2029, sent to JS as doubles.
        show(cardFrame("4111111111111111 09/29 velocity=0.7 device=0.1"));
        rn.finishScan(scan);
        assertEquals(Arrays.asList("resolve", JavaOnlyMap.of("cardNumber", "4111111111111111", "expiryMonth", 9.0, "expiryYear", 2029.0,
                "isFraud", true, "fraudScores", JavaOnlyMap.of("velocity", 0.7, "device", 0.1))), rn.settled);

        rn.settled.clear();
        shadowOf(scan.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        scan = rn.openScan(new JavaOnlyMap());
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        // A refusal ends the activity with RESULT_CANCELED, which the module turns into the
        // user_cancelled rejection.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        rn.finishScan(scan);
        assertEquals(Arrays.asList("reject", "user_cancelled", "The user cancelled"), rn.settled);
    }

    @Test
    public void theViewTakesItsPropsSendsTheCardToItsTagAndShutsDown() throws Exception {
        init(JavaOnlyMap.of("apiKey", "key"));
        DyScanView view = rn.createView(JavaOnlyMap.of("lightTorchWhenDark", false));
        rn.command(view, "onPermissionsGranted");
        show(DARK);
        assertNotEquals(FLASH_MODE_TORCH, flashMode());
        show(cardFrame("5500000000000004 12/30"));
        assertArrayEquals(new Object[] {VIEW_TAG, "scanCallback", JavaOnlyMap.of("cardNumber", "5500000000000004", "expiryMonth", 12.0,
                "expiryYear", 2030.0, "isFraud", false, "fraudScores", new JavaOnlyMap())}, rn.events.get(0));

        view = rn.createView(new JavaOnlyMap());
        rn.command(view, "onPermissionsGranted");
        // This text doesn't match the card pattern, so no event is sent, and the mostly grey frame
        // stays above the darkness threshold.
        show(cardFrame("no card"));
        assertNotEquals(FLASH_MODE_TORCH, flashMode());
        show(DARK);
        assertEquals(FLASH_MODE_TORCH, flashMode());
        Camera camera = ShadowLastCamera.last;
        rn.command(view, "shutdown");
        assertTrue(shadowOf(camera).isReleased());
        // Only the first view's card produced an event.
        assertEquals(1, rn.events.size());
        // onPause switched the torch off before releasing the camera.
        assertNotEquals(FLASH_MODE_TORCH, flashMode());
        rn.command(view, "onResume");
        // Reopening needs only permissionGranted, which onPause and onDestroy leave set.
        assertNotSame(camera, ShadowLastCamera.last);
    }
}
