/*
 * Sends a password reset request for the entered email address. Sending rejects a blank field,
 * shows a progress dialog, and calls the web service on a worker thread. The boolean result is
 * passed back to the UI thread, where completeForgottenPassword hides the dialog and either closes
 * the screen or shows an error toast.
 */
package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.talrivel.pointless.R;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

public class ForgottenPasswordActivity extends BaseActivity {
    
    /**
     * Set while a request runs and dismissed and cleared by onPause, so it may be null when the
     * result arrives.
     */
    private Dialog progressDialog;
    private EditText email;
    
	@Override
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
        setContentView(R.layout.forgotten_password);

        // Keeps the keyboard closed when the screen opens, until the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        email = (EditText)findViewById(R.id.ForgottenPasswordEmail);
        
        Button btn = (Button)findViewById(R.id.ForgottenPasswordSendButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forgottenPassword();
            }
        });
        
        btn = (Button)findViewById(R.id.BackButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void forgottenPassword() {
    	// A blank address never reaches the web service; only a toast is shown.
    	if (UserInterfaceUtils.isBlank(email.getText().toString())) {
    	        UserInterfaceUtils.showToastMessage(this, "Please enter your email address");
    	} else {
    		// The current dialog is passed to the helper along with the new message, and the
    		// dialog it returns is kept for completeForgottenPassword.
    		progressDialog = UserInterfaceUtils.showProgressDialog(this, "Submitting...", progressDialog);
    		// Read here on the UI thread, so the address sent is the one shown when send was tapped
    		final String address = email.getText().toString();
	        new Thread(new Runnable() {
	            public void run() {
	                final boolean results = WebService.getInstance().forgottenPassword(ForgottenPasswordActivity.this, address);
	                runOnUiThread(new Runnable() {
	                    public void run() {
	                        completeForgottenPassword(results);
	                    }
	                });
	            }
	        }).start();
    	}
    }
    
    private void completeForgottenPassword(boolean results) {
    	// The dialog is cleared in onPause if the user leaves while the request runs
    	if (progressDialog != null) {
    		progressDialog.hide();
    	}
        // Success closes the screen; failure keeps it open with the address still filled in, so
        // the user can try again.
        if (results) {
            finish();
        } else {
        	UserInterfaceUtils.showToastMessage(this, "Sorry there was an error. Please try again.");
        }
    }
}
