/*
 * Stand-in for the in-app billing helper (no billing service is reached here). It answers unpaid:
 * nothing is owned and every purchase fails, unless a test has called setBoughtForTests. Its
 * answers are posted to the main thread, as the real helper's arrive later.
 */
package com.veltano.funnyfart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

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

	private static String boughtSku;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the SKU that counts as bought, or null for none. */
	public static void setBoughtForTests(String sku) {
		boughtSku = sku;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(boughtSku);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String payload) {
		final boolean bought = sku.equals(boughtSku);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (bought) {
					listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku));
				} else {
					listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable"), null);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}
}
