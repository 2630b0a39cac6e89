// Stand-in for OpenIAB's OpenIabHelper: a store that answers unpaid. Setup succeeds when a store
// is there, the inventory is empty, and a purchase ends as cancelled by the user, unless a test
// has called allowNextPurchase(), which makes the next purchase succeed. Listeners are called
// later on the main looper, as OpenIAB's are.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.List;
import java.util.Map;

public class OpenIabHelper {
	private static final String TAG = "OpenIabHelper";
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_USER_CANCELLED = -1005;

	private static boolean nextPurchaseSucceeds;

	public static class Options {
		public Map<String, String> storeKeys;
		public List<AmazonAppstore> availableStores;
	}

	private final Context context;
	/** The stores to choose from; null means this stand-in's own store. */
	private final List<AmazonAppstore> stores;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public OpenIabHelper(Context context, Map<String, String> storeKeys) {
		this.context = context;
		this.stores = null;
		Log.i(TAG, "Keys for " + storeKeys.keySet());
	}

	public OpenIabHelper(Context context, Options options) {
		this.context = context;
		this.stores = options.availableStores;
	}

	/** For tests only: the next launchPurchaseFlow succeeds. Nothing in the app calls it. */
	public static void allowNextPurchase() {
		nextPurchaseSucceeds = true;
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		boolean available = stores == null;
		if (stores != null)
			for (AmazonAppstore store : stores)
				available |= store.isBillingAvailable(context.getPackageName());
		final IabResult result = available ? new IabResult(RESULT_OK, "Setup successful")
				: new IabResult(RESULT_BILLING_UNAVAILABLE, "No store with billing");
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Works before setup here, unlike OpenIAB, which throws IllegalStateException until setup has
	 * finished.
	 */
	public void queryInventoryAsync(final IabHelper.QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refreshed"), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		final Purchase purchase;
		if (nextPurchaseSucceeds) {
			nextPurchaseSucceeds = false;
			result = new IabResult(RESULT_OK, "Purchase successful");
			purchase = new Purchase(sku, extraData);
		} else {
			result = new IabResult(RESULT_USER_CANCELLED, "Purchase cancelled, nothing paid");
			purchase = null;
		}
		Log.i(TAG, "Purchase of " + sku + ": " + result);
		handler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
		Log.i(TAG, "Consumed " + purchase);
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(RESULT_OK, "Consumed"));
			}
		});
	}

	/** The purchase flow here opens no activity, so no result is ever its. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, unlike OpenIAB, which handles the result of the purchase screen it
		// started.
		return false;
	}
}
