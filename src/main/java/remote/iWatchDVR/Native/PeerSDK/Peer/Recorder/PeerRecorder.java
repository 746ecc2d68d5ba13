/*
 * Wraps a native recorder bound to a peer and reports recording status as an int array.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Recorder;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

public class PeerRecorder extends NativeBaseObject {
	public static final String TAG = "__PeerRecorder__";

	/**
	 * Both constructors bind to a peer address; this one reads it from peer, which must be
	 * non-null.
	 */
	public PeerRecorder(Peer peer) {
		nativeInit(peer.getNativeAddress());
	}

	public PeerRecorder(long peerAddress) {
		nativeInit(peerAddress);
	}

	public native int[] getRecordStatus();

	protected native void nativeInit(long peerAddress);

	@Override
	protected native void nativeRelease();

}
