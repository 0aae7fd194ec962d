/*
 * Shared constants: log tag, ad ids, and a testing switch for ads.
 */
package com.cynono.metaldetector1;

import android.os.Build;

public class Common {

	public static boolean isTesting = false;

	public static final String TAG = "MetalDetector";

	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	/**
	 * Returns one test id on API 23 and above, another below.
	 */
	public static String getTestDeviceId(){
		String testDeviceId;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			testDeviceId = "YOUR_TEST_DEVICE_ID_API23";
		} else {
			testDeviceId = "YOUR_TEST_DEVICE_ID";
		}
		return testDeviceId;
	}
}
