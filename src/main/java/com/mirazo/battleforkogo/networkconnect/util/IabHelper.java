/*
 * Binds Play's billing service and wraps its calls. startSetup stores the bound service in
 * mService and reports isBillingSupported's code. Every later call reads mService, so those calls
 * belong between setup's callback and dispose or a disconnect, which clear it. launchPurchaseFlow
 * records the request code and listener that handleActivityResult later matches. The inventory and
 * consume calls post their work to the main looper and answer through their listeners. Each
 * purchase passes through verified before it is kept or reported.
 */
package com.mirazo.battleforkogo.networkconnect.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Binds Play's billing service and buys, lists and consumes through it. A purchase is kept only
 * when its signature verifies against the app's public key.
 */
public class IabHelper {
	/**
	 * This is a helper code outside Play's 0..8, so getResponseDesc reports it as "-1003:Unknown
	 * IAB Helper Error".
	 */
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	/**
	 * Split keeps the entries in order, so the index equals the code: RESPONSE_DESC[7] is "7:Item
	 * Already Owned".
	 */
	static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
			+ "4:Item Unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item Not Owned").split("/");

	Context mContext;
	String mSignatureBase64;
	InAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Posted work runs later on the main thread, so the Async calls return before their listeners
	 * fire.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult; a second launch replaces the
	 * first one's code and listener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public static String getResponseDesc(int code) {
		return code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : code + ":Unknown IAB Helper Error";
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = (InAppBillingService) service;
				// A null binder is reported as 3 (Billing Unavailable), the same as a failed bind.
				int response = mService == null ? 3 : mService.isBillingSupported(mContext.getPackageName());
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails, onServiceConnected never runs, so the listener is told here instead.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Setup"));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(mService.getBuyIntent(mContext.getPackageName(), sku, extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity pass on results this helper did not start, such as
		// other request codes.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		// Cancel yields 1 whatever data holds, even null. A missing RESPONSE_CODE counts as 0, so
		// RESULT_OK with only the purchase extras goes on to verification.
		int response = resultCode == Activity.RESULT_CANCELED ? 1 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == 0) {
			purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (purchase == null) {
				// Data that fails verification is reported with a null purchase.
				response = IABHELPER_VERIFICATION_FAILED;
			}
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				Bundle owned = mService.getPurchases(mContext.getPackageName());
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				Inventory inv = new Inventory();
				for (int i = 0; i < data.size(); i++) {
					// The lists are parallel: signature i belongs to data entry i. Unverified
					// entries are dropped without being reported.
					Purchase p = verified(data.get(i), signatures.get(i));
					if (p != null) {
						inv.addPurchase(p);
					}
				}
				// Bundle.getInt gives 0 when RESPONSE_CODE is absent, so a reply without it counts
				// as success.
				listener.onQueryInventoryFinished(new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory"), inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				int response = mService.consumePurchase(mContext.getPackageName(), purchase.mToken);
				listener.onConsumeFinished(purchase, new IabResult(response, "Consume"));
			}
		});
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mService = null;
	}

	/** The purchase when its signature verifies (SHA1withRSA) against the app's key, else null. */
	Purchase verified(String purchaseData, String signature) {
		// Any exception ends in null, including a purchase that verifies but is not JSON.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return new Purchase(purchaseData, signature);
			}
		} catch (Exception e) {
			// A key, signature or purchase that cannot be read does not verify.
		}
		return null;
	}
}
