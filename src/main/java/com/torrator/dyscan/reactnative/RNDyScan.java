/*
 * Exposes to React Native an init call that reads the apiKey option and passes it, with the
 * application context, to DyScan.init; it registers for activity events but its handlers do
 * nothing.
 */
package com.torrator.dyscan.reactnative;

import android.app.Activity;
import android.content.Intent;

import com.torrator.android.dyscan.DyScan;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class RNDyScan extends ReactContextBaseJavaModule implements ActivityEventListener {

	public RNDyScan(ReactApplicationContext reactContext) {
		super(reactContext);
		reactContext.addActivityEventListener(this);
	}

	@ReactMethod
	public void init(ReadableMap options){
		// A missing apiKey fails with an exception before DyScan is touched.
		if (!options.hasKey("apiKey")) {
			throw new RuntimeException("Please set the API key");
		}

		String apiKey = options.getString("apiKey");
		DyScan.init(this.getReactApplicationContext(), apiKey);

	}

	@Override
	public String getName() {
		// JavaScript looks the module up by this name, distinct from the DyScanModule name of the
		// scanning module.
		return "DyScan";
	}


	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onNewIntent(Intent intent) {

	}
}
