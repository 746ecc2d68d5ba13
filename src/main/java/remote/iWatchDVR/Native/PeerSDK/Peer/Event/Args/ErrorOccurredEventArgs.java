package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class ErrorOccurredEventArgs extends NativeObject {
	/* Log Tag */
	public static final String TAG = "__ErrorOccurredEventArgs__";

	/**
	 * <pre>
	 * return True if the commit successful, False otherwise
	 * </pre>
	 */
	protected boolean mResult;

	/**
	 * <pre>
	 * return Error occurred
	 * </pre>
	 */
	protected String mMessage;

	/**
	 * Constructor
	 * 
	 * @param result
	 *            Return True if the commit successful, False otherwise
	 * @param msg
	 *            Error occurred
	 */
	public ErrorOccurredEventArgs(boolean result, String msg) {
		mResult = result;
		// The message is stored as given, so it may be null.
		mMessage = msg;
	}

	/**
	 * Nothing native to release: the result and message live only in Java fields set by the
	 * constructor.
	 */
	@Override
	protected void nativeRelease() {
	}

	/**
	 * Return True if the commit successful, False otherwise
	 * 
	 * @return the result
	 */
	public boolean result() {
		return mResult;
	}

	/**
	 * Return Error occurred
	 * 
	 * @return the message
	 */
	public String message() {
		return mMessage;
	}
}
