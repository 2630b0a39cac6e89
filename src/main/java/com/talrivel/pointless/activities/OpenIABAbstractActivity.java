/*
 * Wraps OpenIAB in-app billing for activities that opt in. onCreate asks the subclass whether to
 * set up billing, builds an OpenIabHelper from the subclass keys and starts its asynchronous
 * setup. A successful setup sets setupDone, which gates both buy and restorePurchases. A failed
 * setup is retried once with a helper limited to a forced Amazon store. Purchase, inventory and
 * consume results come back through listener fields that forward to the abstract onMy hooks, and
 * purchase results arrive only if onActivityResult hands them to the helper.
 */
package com.talrivel.pointless.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public abstract class OpenIABAbstractActivity extends BaseActivity  {
    /**
     * Instance flag, so each activity instance makes at most one forced-Amazon retry after a
     * failed setup.
     */
    private  boolean triedOnce = false;
    /**
     * Static, so it is shared by every subclass; onCreate calls setupSKUs only while this is
     * false.
     */
    static boolean setupSKUs = false;
    /**
     * When false, a failed setup is not retried at all.
     */
    static boolean FORCE_AMAZON = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses opt in here. With the default false no helper is created and mHelper stays
        // null, so buy and restorePurchases only show the "Could not initialise billing" alert.
        if(shouldInitialisePurchases()){
            if (!setupSKUs) {
                setupSKUs();
            }
            initialise(false);
        }

    }

    private void initialise(boolean forceAmazon){
        Map<String,String> keys = getKeys();
        // The forced path ignores the keys and offers one store with no keys: an Amazon store
        // whose billing check is overridden to report available for any argument.
        if(forceAmazon){
            OpenIabHelper.Options opts = new OpenIabHelper.Options();
            opts.storeKeys = new HashMap<String,String>();
            opts.availableStores = new ArrayList<>();
            opts.availableStores.add(new AmazonAppstore(this){
                @Override
                public boolean isBillingAvailable(String s) {
                    return true;
                }
            });

            mHelper = new OpenIabHelper(this, opts);
        }else{
            mHelper = new OpenIabHelper(this, keys);
        }

        // Setup is asynchronous, so buy and restorePurchases called before this callback fires see
        // setupDone false and only alert.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (!triedOnce && FORCE_AMAZON){
                        // try to force Amazon
                        triedOnce = true;
                        initialise(true);
                    }

                }else{

                    Log.d(TAG, "Setup successful.");
                    setupDone = true;

                    // Subclasses that return true get an inventory query right after setup, and
                    // its result goes to onMyQueryInventoryFinished.
                    if (shouldRestoreOnCreate()){
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            }
        });
    }

    private boolean setupDone;
    protected boolean restored;

    OpenIabHelper mHelper;
    static final String TAG = "OpenIABAbstractActivity";


    /**
     * gameId goes to the helper as the purchase's extra data. buyRequestId must not clash with
     * this activity's other request codes, because onActivityResult lets the helper claim results
     * by request code.
     */
    protected void buy(String sku, String gameId, int buyRequestId) {
        if (setupDone){
            showLoading();
            mHelper.launchPurchaseFlow(this, sku, buyRequestId, mPurchaseFinishedListener, gameId);
        }
        else{
            alert("Could not initialise billing");
        }
    }

    protected void restorePurchases(){
        if (setupDone)
            mHelper.queryInventoryAsync(mGotInventoryListener);
        else
            alert("Could not initialise billing");
    }

    protected void showLoading(){
        //TODO override
    }

    protected void hideLoading(){
        //TODO override
    }

    protected boolean shouldRestoreOnCreate(){
        return false;
    }

    protected boolean shouldInitialisePurchases(){
        return false;
    }

    /**
     * The default accepts every purchase; subclasses can override it.
     */
    protected boolean verifyDeveloperPayload(Purchase p) {
        @SuppressWarnings("UnusedDeclaration") String payload = p.getDeveloperPayload();

        return true;
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // The hook runs first and the loading indicator is hidden afterwards, for both
            // successful and failed queries.
            onMyQueryInventoryFinished(result,inventory);

            hideLoading();

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            onMyIabPurchaseFinished(result,purchase);

        }
    };




    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Unlike the inventory listener, this one hides loading before the subclass hook runs.
            hideLoading();

            onMyConsumeFinished(purchase,result);

            Log.d(TAG, "End consumption flow.");
        }
    };


    /**
     * Logs every error, but shows a dialog only when the Amazon SDK classes are absent from the
     * app.
     */
    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        if (!AmazonAppstore.hasAmazonClasses())
            alert("Error: " + message);

    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper gets first chance at each result. When the helper is null (billing not opted
        // in) or does not claim the result, it falls through to the normal activity handling.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
        else
            Log.d(TAG, "onActivityResult handled by IABUtil.");
    }

    /**
     * Map of store names to public keys, handed to OpenIabHelper on the normal, non-forced setup
     * path.
     */
    protected abstract Map<String, String> getKeys();
    protected abstract void onMyConsumeFinished(Purchase purchase, IabResult result);
    protected abstract void onMyIabPurchaseFinished(IabResult result, Purchase purchase);
    protected abstract void onMyQueryInventoryFinished(IabResult result, Inventory inventory);

    protected abstract void setupSKUs();
}
