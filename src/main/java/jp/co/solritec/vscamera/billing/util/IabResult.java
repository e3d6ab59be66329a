/*
 * The outcome of a billing call: its response code and a message that IabException shows.
 */
package jp.co.solritec.vscamera.billing.util;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
