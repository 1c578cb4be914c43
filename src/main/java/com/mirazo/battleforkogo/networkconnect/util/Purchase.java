/*
 * Parses the purchase JSON once, keeping SKU, token and state, plus the raw JSON and signature so
 * the exact signed text can be passed on.
 */
package com.mirazo.battleforkogo.networkconnect.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play reports it: its JSON data and the signature over it. */
public class Purchase {
	String mSku;
	String mToken;
	int mPurchaseState;
	String mOriginalJson;
	String mSignature;

	public Purchase(String purchaseData, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		// Missing keys give "" or 0; only text that is not JSON throws.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mPurchaseState = o.optInt("purchaseState");
		mOriginalJson = purchaseData;
		mSignature = signature;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
