/*
 * Starts the card-scanning activity from JavaScript and settles a promise with the result.
 * scanCard stores the promise in a field, turns the option map into intent extras and starts the
 * activity for result with a fixed request code. onActivityResult later matches that code, reads
 * the parcelled card and resolves or rejects the stored promise. Only one promise is held, so a
 * second scanCard before the first finishes replaces it and the first is never settled.
 */
package com.torrator.dyscan.reactnative;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DyScanActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public class RNDyScanModule extends ReactContextBaseJavaModule implements ActivityEventListener {
	/**
	 * Request code that lets onActivityResult ignore results of other activities started from the
	 * host activity.
	 */
	public static final int DYSCAN_SCAN = 23169;

    private Promise promise;

	public RNDyScanModule(ReactApplicationContext reactContext) {
		super(reactContext);
		reactContext.addActivityEventListener(this);
	}

	@ReactMethod
	public void scanCard(ReadableMap options, Promise promise){
		// Stored first; when there is no current activity the promise is rejected right away.
		this.promise = promise;
		Activity currentActivity = getCurrentActivity();
		if (currentActivity == null) {
			promise.reject("no_activity", "No current activity");
			return;
		}
		Intent intent = new Intent(currentActivity, DyScanActivity.class);
		intent.putExtra("is_react_native", true);

		// Each camelCase option is copied to a snake_case extra only when present, so absent
		// options add no extra at all.
		if (options.hasKey("showCorners"))
			intent.putExtra("show_corners", options.getBoolean("showCorners"));
		if (options.hasKey("cornerThickness"))
			intent.putExtra("corner_thickness", (float)options.getDouble("cornerThickness"));
		if (options.hasKey("cornerInactiveColor")) {
			try {
				// Color strings go through Color.parseColor, for example "#FF0000" or "red"; an
				// unparseable value is logged and its extra skipped rather than failing the scan.
				intent.putExtra("corner_inactive_color", Color.parseColor(options.getString("cornerInactiveColor")));
			}
			catch (IllegalArgumentException iae){
				Log.d("DYS", "Failed to parse color " + options.getString("cornerInactiveColor"));
			}
		}
		if (options.hasKey("cornerCompletedColor")) {
			try {
				intent.putExtra("corner_completed_color", Color.parseColor(options.getString("cornerCompletedColor")));
			}
			catch (IllegalArgumentException iae){
				Log.d("DYS", "Failed to parse color " + options.getString("cornerCompletedColor"));
			}
		}
		if (options.hasKey("bgColor")) {
			try{
				intent.putExtra("bg_color", Color.parseColor(options.getString("bgColor")));
			}
			catch (IllegalArgumentException iae){
				Log.d("DYS", "Failed to parse color " + options.getString("bgColor"));
			}
		}
		if (options.hasKey("bgOpacity"))
			intent.putExtra("bg_opacity", (int)(options.getDouble("bgOpacity") * 255));
		if (options.hasKey("showTorratorLogo"))
			intent.putExtra("show_torrator_logo", options.getBoolean("showTorratorLogo"));
		if (options.hasKey("showCardOverlay"))
			intent.putExtra("show_card_overlay", options.getBoolean("showCardOverlay"));
		if (options.hasKey("showHelperText"))
			intent.putExtra("show_helper_text", options.getBoolean("showHelperText"));
		if (options.hasKey("helperTextString"))
			intent.putExtra("helper_text_string", options.getString("helperTextString"));
		if (options.hasKey("helperTextSize"))
			intent.putExtra("helper_text_size_sp", (float)options.getDouble("helperTextSize"));
		if (options.hasKey("helperTextFontFamily"))
			intent.putExtra("helper_text_font_family", options.getString("helperTextFontFamily"));
		if (options.hasKey("lightTorchWhenDark"))
			intent.putExtra("light_torch_when_dark", options.getBoolean("lightTorchWhenDark"));
		if (options.hasKey("vibrateOnCompletion"))
			intent.putExtra("vibrate_on_completion", options.getBoolean("vibrateOnCompletion"));


		// With no current activity nothing is started.
		if (currentActivity != null) {
			currentActivity.startActivityForResult(intent, DYSCAN_SCAN);
		}

	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DYSCAN_SCAN)
			return;
        // The outcome depends only on whether the result extra is present; resultCode is not
        // checked, so any return without a card rejects as user_cancelled.
        if (data == null || !data.hasExtra("com.torrator.android.dyscan.scanResult")){
            if (promise != null)
				promise.reject("user_cancelled", "The user cancelled");
			return;
		}
		CreditCard result = data.getParcelableExtra("com.torrator.android.dyscan.scanResult");

		// Card fields are copied into a JavaScript map with the same keys the view manager's scan
		// event uses.
		WritableMap map = Arguments.createMap();
		map.putString("cardNumber", result.getCardNumber());
		map.putInt("expiryMonth", result.getExpiryMonth());
		map.putInt("expiryYear", result.getExpiryYear());
		map.putBoolean("isFraud", result.isFraud());

		WritableMap fraudScores = Arguments.createMap();
		// Fraud scores are copied entry by entry into a nested map; an empty score map yields an
		// empty object.
		for(Map.Entry<String, Double> entry : result.getFraudScores().entrySet())
			fraudScores.putDouble(entry.getKey(), entry.getValue());
		map.putMap("fraudScores", fraudScores);

		if (promise != null)
			promise.resolve(map);
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public String getName() {
		return "DyScanModule";
	}
}
