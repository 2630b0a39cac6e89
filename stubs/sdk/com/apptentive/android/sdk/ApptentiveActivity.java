// Stand-in for the Apptentive SDK's ApptentiveActivity: a plain Activity (the app's BaseActivity
// extends it and makes the Apptentive calls itself), so every lifecycle call goes to Activity.
package com.apptentive.android.sdk;

import android.app.Activity;

public class ApptentiveActivity extends Activity {
}
