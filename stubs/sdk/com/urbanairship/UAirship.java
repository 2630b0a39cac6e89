// Stand-in for the Urban Airship SDK's UAirship: logs the take-off; push state is in PushManager.
package com.urbanairship;

import android.app.Application;
import android.util.Log;

public final class UAirship {
	public static void takeOff(Application application) {
		Log.i("UAirship", "Take-off for " + application.getPackageName());
	}
}
