package com.talrivel.pointless.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talrivel.pointless.MainActivity;
import com.urbanairship.push.PushManager;

/**
 * Receives the push intents PushManager hands to the app. A notification the user opens starts
 * the app at its launch screen; any other push intent is only logged.
 */
public class PushIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "PushIntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// getStringExtra gives null when there is no alert, and that logs as "null".
		Log.i(TAG, "Push intent " + action + ", alert: " + intent.getStringExtra(PushManager.EXTRA_ALERT));

		// The constant comes first, so an intent with no action is only logged instead of
		// throwing.
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			// A receiver has no task of its own, so the launch screen needs a new one.
			Intent launch = new Intent(context, MainActivity.class);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
