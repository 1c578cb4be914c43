/*
 * Stand-in for Google Play's billing service, which is not on this machine: the Binder that Play
 * hands to an app that binds it. It answers unpaid: nothing is owned, so nothing can be consumed.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService extends Binder {
	public int isBillingSupported(String packageName) {
		return 0;
	}

	/** Starts Play's purchase screen for the SKU. */
	public Intent getBuyIntent(String packageName, String sku, String developerPayload) {
		return new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", developerPayload);
	}

	public Bundle getPurchases(String packageName) {
		Bundle owned = new Bundle();
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return owned;
	}

	public int consumePurchase(String packageName, String purchaseToken) {
		return 8;
	}
}
