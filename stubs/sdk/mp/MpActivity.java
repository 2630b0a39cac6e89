// Stand-in for the payment library's screen (mp.MpActivity, obfuscated members): the dialogs that
// mp.ActivityListener shows, the flow t it hands actions to (which logs them; nothing is paid),
// the result status d it finishes with (cancelled until paid), r_2 the service paid for, and e,
// the payment request whose p() is the Braintree key. The host sets r_2 and e.
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import mp.lib.bf;

public class MpActivity extends Activity {

	/** Closes the terms dialog on the back key. */
	static final DialogInterface.OnKeyListener x = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_BACK)
				return false;
			dialog.dismiss();
			return true;
		}
	};

	static class Flow {
		void a(mp.lib.model.p action, int status, String service) {
			bf.a.a("Payment " + action.b() + " for " + service + ", status " + status);
		}

		void a(mp.lib.model.a action) {
			bf.a.a("Flow " + action.b());
		}
	}

	static class Request {
		private final String key;

		Request(String key) {
			this.key = key;
		}

		String p() {
			return key;
		}
	}

	final Flow t = new Flow();
	int d = RESULT_CANCELED;
	String r_2;
	Request e;

	/** Builds dialog id: -1 terms, 0 progress, 1 action, 4 help, 16 state. */
	static Dialog access$1800(MpActivity activity, int id) {
		String title = id == -1 ? "Terms" : id == 0 ? "Processing" : id == 4 ? "Help" : id == 16 ? "State" : "Payment";
		return new AlertDialog.Builder(activity).setTitle(title).create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return access$1800(this, id);
	}

	void u() {
		bf.a.a("Flow restarted");
		d = RESULT_CANCELED;
	}

	void a(int status) {
		setResult(status);
		finish();
	}
}
