/*
 * Receives billing progress text and the served purchase's receipt and signature.
 */
package com.mirazo.battleforkogo.networkconnect;

public interface PurchaseListener {
	public void purchaseComplete(String receipt, String signature);
	public void purchaseMessage(String message);
}
