package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK, which no registry serves: it records and sends nothing, and
 * holds only the calls that MainActivity makes.
 */
public class MobclickAgent {
	public static void updateOnlineConfig(Context context) {}

	public static void onError(Context context) {}

	public static void setSessionContinueMillis(long millis) {}

	public static void setAutoLocation(boolean auto) {}

	public static void setDebugMode(boolean debug) {}

	public static void setDefaultReportPolicy(Context context, int policy) {}

	public static void onResume(Context context) {}

	public static void onPause(Context context) {}

	public static void onEvent(Context context, String event) {}
}
