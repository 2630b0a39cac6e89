// Stand-in for the old Facebook SDK's com.facebook.android.Facebook: logs the token it is given.
package com.facebook.android;

import android.util.Log;

public class Facebook {
	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		Log.i("Facebook", "Access token set for app " + appId);
	}
}
