// Example, not app code: the host's part for mp.ActivityListener, as the payment library's own
// screen plays it. The screen names the service paid for (r_2) and the payment request carrying the
// merchant's Braintree key (e), makes the listener, and passes it the payment flow's calls in the
// order of a payment: the encryptor, the payment action, then the flow's events, one it does not
// know among them. It needs the Android host: stubs/host/host/RunPaymentExample.java starts it under
// Robolectric and prints what it logged, showed, opened and finished with:
//   mvn -q test -Dtest=RunPaymentExample -Dsurefire.failIfNoSpecifiedTests=false
package mp;

import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Base64;

import mp.lib.bf;
import mp.lib.bw;

public class PaymentExample extends MpActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		r_2 = "10 hints";
		try {
			e = new Request(Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));
		} catch (GeneralSecurityException error) {
			throw new IllegalStateException(error);
		}
		bw listener = new ActivityListener(this);
		bf.a.a("Encryptor: " + (listener.a() != null ? "built from the key" : "none"));
		listener.a(new mp.lib.model.p("Pay"));
		for (String event : new String[] {"fortumo:dialog/terms", "fortumo:dialog/help", "fortumo:dialog/action",
				"fortumo:dialog/restart", "fortumo:dialog/state", "fortumo:dialog/unknown", "https://example.org/help", "fortumo:finish"})
			listener.a(event);
	}
}
