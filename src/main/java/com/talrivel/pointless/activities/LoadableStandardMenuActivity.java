/*
 * Loads a menu list in two stages. loadItems fills items at once from the object cached under
 * getKey(), falling back to getItemsFromFile and then to an empty list. It calls
 * completeLoad(true) and starts a thread for loadInBackground. That pass fetches either a full
 * replacement or the changes and deletions since the time stored under key + "lastLoaded". It
 * persists the result and refills items on the UI thread before calling completeLoad(false). The
 * loading flag blocks a second load until the background pass ends.
 */
package com.talrivel.pointless.activities;

import android.app.Dialog;

import com.talrivel.pointless.utils.StorageUtils;
import com.talrivel.pointless.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This abstract class is for Activities that extend a ListActivity, to show a
 * simple menu with options that can be tapped. It is also responsible for
 * loading items from storage/web service etc.
 * 
 */
public abstract class LoadableStandardMenuActivity<K> extends BaseListActivity {
	private boolean loading;
	protected boolean showProgress;
	private Dialog progressDialog;
	protected String loadingText;
	private boolean loaded;
	protected List<K> items;

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here keeps the dialog window from outliving the visible screen; nulling it
		// makes the next load create a fresh one.
		if(progressDialog != null ) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	protected void loadItems() {
		if( !loading )  {
			loading = true;
			if( showProgress) {
				progressDialog = UserInterfaceUtils.showProgressDialog(this, loadingText, progressDialog);
			}
			String key = this.getKey();
			items = (List<K>) StorageUtils.retrieveObject(this, key);
			if(items == null) {
				items = getItemsFromFile();
			}
			if(items == null) {
				items = new ArrayList<K>();
			}
			this.completeLoad(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadInBackground();
				}
			}).start();
		}
	}
	
	protected void loadInBackground() {
		String key = this.getKey();
		String lastLoadedKey = key + "lastLoaded";
		final List<K> updatedItems = new ArrayList<K>(items);
		// In replace mode a null fetch keeps the cached list, but the load time is still advanced.
		if(replace()) {
			List<K> newItems = this.getItems(null);
			if(newItems != null) {
				updatedItems.clear();
				updatedItems.addAll(newItems);
				loaded = true;
			}
			StorageUtils.storeObject(this, new Date(), lastLoadedKey);
			StorageUtils.storeObject(this, (Serializable) updatedItems, key);
		}
		else {
			// Merge in items changed since the last load
			List<K> newItems = this.getItems((Date)StorageUtils.retrieveObject(this, lastLoadedKey));
			List<K> deletedItems = this.getDeletedItems((Date)StorageUtils.retrieveObject(this, lastLoadedKey));
			if(newItems != null) {
				loaded = true;
			}
			if(newItems != null ) {
				// Removing first and then inserting at index 0 moves changed items to the front
				// without duplicates (by equals). For example, cached [A, B, C] with new [B] gives
				// [B, A, C].
				updatedItems.removeAll(newItems);
				updatedItems.addAll(0, newItems);
			}
			if( deletedItems != null) {
				updatedItems.removeAll(deletedItems);
			}

			// A failed fetch keeps the last load's time, so its changes are asked for again
			if(newItems != null) {
				StorageUtils.storeObject(this, new Date(), lastLoadedKey);
			}
			StorageUtils.storeObject(this, (Serializable) updatedItems, key);
		}
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.clear();
				items.addAll(updatedItems);
				completeLoad(false);
				if(showProgress && progressDialog != null) {
					progressDialog.hide();
				}
			}
		});
		loading = false;
	}

	protected abstract void completeLoad(boolean fromFile);
	protected abstract List<K> getDeletedItems(Date from);
	protected abstract List<K> getItems(Date from);
	protected abstract List<K> getItemsFromFile();
	protected abstract String getKey(); 
	protected boolean replace() {
		return false;
	}
}
