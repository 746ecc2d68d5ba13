/*
 * Native duration that is read back as separate hours and minutes components.
 */
package remote.iWatchDVR.Native.PeerSDK.Type;

import remote.iWatchDVR.Native.NativeObject;

public class TimeSpan extends NativeObject {
	public final static String TAG = "__TimeSpane__";

	public TimeSpan() {
		nativeInit();
	}

	public TimeSpan(TimeSpan timeSpan) {
		nativeInit(timeSpan);
	}

	/**
	 * Private, so Java code outside this class cannot use this raw long form; public callers use
	 * the no-arg or TimeSpan form.
	 */
	private TimeSpan(long nativeObject) {
		nativeInit(nativeObject);
	}

	public native int getHours();

	public native int getMinutes();

	protected native void nativeInit();

	protected native void nativeInit(TimeSpan timeSpan);

	private native void nativeInit(long nativeObject);

	@Override
	protected native void nativeRelease();
}
