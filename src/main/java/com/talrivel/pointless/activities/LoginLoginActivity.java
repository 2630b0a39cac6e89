/*
 * Logs a user in with email and password. login() calls WebService.loginUser on a worker thread
 * and passes the result map to completeLogin on the UI thread. A map holding "session_id" counts
 * as success: a UserProfile is built from its fields, registered through MainActivity.loginUser,
 * and HomeActivity is started. Any other result, including null, shows an error toast. The loading
 * flag blocks a second request until completeLogin runs.
 */
package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import java.util.Map;

/**
 * Allows a user to login, or go to the forgotten password screen
 * 
 */
public class LoginLoginActivity extends BaseActivity {
	protected EditText email;
	protected EditText password;
	protected Dialog progressDialog;
	/**
	 * True from the start of a request until completeLogin, so repeated taps send only one login.
	 */
	private boolean loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_login);

		this.email = (EditText) this.findViewById(R.id.LoginEmail);
		this.password = (EditText) this.findViewById(R.id.LoginPassword);

		((Button) this.findViewById(R.id.LoginForgottenPassword))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						forgottenPassword();
					}
				});
		
		((Button) this.findViewById(R.id.LoginLoginButton))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						login();
					}
				});
		((Button) this.findViewById(R.id.BackButton))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * The progress dialog is only hidden after a login, so it is dismissed here to release its
	 * window with the screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	protected void login() { 
		if( !this.loading ) {
			this.loading = true;
			// The existing dialog is passed in, so the helper can work with the dialog from an
			// earlier attempt.
			this.progressDialog = UserInterfaceUtils.showProgressDialog(this, "Logging in...", progressDialog);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The result comes back through runOnUiThread because completeLogin touches
					// views and starts an activity.
					final Map<String, String> results = WebService.getInstance().loginUser(LoginLoginActivity.this, email.getText().toString(), password.getText().toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							completeLogin(results);
						}
					});
				}
			}).start();
		}
	}
	
	private void forgottenPassword() {
		Intent intent = new Intent(this, ForgottenPasswordActivity.class);
		startActivity(intent);
	}
	
	protected void completeLogin(Map<String, String> results) {
		completeLogin(results, false, false);
	}
	
	protected void completeLogin(Map<String, String> results, boolean facebook, boolean anonymous) {

		// The flag and dialog are reset before the result is checked, so a failed login can be
		// retried.
		this.loading = false;
		if(this.progressDialog != null) {
			this.progressDialog.hide();
		}
		// Success needs a non-null "session_id". Numeric fields go through safeInt, so missing or
		// malformed values do not stop the login. This screen is not finished afterwards, so Back
		// returns to it.
		if(results != null && results.get("session_id")  != null) {
			UserProfile userProfile = new UserProfile();
			userProfile.setUserId(results.get("userId"));
			userProfile.setUsername(results.get("username"));
			userProfile.setUserProfileId(results.get("userProfileId"));
			userProfile.setSessionid(results.get("session_id"));
			userProfile.setImageUrl(results.get("image_url"));
			userProfile.setScore(UserInterfaceUtils.safeInt(results.get("score")));
			userProfile.setPoints(UserInterfaceUtils.safeInt(results.get("points")));
			userProfile.setTrophies(UserInterfaceUtils.safeInt(results.get("trophies")));
			MainActivity.loginUser(this, userProfile);
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
		}
		else {
			UserInterfaceUtils.showToastMessage(this, "Error logging in.");
		}
	}
	
}
