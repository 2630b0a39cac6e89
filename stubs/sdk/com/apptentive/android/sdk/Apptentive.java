// Stand-in for the Apptentive feedback SDK: logs what it is told. It holds no rating prompt and
// no surveys, so it never shows either.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;

public final class Apptentive {
	private static final String TAG = "Apptentive";

	public static void onStart(Activity activity) {
		Log.i(TAG, "Started: " + activity.getClass().getSimpleName());
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "Stopped: " + activity.getClass().getSimpleName());
	}

	public static void logSignificantEvent(Context context) {
		Log.i(TAG, "Significant event");
	}

	public static void showMessageCenter(Activity activity) {
		Log.i(TAG, "Message center asked for by " + activity.getClass().getSimpleName());
	}

	public static boolean showRatingFlowIfConditionsAreMet(Activity activity) {
		Log.i(TAG, "Rating flow: no conditions set, not shown");
		return false;
	}

	public static boolean isSurveyAvailable(Context context) {
		return false;
	}

	/**
	 * The listener is never called here, unlike Apptentive, which calls it when a shown survey
	 * finishes.
	 */
	public static boolean showSurvey(Activity activity, OnSurveyFinishedListener listener, String... tags) {
		Log.i(TAG, "Survey asked for: none available");
		return false;
	}
}
