// Stand-in for the in-app billing helper: no store is reached, and every purchase ends unpaid.
package uk.co.mivavik.free.util;

import android.app.Activity;
import android.content.Context;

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

	/** Takes the app's key and keeps nothing: no store is asked here. */
	public IabHelper(Context context, String base64PublicKey) {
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
