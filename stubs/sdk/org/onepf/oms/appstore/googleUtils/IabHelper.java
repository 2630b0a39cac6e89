// Stand-in for OpenIAB's IabHelper: only its listener interfaces, which OpenIabHelper calls.
package org.onepf.oms.appstore.googleUtils;

/**
 * Unlike this stub, OpenIAB's IabHelper also starts setup, purchases, queries inventory and
 * consumes.
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
