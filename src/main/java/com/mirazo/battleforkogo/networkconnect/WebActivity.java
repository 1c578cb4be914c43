/*
 * Hosts the game's bundled page in a WebView and exposes the activity to its scripts as Billing,
 * whose buy, checkPurchases and serveComplete calls go straight to PurchaseHandler. Results come
 * back through the PurchaseListener callbacks: a receipt is handed to the page's global
 * purchaseComplete function, and a message is shown as a toast. The purchase screen's result
 * reaches the handler through onActivityResult.
 */
package com.mirazo.battleforkogo.networkconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The launcher: shows the game's page and gives it the JavaScript object "Billing", which buys,
 * recovers and serves purchases through PurchaseHandler.
 */
public class WebActivity extends Activity implements PurchaseListener {
	PurchaseHandler purchaseHandler;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Objects added here appear to the page only from its next load, so this must come before
		// loadUrl.
		webView.addJavascriptInterface(this, "Billing");
		purchaseHandler = new PurchaseHandler(this, this, "android.test.purchased");
		purchaseHandler.addPurchaseListener(this);
		webView.loadUrl("file:///android_asset/index.html");
	}

	@JavascriptInterface
	public void buy(String sku) {
		purchaseHandler.initiatePurchase(sku);
	}

	/** @param skus comma-separated */
	@JavascriptInterface
	public void checkPurchases(String skus) {
		// No trimming is done: "silver,gold" gives two SKUs, but "silver, gold" gives " gold".
		purchaseHandler.checkIncompletePurchases(skus.split(","));
	}

	@JavascriptInterface
	public void serveComplete(String response) {
		purchaseHandler.serveComplete(response);
	}

	public void purchaseComplete(String receipt, String signature) {
		webView.evaluateJavascript("purchaseComplete(" + JSONObject.quote(receipt) + "," + JSONObject.quote(signature) + ")", null);
	}

	public void purchaseMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!purchaseHandler.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		purchaseHandler.onDestroy();
		super.onDestroy();
	}
}
