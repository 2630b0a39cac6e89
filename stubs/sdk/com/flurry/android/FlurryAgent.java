// Stand-in for the Flurry analytics SDK's FlurryAgent: logs the sessions and events it is told.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "Session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "Session ended: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		Log.i(TAG, "Event: " + event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "Event: " + event + " " + parameters);
	}
}
