/*
 * Java handle for a native list of recorded time ranges. It can also be queried by month for the
 * days that have recordings, and by day for the recorded minutes as TimeSpan values.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.RecordList;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Type.TimeRange;
import remote.iWatchDVR.Native.PeerSDK.Type.TimeSpan;

public class PeerRecordList extends NativeBaseObject {
	public static final String TAG = "__PeerRecordList__";

	/**
	 * The native object is created here, and release frees it again through nativeRelease.
	 */
	public PeerRecordList() {
		nativeInit();
	}

	public void release() {
		nativeRelease();
	}

	public native TimeRange[] getList();

	public native int[] getRecordedDaysOfMonth(int year, int month);

	public native TimeSpan[] getRecordedMinutesOfDay(int year, int month,
			int day);

	protected native void nativeInit();

	@Override
	protected native void nativeRelease();

	private native boolean dispose();

}
