/*
 * Registers DyScanView as the native view RCTDyScanView, wiring React props to view setters and
 * scan results to JavaScript events. createViewInstance attaches a listener that sends a
 * scanCallback direct event with the card fields on success and a null payload on failure.
 * JavaScript drives the view's lifecycle through three named commands: permissions granted, resume
 * and shutdown. Color props share one parser that ignores null or unparseable strings.
 */
package com.torrator.dyscan.reactnative;

import android.graphics.Color;
import android.util.Log;

import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DyScanView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

public class RNDyScanViewManager extends SimpleViewManager<DyScanView> {
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public static final String REACT_CLASS = "RCTDyScanView";

    @Override
    public DyScanView createViewInstance(final ThemedReactContext context) {
        // Each view gets its own listener, which captures the view so its events are addressed by
        // that view's id.
        final DyScanView v = new DyScanView(context, null);
        v.setIsReactNative(true);
        v.setResultListener(new DyScanView.DyScanResultListener() {
            @Override
            public void onSuccess(CreditCard result) {
                Log.d(REACT_CLASS, "DYS onSuccess");
                WritableMap map = Arguments.createMap();

                // Same keys as the map the scanning module resolves its promise with, so
                // JavaScript can treat both results alike.
                map.putString("cardNumber", result.getCardNumber());
                map.putInt("expiryMonth", result.getExpiryMonth());
                map.putInt("expiryYear", result.getExpiryYear());
                map.putBoolean("isFraud", result.isFraud());

                WritableMap fraudScores = Arguments.createMap();
                for(Map.Entry<String, Double> entry : result.getFraudScores().entrySet())
                    fraudScores.putDouble(entry.getKey(), entry.getValue());
                map.putMap("fraudScores", fraudScores);

                context.getJSModule(RCTEventEmitter.class).receiveEvent(
                    v.getId(),
                    "scanCallback",
                    map
                );
            }

            @Override
            public void onFailure(int resultCode) {
                Log.d(REACT_CLASS, "DYS onFailure reason: " + resultCode);
                // Failure sends no payload and the result code is only logged, so JavaScript
                // receives neither card data nor a failure reason.
                context.getJSModule(RCTEventEmitter.class).receiveEvent(
                        v.getId(),
                        "scanCallback",
                        null
                );
            }
        });
        return v;
    }

    private static final int COMMAND_ON_PERMISSIONS_GRANTED = 1;
    private static final int COMMAND_ON_RESUME = 2;
    private static final int COMMAND_SHUTDOWN = 3;


    @Override
    public Map<String, Integer> getCommandsMap() {
        // JavaScript dispatches commands by these names, and receiveCommand switches on the mapped
        // integers, so the two must stay in step.
        return MapBuilder.of(
            "onPermissionsGranted",
            COMMAND_ON_PERMISSIONS_GRANTED,
            "onResume",
            COMMAND_ON_RESUME,
            "shutdown",
            COMMAND_SHUTDOWN
        );
    }

    @Override
    public void receiveCommand(final DyScanView view, int commandType, final ReadableArray args) {
        Log.d(REACT_CLASS, "received command " + commandType);
        // Command numbers outside the three cases match no branch and are only logged.
        switch (commandType) {
            case COMMAND_ON_PERMISSIONS_GRANTED:
                view.onPermissionsGranted();
                break;
            case COMMAND_ON_RESUME:
                view.onResume();
                break;
            case COMMAND_SHUTDOWN:
                // Shutdown pauses the view before destroying it.
                view.onPause();
                view.onDestroy();
        }
    }


    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // registrationName is the JavaScript prop that receives the event, so the handler is
        // passed as the scanCallback prop.
        return MapBuilder.of(
                "scanCallback",
                MapBuilder.of("registrationName", "scanCallback"));
    }


    /**
     * The declared default is applied when the prop is unset or removed; these boolean props
     * default to true.
     */
    @ReactProp(name = "showCorners", defaultBoolean = true)
    public void setShowCorners(DyScanView view, boolean show){
        view.setShowCorners(show);
    }

    @ReactProp(name = "cornerThickness", defaultFloat = 15f)
    public void setCornerThickness(DyScanView view, float thickness){
        view.setCornerThickness(thickness);
    }


    @ReactProp(name = "cornerInactiveColor")
    public void setCornerInactiveColor(DyScanView view, String colorString){
        // A null or invalid color string leaves the view's current color unchanged.
        Integer color = colorToInt(colorString);
        if (color != null) view.setCornerInactiveColor(color);
    }

    @ReactProp(name = "cornerCompletedColor")
    public void setCornerCompletedColor(DyScanView view, String colorString){
        Integer color = colorToInt(colorString);
        if (color != null) view.setCornerCompletedColor(color);
    }

    @ReactProp(name = "bgColor")
    public void setBgColor(DyScanView view, String colorString){
        Integer color = colorToInt(colorString);
        if (color != null) view.setBgColor(color);
    }


    @ReactProp(name = "showTorratorLogo", defaultBoolean = true)
    public void setShowTorratorLogo(DyScanView view, boolean show){
        view.setShowTorratorLogo(show);
    }

    @ReactProp(name = "bgOpacity", defaultFloat = 0.5f)
    public void setBgOpacity(DyScanView view, float opacity){
        // Fraction 0 to 1 scaled to 0 to 255 and truncated, so the 0.5 default becomes 127.
        view.setBgOpacity((int)(opacity * 255));
    }

    @ReactProp(name = "lightTorchWhenDark", defaultBoolean = true)
    public void setLightTorchWhenDark(DyScanView view, boolean enable){
        view.setLightTorchWhenDark(enable);
    }

    @ReactProp(name = "vibrateOnCompletion", defaultBoolean = true)
    public void setVibrateOnCompletion(DyScanView view, boolean vibrate){
        view.setVibrateOnCompletion(vibrate);
    }


    @ReactProp(name = "showHelperText", defaultBoolean = true)
    public void setShowHelperText(DyScanView view, boolean show){
        view.setShowHelperText(show);
    }

    /**
     * String props declare no default, so removing one passes null through to the view.
     */
    @ReactProp(name = "helperTextString")
    public void setHelperTextString(DyScanView view, String text){
        view.setHelperTextString(text);
    }

    @ReactProp(name = "helperTextColor")
    public void setHelperTextColor(DyScanView view, String colorString){
        Integer color = colorToInt(colorString);
        if (color != null) view.setHelperTextColor(color);
    }


    @ReactProp(name = "helperTextSize")
    public void setHelperTextSizeSp(DyScanView view, float sizeSp){
        // The size is handed on in sp without any conversion.
        view.setHelperTextSizeSp(sizeSp);
    }

    @ReactProp(name = "helperTextFontFamily")
    public void setHelperTextFontFamily(DyScanView view, String fontFamily){
        view.setHelperTextFontFamily(fontFamily);
    }





    @ReactProp(name = "showRotateButton", defaultBoolean = true)
    public void setShowRotateButton(DyScanView view, boolean show){
        view.setShowRotateButton(show);
    }

    @ReactProp(name = "showCardOverlay", defaultBoolean = true)
    public void setShowCardOverlay(DyScanView view, boolean show){
        view.setShowCardOverlay(show);
    }

    /**
     * Returns null instead of throwing so callers can skip the setter; parse errors are logged
     * under the DYS tag.
     */
    private static Integer colorToInt(String colorString){
        if (colorString == null) return null;
        try {
            return Color.parseColor(colorString);
        }
        catch (IllegalArgumentException iae){
            Log.d("DYS", "Failed to parse color " + colorString);
            return null;
        }
    }
}
