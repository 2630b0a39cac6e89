// Stand-in for Braintree's client-side encryption: builds the RSA public key from its base64 key
// text, so a bad key is rejected in the constructor as in the SDK. Encryption is not called.
package com.braintreegateway.encryption;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class Braintree {
	private final PublicKey publicKey;

	public Braintree(String publicKey) throws GeneralSecurityException {
		this.publicKey = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
	}
}
