/*
 * Gives React Native two native modules, named DyScan (takes the API key) and DyScanModule (opens
 * the scan screen), and one view manager that embeds DyScanView.
 */
package com.torrator.dyscan.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The module's start, which a React Native app adds to its packages. */
public class RNDyScanPackage implements ReactPackage {
	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Arrays.asList(new RNDyScan(reactContext), new RNDyScanModule(reactContext));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.singletonList(new RNDyScanViewManager());
	}
}
