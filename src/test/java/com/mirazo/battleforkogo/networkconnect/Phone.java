package com.mirazo.battleforkogo.networkconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Scanner;

/**
 * The start: Robolectric plays the phone, with the billing stand-in bound in Play's place. It
 * starts WebActivity and prints its log and its page. Run: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService());
		WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		System.out.println("Page " + shadowOf(activity.webView).getLastLoadedUrl() + ":");
		System.out.println(new Scanner(activity.getAssets().open("index.html"), "UTF-8").useDelimiter("\\A").next());
	}
}
