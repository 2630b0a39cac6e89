// Stand-in for the payment library's flow listener (obfuscated mp.lib.bw), which mp.ActivityListener
// implements: the flow's actions, its URL events, and the encryptor it asks for.
package mp.lib;

import com.braintreegateway.encryption.Braintree;

public interface bw {
	void a(mp.lib.model.a action);

	void a(String url);

	Braintree a();
}
