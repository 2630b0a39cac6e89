// Stand-in for OpenIAB's Purchase: the item bought and the payload the buyer passed.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	/**
	 * OpenIAB's Purchase parses these from purchase JSON, while this stub takes them directly.
	 */
	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku + " (payload " + developerPayload + ")";
	}
}
