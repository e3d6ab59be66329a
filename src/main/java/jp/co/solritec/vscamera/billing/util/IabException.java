/*
 * Checked exception that carries an IabResult and takes its message from it; the constructors that
 * take a response and message build the IabResult first.
 */
package jp.co.solritec.vscamera.billing.util;

public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the result that caused this exception. */
	public IabResult getResult() {
		return mResult;
	}
}
