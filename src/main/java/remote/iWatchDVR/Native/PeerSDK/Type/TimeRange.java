/*
 * Native time range whose begin and end are read back as java.util.Date values.
 */
package remote.iWatchDVR.Native.PeerSDK.Type;

import java.util.Date;

import remote.iWatchDVR.Native.NativeObject;

public class TimeRange extends NativeObject {
	public final static String TAG = "__TimeRange__";

	public TimeRange() {

		nativeInit();
	}

	/**
	 * Initializes from another range. The private constructor below instead takes a raw long
	 * handle.
	 */
	public TimeRange(TimeRange timeRange) {

		nativeInit(timeRange);
	}

	private TimeRange(long nativeObject) {

		nativeInit(nativeObject);
	}

	public native Date getBegin();

	public native Date getEnd();

	protected native void nativeInit();

	protected native void nativeInit(TimeRange timeRange);

	private native void nativeInit(long nativeObject);

	@Override
	protected native void nativeRelease();

}
