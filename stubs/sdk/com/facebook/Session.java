// Stand-in for the Facebook SDK 3 Session. It signs in only the account a caller (a test, the
// start) has set with setAccount; without one, opening fails with CLOSED_LOGIN_FAILED and a
// FacebookException. No login screen is shown, so callbacks run at once on the caller's thread,
// and no token is cached between runs.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.List;

public class Session {
	private static final String TAG = "Session";

	static GraphUser accountUser;
	static String accountToken;
	static List<GraphUser> accountFriends;
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
	}

	/**
	 * Sets the account that sign-in opens (null: none). Its friends answer "me/friends" requests.
	 * Called by tests and the start only.
	 */
	public static void setAccount(GraphUser user, String accessToken, List<GraphUser> friends) {
		accountUser = user;
		accountToken = accessToken;
		accountFriends = friends;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSessionFromCache(Context context) {
		// Always null here; the SDK opens a session from a cached token when there is one.
		return null;
	}

	/**
	 * allowLoginUI is ignored here; the SDK returns null when it is false and no token is cached.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		Exception error = null;
		if (accountUser != null) {
			state = SessionState.OPENED;
		} else {
			state = SessionState.CLOSED_LOGIN_FAILED;
			error = new FacebookException("No Facebook account set");
		}
		Log.i(TAG, "Sign-in asking " + request.permissions + ": " + state);
		if (request.callback != null)
			request.callback.call(this, state, error);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Always false, as no login screen is started; the SDK's returns true for its own login
		// result.
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return isOpened() ? accountToken : null;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		Log.i(TAG, "Closed");
	}
}
