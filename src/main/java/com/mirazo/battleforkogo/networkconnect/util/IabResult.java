package com.mirazo.battleforkogo.networkconnect.util;

/** The answer of a billing call: one of Play's response codes, or a helper code outside 0..8. */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (" + IabHelper.getResponseDesc(mResponse) + ")";
	}
}
