// Stand-in for the Crashlytics crash reporter: logs that it was started.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
	public static void start(Context context) {
		Log.i("Crashlytics", "Started for " + context.getPackageName());
	}
}
