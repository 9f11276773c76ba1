/*
 * Runs one scan as a screen of its own. onCreate copies each recognised extra onto a fresh
 * DyScanView and registers this activity as the view's listener. It then either starts the camera
 * at once or asks for the camera permission first. Lifecycle callbacks are passed on to the view,
 * and the view's result ends the screen: a card comes back with RESULT_OK under the scanResult
 * extra, and anything else comes back as RESULT_CANCELED.
 */
package com.torrator.android.dyscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** The scan screen: a DyScanView set up from the extras. It ends with the card, or cancelled. */
public class DyScanActivity extends Activity implements DyScanView.DyScanResultListener {
    private DyScanView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code with no attributes, so each setting starts from the view's field defaults.
        view = new DyScanView(this, null);
        Bundle extras = getIntent().getExtras();
        // An absent extra keeps the view's default.
        if (extras == null)
            extras = Bundle.EMPTY;

        // The getters fill in false, 0 or null for a missing key, so without the check a missing
        // corner_thickness would draw zero-width corners.
        if (extras.containsKey("is_react_native")) view.setIsReactNative(extras.getBoolean("is_react_native"));
        if (extras.containsKey("show_corners")) view.setShowCorners(extras.getBoolean("show_corners"));
        if (extras.containsKey("corner_thickness")) view.setCornerThickness(extras.getFloat("corner_thickness"));
        if (extras.containsKey("corner_inactive_color")) view.setCornerInactiveColor(extras.getInt("corner_inactive_color"));
        if (extras.containsKey("corner_completed_color")) view.setCornerCompletedColor(extras.getInt("corner_completed_color"));
        if (extras.containsKey("bg_color")) view.setBgColor(extras.getInt("bg_color"));
        if (extras.containsKey("bg_opacity")) view.setBgOpacity(extras.getInt("bg_opacity"));
        if (extras.containsKey("show_torrator_logo")) view.setShowTorratorLogo(extras.getBoolean("show_torrator_logo"));
        if (extras.containsKey("show_card_overlay")) view.setShowCardOverlay(extras.getBoolean("show_card_overlay"));
        if (extras.containsKey("show_helper_text")) view.setShowHelperText(extras.getBoolean("show_helper_text"));
        if (extras.containsKey("helper_text_string")) view.setHelperTextString(extras.getString("helper_text_string"));
        if (extras.containsKey("helper_text_size_sp")) view.setHelperTextSizeSp(extras.getFloat("helper_text_size_sp"));
        if (extras.containsKey("helper_text_font_family")) view.setHelperTextFontFamily(extras.getString("helper_text_font_family"));
        if (extras.containsKey("light_torch_when_dark")) view.setLightTorchWhenDark(extras.getBoolean("light_torch_when_dark"));
        if (extras.containsKey("vibrate_on_completion")) view.setVibrateOnCompletion(extras.getBoolean("vibrate_on_completion"));
        // Set before the camera is opened, because opening can fail on the spot (no API key, no
        // camera), and that failure reaches this activity only through the listener.
        view.setResultListener(this);
        setContentView(view);

        // Request code 1 is not checked when the result comes back.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            view.onPermissionsGranted();
        else
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a refusal and
        // cancels the scan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            view.onPermissionsGranted();
        else
            onFailure(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
    }

    @Override
    protected void onPause() {
        // The view releases the camera here and reopens it in onResume.
        view.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        view.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSuccess(CreditCard result) {
        setResult(RESULT_OK, new Intent().putExtra("com.torrator.android.dyscan.scanResult", result));
        finish();
    }

    @Override
    public void onFailure(int resultCode) {
        // The view's code (1, 2 or RESULT_CANCELED) is not passed on: every failure returns
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
