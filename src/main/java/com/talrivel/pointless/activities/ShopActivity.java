package com.talrivel.pointless.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.pointless.R;
import com.talrivel.pointless.model.ShopProduct;
import com.talrivel.pointless.utils.LocalGameDataManager;
import com.talrivel.pointless.utils.SoundManager;
import com.talrivel.pointless.utils.UserInterfaceUtils;
import com.talrivel.pointless.webservices.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Sells packs of hint and reveal helpers through in-app billing. The footer shows how many of
 * each the player has. A paid pack is consumed, then handed to LocalGameDataManager, which adds
 * the helpers on the server.
 */
public class ShopActivity extends OpenIABAbstractActivity {

	/**
	 * The request code passed to buy for every purchase flow from this screen.
	 */
	private static final int BUY_REQUEST_ID = 10001;

	/**
	 * The packs on sale by SKU, in the order listed. Filled once per process by setupSKUs.
	 */
	private static final Map<String, ShopProduct> PRODUCTS = new LinkedHashMap<String, ShopProduct>();

	private ShopAdapter adapter;
	private View pointersView;
	private TextView hintCount;
	private TextView revealCount;
	private int hintCountInt;
	private int revealCountInt;
	private Dialog progressDialog;

	/**
	 * The pack whose purchase flow is running. Only one flow runs at a time.
	 */
	private String buyingSku;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);

		((Button) findViewById(R.id.BackButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.ShopListView);

		View footer = LayoutInflater.from(this).inflate(R.layout.shop_footer, null);
		pointersView = footer.findViewById(R.id.ShopPointersView);
		hintCount = (TextView) footer.findViewById(R.id.ShopHintCount);
		revealCount = (TextView) footer.findViewById(R.id.ShopRevealCount);
		// The footer is not selectable, so tapping the counts does nothing.
		listView.addFooterView(footer, null, false);

		// The SKUs are copied now, in PRODUCTS order, so packs added later appear only on a new
		// screen.
		adapter = new ShopAdapter(this, R.layout.shop_row, new ArrayList<String>(PRODUCTS.keySet()));
		listView.setAdapter(adapter);
	}

	/**
	 * The counts are reloaded on every resume, so helpers used or bought elsewhere show up.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Hidden until this load answers, so counts from before are not shown as current.
		pointersView.setVisibility(View.INVISIBLE);
		new Thread(new Runnable() {
			public void run() {
				final Map<String, String> results = WebService.getInstance().getHelpers(ShopActivity.this);
				runOnUiThread(new Runnable() {
					public void run() {
						showCounts(results);
					}
				});
			}
		}).start();
	}

	/**
	 * The counts stay hidden when the server did not send them.
	 */
	private void showCounts(Map<String, String> results) {
		// Both counts are needed; if either is missing, neither is shown.
		if (results == null || results.get("helper_hint_count") == null || results.get("helper_reveal_count") == null) {
			UserInterfaceUtils.showToastMessage(this, "Could not load Pointer counts.");
			return;
		}
		hintCountInt = UserInterfaceUtils.safeInt(results.get("helper_hint_count"));
		revealCountInt = UserInterfaceUtils.safeInt(results.get("helper_reveal_count"));
		updateCounts();
	}

	private void updateCounts() {
		hintCount.setText("" + hintCountInt);
		revealCount.setText("" + revealCountInt);
		pointersView.setVisibility(View.VISIBLE);
	}

	private void buyProduct(String sku) {
		SoundManager.getInstance(this).playSound(this, SoundManager.SOUNDS.BUTTON_PRESS.ordinal(), false);
		logEvent("IAP taps buy", sku);
		// Kept because the consumed purchase is matched to its pack through this field, not
		// through the purchase.
		buyingSku = sku;
		buy(sku, "", BUY_REQUEST_ID);
	}

	@Override
	protected boolean shouldInitialisePurchases() {
		return true;
	}

	@Override
	protected void showLoading() {
		progressDialog = UserInterfaceUtils.showProgressDialog(this, "Loading...", progressDialog);
	}

	@Override
	protected void hideLoading() {
		if (progressDialog != null) {
			progressDialog.hide();
		}
	}

	/**
	 * Public keys by OpenIAB store name.
	 */
	@Override
	protected Map<String, String> getKeys() {
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("com.google.play", "YOUR_GOOGLE_PLAY_PUBLIC_KEY");
		return keys;
	}

	/**
	 * Called once per process, before billing is set up.
	 */
	@Override
	protected void setupSKUs() {
		addProduct("hint", 10);
		addProduct("hint", 30);
		addProduct("reveal", 10);
		addProduct("reveal", 30);
		setupSKUs = true;
	}

	private static void addProduct(String type, int count) {
		ShopProduct product = new ShopProduct();
		product.setType(type);
		product.setCount(count);
		// Keys join type and count, such as "hint_10". The static linked map keeps its packs
		// across screens in the order first added: hint_10, hint_30, reveal_10, reveal_30. Adding
		// a key again replaces its product but keeps its place.
		PRODUCTS.put(type + "_" + count, product);
	}

	/**
	 * A paid pack is consumed at once, so it can be bought again. Anything else, including a
	 * cancelled purchase, ends here with a message and nothing added.
	 */
	@Override
	protected void onMyIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (!result.isSuccess()) {
			hideLoading();
			complain("Error purchasing: " + result);
		} else if (!verifyDeveloperPayload(purchase)) {
			hideLoading();
			complain("Error purchasing. Authenticity verification failed.");
		} else {
			// The payload is checked before consuming, so a purchase that fails it is never
			// consumed.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	}

	/**
	 * A consumed pack is handed on with the time of purchase; LocalGameDataManager sends it to the
	 * server. The shown count goes up at once.
	 */
	@Override
	protected void onMyConsumeFinished(Purchase purchase, IabResult result) {
		if (!result.isSuccess()) {
			complain("Error while consuming: " + result);
			return;
		}
		ShopProduct pack = PRODUCTS.get(buyingSku);
		// A new product is made per purchase, so the shared pack in PRODUCTS never gets a
		// timestamp.
		ShopProduct product = new ShopProduct();
		product.setType(pack.getType());
		product.setCount(pack.getCount());
		product.setTimestamp(System.currentTimeMillis());
		LocalGameDataManager.sharedInstance(this).uploadPurchase(product);
		logEvent("IAP purchase", buyingSku);

		// Any type but "hint" counts as a reveal.
		if ("hint".equals(product.getType())) {
			hintCountInt += product.getCount();
		} else {
			revealCountInt += product.getCount();
		}
		updateCounts();
		// A 10-hint pack reads "Thank you! 10 HINTS have been added."
		alert("Thank you! " + product.getCount() + " " + product.getType().toUpperCase() + "S have been added.");
	}

	@Override
	protected void onMyQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (!result.isSuccess()) {
			// A successful query's inventory is not read.
			complain("Failed to query inventory: " + result);
		}
	}

	/**
	 * One row per pack: its helper picture, its name and a buy button.
	 */
	private class ShopAdapter extends ArrayAdapter<String> {
		private List<String> items;

		public ShopAdapter(Context context, int resourceId, List<String> items) {
			super(context, resourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused. The image, name and click listener are all set again, so a reused
			// row buys its new pack.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.shop_row, null);
			}
			final String sku = items.get(position);
			ShopProduct product = PRODUCTS.get(sku);

			((ImageView) v.findViewById(R.id.ShopRowImage)).setImageResource(
					"hint".equals(product.getType()) ? R.drawable.enhancerhintshop_ : R.drawable.enhancerrevealnumbershop_);
			((TextView) v.findViewById(R.id.ShopRowName)).setText(product.getCount() + " " + product.getType().toUpperCase() + "S");
			((Button) v.findViewById(R.id.ShopRowBuyButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					buyProduct(sku);
				}
			});
			return v;
		}
	}
}
