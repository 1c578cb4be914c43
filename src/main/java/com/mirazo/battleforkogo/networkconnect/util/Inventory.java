/*
 * Collects verified purchases keyed by SKU; IabHelper fills it during an inventory query.
 */
package com.mirazo.battleforkogo.networkconnect.util;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases the user owns, by SKU. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		// A later purchase with the same SKU replaces the earlier one.
		mPurchaseMap.put(p.mSku, p);
	}
}
