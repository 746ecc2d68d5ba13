/*
 * Record-status event whose constructor calls nativeInit to create its native state; getChannel
 * then reads the affected channel from that state.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class RecordStatusChangedEventArgs extends NativeObject {

	public static final String TAG = "__RecordStatusChangedEventArgs__";

	public RecordStatusChangedEventArgs() {
		nativeInit();
	}

	public native int getChannel();

	protected native void nativeInit();

	protected native void nativeRelease();
}
