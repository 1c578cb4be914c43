/*
 * Runs WebActivity under Robolectric with a chosen InAppBillingService bound under Play's
 * component name, then drives the page's Billing calls and checks logs, toasts, page calls and
 * consumes. IabHelper posts its work to the main looper, so tests idle it before reading results.
 * Purchases are signed with a key pair made per test. trust gives the handler a helper holding
 * that public key, since only then do the signatures verify.
 */
package com.mirazo.battleforkogo.networkconnect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.mirazo.battleforkogo.networkconnect.util.IabHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own RSA pair.
	 */
	KeyPair keys;

	public WebActivityTest() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** Play as it answers a paying user: what it owns is signed with the test's key, and consume succeeds. */
	class PaidPlay extends InAppBillingService {
		/**
		 * Parallel lists read by getPurchases. The same list objects are returned, so calling own
		 * after start still shows up in later queries.
		 */
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		String consumed;

		String own(String sku, String token) throws Exception {
			// There is no purchaseState key, so the parsed state is 0.
			String json = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
			data.add(json);
			signatures.add(sign(json));
			return json;
		}

		@Override
		public Bundle getPurchases(String packageName) {
			Bundle owned = new Bundle();
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return owned;
		}

		@Override
		public int consumePurchase(String packageName, String purchaseToken) {
			consumed = purchaseToken;
			return 0;
		}
	}

	ActivityController<WebActivity> start(InAppBillingService play) {
		// Binding that component now returns play; setup() takes the activity through onCreate, so
		// the handler exists on return.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		return Robolectric.buildActivity(WebActivity.class).setup();
	}

	String sign(String json) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(json.getBytes("UTF-8"));
		return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
	}

	/** Begins behind the purchase check: the activity's handler gets a helper that trusts the test's key. */
	void trust(WebActivity activity) throws Exception {
		activity.purchaseHandler.mHelper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// The new helper must bind itself to get a service; its setup result is ignored.
		activity.purchaseHandler.mHelper.startSetup(result -> { });
		// Idling delivers the connection callback that sets mService.
		shadowOf(getMainLooper()).idle();
	}

	/** What the page was last given, once the main looper has run. */
	String served(WebActivity activity) {
		shadowOf(getMainLooper()).idle();
		return shadowOf(activity.webView).getLastEvaluatedJavascript();
	}

	String receipt(String json) throws Exception {
		// Matches the call that WebActivity.purchaseComplete evaluates. SHA1withRSA signatures
		// here are deterministic, so signing again gives the served signature.
		return "purchaseComplete(" + JSONObject.quote(json) + "," + JSONObject.quote(sign(json)) + ")";
	}

	@Test
	public void startSetsUpBillingAndCanceledBuyIsReportedAndDestroyUnbindsPlay() {
		ActivityController<WebActivity> controller = start(new InAppBillingService());
		WebActivity activity = controller.get();
		assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
		// The handler's first log under its tag is expected to report setup.
		assertEquals("In-app Billing is set up OK", ShadowLog.getLogsForTag(PurchaseHandler.TAG).get(0).msg);

		activity.buy("gold");
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10001, screen.requestCode);
		assertEquals("gold", screen.intent.getStringExtra("ITEM_ID"));
		// The result is canceled with null data, and the helper maps it to 1 without reading data.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());

		controller.destroy();
		// Destroy is expected to unbind exactly one connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void setupFailsWhereNoPlayServiceBinds() {
		// No service is registered for the bind, so bindService fails and setup reports code 3.
		Robolectric.buildActivity(WebActivity.class).setup();
		assertEquals("In-app Billing setup failed: IabResult: Setup (3:Billing Unavailable)",
				ShadowLog.getLogsForTag(PurchaseHandler.TAG).get(0).msg);
	}

	@Test
	public void paidBuyIsConfirmedServedToThePageAndConsumed() throws Exception {
		PaidPlay play = new PaidPlay();
		WebActivity activity = start(play).get();
		trust(activity);
		String json = play.own("gold", "gold-token");

		activity.buy("gold");
		// The result carries no RESPONSE_CODE, which reads as 0, so the helper goes straight to
		// verification.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json)));
		assertEquals(receipt(json), served(activity));

		activity.serveComplete("ok");
		shadowOf(getMainLooper()).idle();
		assertEquals("gold-token", play.consumed);
		assertEquals("Gold credit success", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkPurchasesServesOnlyVerifiedOwnedSkuThenConsumesIt() throws Exception {
		PaidPlay play = new PaidPlay();
		String json = play.own("gold", "gold-token");
		WebActivity activity = start(play).get();
		activity.checkPurchases("silver,gold");
		// The handler's own helper does not accept the test's signature, so the owned gold is
		// dropped and nothing reaches the page.
		assertNull(served(activity));

		trust(activity);
		activity.checkPurchases("silver,gold");
		// Silver is not owned, so only gold is served.
		assertEquals(receipt(json), served(activity));
		activity.serveComplete("ok");
		shadowOf(getMainLooper()).idle();
		assertEquals("gold-token", play.consumed);
	}
}
