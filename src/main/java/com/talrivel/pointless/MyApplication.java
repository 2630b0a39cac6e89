/*
 * Starts push services once per process and keeps the signed-in profile and the app instance in
 * statics shared by all screens.
 */
package com.talrivel.pointless;

import android.app.Application;

import com.talrivel.pointless.activities.PushIntentReceiver;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.StorageUtils;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class MyApplication extends Application {

	public static UserProfile profile;
	public static MyApplication THIS;
	
	@Override
	public void onCreate() {
		super.onCreate();
		THIS = this;
		
		// Must come before PushManager.shared() is used.
		UAirship.takeOff(this);
		PushManager.shared().setIntentReceiver(PushIntentReceiver.class);

		if (UserInterfaceUtils.isPush(this))
			PushManager.enablePush();

	}

	/**
	 * Refills either static when it is null, and BaseActivity.onResume calls this on every resume;
	 * THIS is only taken from a MyApplication instance.
	 */
	public static void checkApplicationState(Application app) {
		if (THIS == null)
			if (app instanceof MyApplication)
				THIS = (MyApplication)app;

		if (profile == null)
			profile = (UserProfile) StorageUtils.retrieveObject(THIS, MainActivity.USER_KEY);
	}
	
}
