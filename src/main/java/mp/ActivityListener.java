/*
 * Receives callbacks through the bw interface and turns them into steps on the MpActivity it was
 * built with. Action objects go to activity.t, and URL-like event strings show, replace or remove
 * dialogs, restart or finish. http and https links open through an ACTION_VIEW intent.
 */
package mp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.braintreegateway.encryption.Braintree;

import mp.lib.bf;
import mp.lib.bw;

class ActivityListener implements bw {
  final MpActivity activity;
  
  ActivityListener(MpActivity act) {
    this.activity = act;
  }
  
  @Override
  public void a(mp.lib.model.a action) {
    bf.a.a("Action: " + action.b());
    
    // Actions of type p also show dialog 0 and pass activity.d and activity.r_2 along; all other
    // actions first remove dialog 1.
    if(action instanceof mp.lib.model.p) {
      activity.showDialog(0);
      activity.t.a((mp.lib.model.p) action, activity.d, activity.r_2);
    } else {
      activity.removeDialog(1);

      activity.t.a(action);
    }
  }
  
  @Override
  public void a(String url) {
    bf.a.a("Event: " + url);
    // Events are compared ignoring case. One that matches none of them and is not an http or https
    // URL is only passed to bf.a.a.
    if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
      Dialog dialog = MpActivity.access$1800(activity, -1);
      dialog.setOnKeyListener(MpActivity.x);
      dialog.show();
    } else if (url.equalsIgnoreCase("fortumo:dialog/help")) {
      activity.showDialog(4);
    } else if (url.equalsIgnoreCase("fortumo:dialog/action")) {
      activity.removeDialog(1);
      activity.showDialog(1);
    } else if (url.equalsIgnoreCase("fortumo:dialog/restart")) {
      activity.removeDialog(1);
      activity.u();
    } else if (url.equalsIgnoreCase("fortumo:finish")) {
      activity.a(activity.d);
    } else if (url.equalsIgnoreCase("fortumo:dialog/state")) {
      activity.showDialog(16);
    } else  if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
          bf.a.b("Bad url", e);
        }
    }
  }  
  
  @Override
  public Braintree a() {
    // Returns null when activity.e or its p() value is missing, or when the Braintree constructor
    // throws on that value.
    if(activity.e == null || activity.e.p() == null) return null;
    try {
      return new Braintree(activity.e.p());
    } catch(Exception e) {  
      bf.a.b("Bad key", e);
    }
    return null;
  }  
  
}
