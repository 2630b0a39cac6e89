package com.talrivel.pointless;

import android.content.Intent;

import com.talrivel.pointless.activities.HomeActivity;
import com.talrivel.pointless.activities.LoginLoginActivity;
import com.talrivel.pointless.model.UserProfile;

import host.Host;

import org.robolectric.Robolectric;

/** Signing in for tests: through the app's own log-in screen, against the game server's stand-in. */
public final class Accounts {

	public static final String PASSWORD = "secret1";

	private Accounts() {
	}

	/**
	 * Registers email on the server stand-in (unless it is already), logs in with it on
	 * LoginLoginActivity and returns MyApplication.profile. The screens started up to and including
	 * HomeActivity are taken from the queue; start HomeActivity yourself if the test needs it.
	 */
	public static UserProfile signIn(String email) {
		try {
			// The first name is the part before '@', so an email without one throws. The register
			// result is ignored, so an existing account just falls through to log-in.
			server.GameServer.get("api/register?email=" + java.net.URLEncoder.encode(email, "UTF-8") + "&password=" + PASSWORD + "&first_name="
					+ email.substring(0, email.indexOf('@')) + "&last_name=Test", null);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		LoginLoginActivity login = Robolectric.buildActivity(LoginLoginActivity.class).setup().get();
		((android.widget.EditText) login.findViewById(R.id.LoginEmail)).setText(email);
		((android.widget.EditText) login.findViewById(R.id.LoginPassword)).setText(PASSWORD);
		login.findViewById(R.id.LoginLoginButton).performClick();
		// Every started screen up to HomeActivity is taken off the queue. The wait is up to 10000
		// ms.
		Host.waitUntil(() -> {
			Intent next = Host.nextStarted();
			return next != null && next.getComponent().getClassName().equals(HomeActivity.class.getName());
		}, 10000);
		// This is read only after HomeActivity has started, once log-in has finished.
		return MyApplication.profile;
	}
}
