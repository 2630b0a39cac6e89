package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import java.util.Arrays;
import java.util.Map;

/**
 * First screen without a stored profile. It offers log in by email, a new account, Facebook
 * sign-in, or playing without an account.
 */
public class LoginActivity extends BaseActivity {

	/**
	 * The user id of a profile made for playing without an account. ProfileImage opens no
	 * profile for it.
	 */
	private static final String ANONYMOUS_USER_ID = "-1";

	/**
	 * Kept so completeLogin can hide the dialog the Facebook path opened.
	 */
	private Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		((Button) findViewById(R.id.LoginButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, LoginLoginActivity.class));
			}
		});

		((Button) findViewById(R.id.LoginCreateAccount)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});

		((Button) findViewById(R.id.LoginFacebookButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loginViaFacebook();
			}
		});

		((Button) findViewById(R.id.LoginSkipButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				skip();
			}
		});
	}

	/**
	 * Plays without an account: a local profile with no session id, which isAnonymous() reports.
	 */
	private void skip() {
		logEvent("Plays without an account");

		UserProfile user = new UserProfile();
		user.setUserId(ANONYMOUS_USER_ID);
		user.setUsername("You");
		user.setImageUrl("anonymous_avatar");

		showHome(user);
	}

	/**
	 * Opens a fresh Facebook session asking for the email permission, as HomeActivity does.
	 */
	private void loginViaFacebook() {
		logEvent("Connects with FB");

		OpenRequest request = new Session.OpenRequest(this);
		request.setPermissions(Arrays.asList("email"));
		request.setCallback(new StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				// The callback runs on each state change. Only an opened session goes on; a closed
				// one without an exception shows no message.
				if (session.isOpened()) {
					completeLoginViaFacebook();
				} else if (exception != null) {
					UserInterfaceUtils.showToastMessage(LoginActivity.this, "Error logging in.");
				}
			}
		});

		// A new session is made active before opening, so the me request and onActivityResult act
		// on this login and not an earlier one.
		Session session = new Session(this);
		Session.setActiveSession(session);
		session.openForRead(request);
	}

	/**
	 * Reads the Facebook user and logs in to the game's server with their email, off the UI thread.
	 */
	private void completeLoginViaFacebook() {
		Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			public void onCompleted(final GraphUser user, Response response) {
				if (user == null) {
					UserInterfaceUtils.showToastMessage(LoginActivity.this, "Error logging in.");
					return;
				}
				progressDialog = UserInterfaceUtils.showProgressDialog(LoginActivity.this, "Logging in...", progressDialog);
				// The server call runs off the UI thread, since Android refuses network work
				// there. Its results return to the UI thread for completeLogin.
				new Thread(new Runnable() {
					public void run() {
						final Map<String, String> results = WebService.getInstance().loginWithFacebookEmail(LoginActivity.this,
								(String) user.asMap().get("email"), user.getName(), user.getId(), user.getId(),
								Session.getActiveSession().getAccessToken());
						runOnUiThread(new Runnable() {
							public void run() {
								completeLogin(results);
							}
						});
					}
				}).start();
			}
		});

		Bundle parameters = new Bundle();
		// email is named here because it is read back from the user's field map above.
		parameters.putString("fields", TextUtils.join(",", new String[] { "id", "name", "picture", "email" }));
		request.setParameters(parameters);
		Request.executeBatchAsync(request);
	}

	/**
	 * Success requires a "session_id" in the results; the other fields are copied as
	 * LoginLoginActivity copies them.
	 */
	private void completeLogin(Map<String, String> results) {
		if (progressDialog != null) {
			progressDialog.hide();
		}

		// A failed call (null results) and an answer without a session id both end in the same
		// message.
		if (results != null && results.get("session_id") != null) {
			UserProfile user = new UserProfile();
			user.setUserId(results.get("userId"));
			user.setUsername(results.get("username"));
			user.setUserProfileId(results.get("userProfileId"));
			user.setSessionid(results.get("session_id"));
			user.setImageUrl(results.get("image_url"));
			user.setScore(UserInterfaceUtils.safeInt(results.get("score")));
			user.setPoints(UserInterfaceUtils.safeInt(results.get("points")));
			user.setTrophies(UserInterfaceUtils.safeInt(results.get("trophies")));

			showHome(user);
		} else {
			UserInterfaceUtils.showToastMessage(this, "Error logging in.");
		}
	}

	/**
	 * Stores the profile and opens home. This screen is finished, so Back does not return to it.
	 */
	private void showHome(UserProfile user) {
		MainActivity.loginUser(this, user);
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	/**
	 * Passes activity results to the active Facebook session so its login can complete.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
