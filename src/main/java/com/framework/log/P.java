package com.framework.log;

import android.util.Log;

public class P {
	private static final String TAG = "P";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}
}
