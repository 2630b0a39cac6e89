// Stand-in for the Urban Airship (1.x) PushManager: keeps whether push is on, the alias and the
// app's intent receiver. notificationOpened hands an opened notification to that receiver, as a
// tapped push would (a test's call; nothing sends pushes here).
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushManager {
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private static final String TAG = "PushManager";
	private static final PushManager SHARED = new PushManager();

	private boolean enabled;
	private String alias;
	private Class<? extends BroadcastReceiver> intentReceiver;

	public static PushManager shared() {
		return SHARED;
	}

	public static void enablePush() {
		SHARED.enabled = true;
		Log.i(TAG, "Push enabled");
	}

	public static void disablePush() {
		SHARED.enabled = false;
		Log.i(TAG, "Push disabled");
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public void setAlias(String alias) {
		this.alias = alias;
		Log.i(TAG, "Alias: " + alias);
	}

	public boolean isPushEnabled() {
		return enabled;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Delivers an opened notification with the given alert to the intent receiver. Returns false,
	 * delivering nothing, while push is off or no receiver is set.
	 */
	public boolean notificationOpened(Context context, String alert) throws ReflectiveOperationException {
		if (!enabled || intentReceiver == null)
			return false;
		Intent intent = new Intent(ACTION_NOTIFICATION_OPENED).setClass(context, intentReceiver)
				.putExtra(EXTRA_ALERT, alert);
		// The receiver is built and called directly, not broadcast as Urban Airship does, so it
		// needs a no-argument constructor.
		intentReceiver.getDeclaredConstructor().newInstance().onReceive(context, intent);
		return true;
	}
}
