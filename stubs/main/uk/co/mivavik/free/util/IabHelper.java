package uk.co.mivavik.free.util;

import android.app.Activity;

/**
 * Stand-in for the in-app billing helper: it reaches no store, and every purchase it is asked
 * for ends unpaid.
 */
public class IabHelper {

	/** Called back when an inventory query ends; no query is made here. */
	public interface QueryInventoryFinishedListener {
	}

	/** Called back when a purchase flow ends. */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(boolean purchased, String sku);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (listener != null) {
			listener.onIabPurchaseFinished(false, sku);
		}
	}

	public void dispose() {
	}
}
