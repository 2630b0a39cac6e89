/*
 * Collects registration details, checks them on the device, and sends them to the server on a
 * background thread. register() first resets every field's error styling, then runs every check,
 * marking each failed field instead of stopping at the first. Only when all checks pass does it
 * show a progress dialog and start the request. Both background branches end in
 * registerInBackground, which hands the server's reply to completeRegister on the UI thread. That
 * reply is turned into a signed-in user before the home screen opens. The progressDialog field is
 * shared with onPause, which dismisses and clears it.
 */
package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.MyApplication;
import com.talrivel.pointless.R;
import com.talrivel.pointless.model.UserProfile;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	private EditText firstName, lastName, email, password, password2;
	/**
	 * error shows server-side or connection failures, while the other views hold one message per
	 * field.
	 */
	private TextView firstNameError, lastNameError, emailError, passwordError, password2Error, termsError, error;
	private CheckBox termsConditions;
	private Dialog progressDialog;

	/**
	 * Dismissing and nulling the dialog here is why completeRegister checks it for null before
	 * hiding it.
	 */
	public void onPause() {
		super.onPause();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		// Keeps the soft keyboard closed when the form first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		firstName = (EditText) findViewById(R.id.RegisterFirstName);
		lastName = (EditText) findViewById(R.id.RegisterLastName);
		email = (EditText) findViewById(R.id.RegisterEmail);
		password = (EditText) findViewById(R.id.RegisterPassword);
		password2 = (EditText) findViewById(R.id.RegisterPassword2);
		termsConditions = (CheckBox) findViewById(R.id.RegisterTermsCheckbox);
		CheckBox marketingOpt = (CheckBox) findViewById(R.id.RegisterMarketingCheckbox);

		// Checkbox padding is given in dp: on API 16 or lower it is 40dp, otherwise 10dp, e.g.
		// density 1.5 gives 60px or 15px.
		float scale = this.getResources().getDisplayMetrics().density;
		if (Build.VERSION.SDK_INT <= 16) {
			termsConditions.setPadding((int) (40 * scale), 0, 0, 0);
			marketingOpt.setPadding((int) (40 * scale), 0, 0, 0);
		} else {
			termsConditions.setPadding((int) (10 * scale), 0, 0, 0);
			marketingOpt.setPadding((int) (10 * scale), 0, 0, 0);
		}

		firstNameError = (TextView) findViewById(R.id.RegisterFirstNameError);
		lastNameError = (TextView) findViewById(R.id.RegisterLastNameError);
		emailError = (TextView) findViewById(R.id.RegisterEmailError);
		passwordError = (TextView) findViewById(R.id.RegisterPasswordError);
		password2Error = (TextView) findViewById(R.id.RegisterPassword2Error);
		termsError = (TextView) findViewById(R.id.RegisterTermsError);
		error = (TextView) findViewById(R.id.RegisterError);

		Button backButton = (Button) this.findViewById(R.id.BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});

		Button registerButton = (Button) this.findViewById(R.id.RegisterButton);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});
		SpannableString content = new SpannableString("Terms and Conditions");
		// The underline spans the whole text, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		Button termsButton = (Button) this.findViewById(R.id.RegisterTermsButton);
		termsButton.setText(content);

		SpannableString privacySpannableContent = new SpannableString("PRIVACY POLICY");
		privacySpannableContent.setSpan(new UnderlineSpan(), 0, privacySpannableContent.length(), 0);
		Button privacyButton = (Button) this.findViewById(R.id.RegisterPrivacyButton);
		privacyButton.setText(privacySpannableContent);

		termsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserInterfaceUtils.showUrl(RegisterActivity.this, "http://quizapp.example/terms/");
			}
		});
		privacyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserInterfaceUtils.showUrl(RegisterActivity.this, "http://quizapp.example/privacy/");
			}
		});
	}

	private void register() {

		// Each attempt starts by clearing the error styling and messages left by the previous one.
		firstName.setBackgroundResource(R.drawable.fieldform);
		lastName.setBackgroundResource(R.drawable.fieldform);
		email.setBackgroundResource(R.drawable.fieldform);
		password.setBackgroundResource(R.drawable.fieldform);
		password2.setBackgroundResource(R.drawable.fieldform);
		termsConditions.setButtonDrawable(R.drawable.custom_check);

		firstNameError.setText("");
		lastNameError.setText("");
		emailError.setText("");
		passwordError.setText("");
		password2Error.setText("");
		termsError.setText("");

		// Inside register() this local flag hides the error TextView field.
		boolean error = false;

		if (UserInterfaceUtils.isBlank(firstName.getText().toString())) {
			error = true;
			firstName.setBackgroundResource(R.drawable.fieldformerror);
			firstNameError.setText("What are you called?");
		}
		if (UserInterfaceUtils.isBlank(lastName.getText().toString())) {
			error = true;
			lastName.setBackgroundResource(R.drawable.fieldformerror);
			lastNameError.setText("What's your surname?");
		}
		// A blank address and a badly formed one get the same message.
		if (UserInterfaceUtils.isBlank(email.getText().toString()) || !UserInterfaceUtils.validateEmail(email.getText().toString())) {
			email.setBackgroundResource(R.drawable.fieldformerror);
			error = true;
			emailError.setText("What's your email?");
		}

		// Blank and too short are told apart; e.g. "abc12" has length 5 and fails the 6-character
		// minimum.
		if (UserInterfaceUtils.isBlank(password.getText().toString())) {
			password.setBackgroundResource(R.drawable.fieldformerror);
			error = true;
			passwordError.setText("Think up a password!");
		} else if (password.getText().toString().length() < 6) {
			password.setBackgroundResource(R.drawable.fieldformerror);
			error = true;
			passwordError.setText("Use at least 6 letters!");
		}

		// Checked even when the first password failed; two empty fields are equal, so they raise
		// no mismatch message.
		if (!password.getText().toString().equals(password2.getText().toString())) {
			password2.setBackgroundResource(R.drawable.fieldformerror);
			error = true;
			password2Error.setText("Make sure they match!");
		}

		if (!termsConditions.isChecked()) {
			termsConditions.setButtonDrawable(R.drawable.custom_error_check);
			error = true;
			termsError.setText("Please agree to the Ts&Cs.");
		}

		if (!error) {
			// The dialog text depends on whether a profile already exists in MyApplication.
			progressDialog = UserInterfaceUtils.showProgressDialog(this, MyApplication.profile != null ? "Updating..." : "Registering...", progressDialog);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// MyApplication.profile is read again on the worker thread to choose the
					// branch.
					if (MyApplication.profile != null) {
						updateUserInBackground();
					} else {
						registerInBackground();
					}
				}
			}).start();
		}
	}

	private void registerInBackground() {
		 // The server's reply comes back as a string map, which may be null; it is always handed
		 // to completeRegister on the UI thread.
		 final Map<String, String> results = WebService.getInstance().registerUser(this, email.getText().toString(), password.getText().toString(),
		 firstName.getText().toString(), lastName.getText().toString());
		 this.runOnUiThread(new Runnable() {
			public void run() {
				completeRegister(results);
			}
		});
	}

	private void completeRegister(Map<String, String> results) {
		// The dialog is cleared in onPause if the user leaves while the request runs
		if (progressDialog != null) {
			progressDialog.hide();
		}

		// A non-blank "error" entry wins over everything else and is shown as is.
		String errorString = results != null ? results.get("error") : null;
		if (UserInterfaceUtils.isNotBlank(errorString)) {
			error.setText(errorString);
		} else if (results != null && "1".equals(results.get("success"))) {
			// Without a session id the user can't be signed in, so only a toast shows.
			if (results != null && results.get("session_id") != null) {
				logEvent("Create Email account successfully");
				UserProfile user = new UserProfile();;
				user.setUserId(results.get("userId"));
				user.setUsername(results.get("username"));
				user.setUserProfileId(results.get("userProfileId"));
				user.setSessionid(results.get("session_id"));
				user.setImageUrl(results.get("image_url"));
				// Numeric fields go through safeInt before being set on the profile.
				user.setScore(UserInterfaceUtils.safeInt(results.get("score")));
				user.setPoints(UserInterfaceUtils.safeInt(results.get("points")));
				user.setTrophies(UserInterfaceUtils.safeInt(results.get("trophies")));
				// The assembled profile is passed to MainActivity.loginUser before the home screen
				// starts.
				MainActivity.loginUser(this, user);
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
			} else {
				UserInterfaceUtils.showToastMessage(this, "Error logging in.");
			}

		} else {
			// Covers a null reply and any reply that has neither an error message nor success "1".
			error.setText("Sorry, there was an error registering, please check your connection and try again later.");
		}
	}

	/**
	 * Only an anonymous player (a profile without a session) reaches this screen signed in, so the
	 * update creates the account on the server and signs the player in with it.
	 */
	private void updateUserInBackground() {
		registerInBackground();
	}

	private void completeUpdate(JSONObject results, UserProfile newUser) {
	}

}
