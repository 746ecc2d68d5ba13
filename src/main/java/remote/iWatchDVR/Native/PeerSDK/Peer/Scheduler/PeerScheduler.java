/*
 * Native scheduler handle bound to a peer; it offers only creation and release, with no Java-side
 * queries.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Scheduler;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

public class PeerScheduler extends NativeBaseObject {
	public static final String TAG = "__PeerScheduler__";

	public PeerScheduler(Peer peer) {
		nativeInit(peer.getNativeAddress());
	}

	/**
	 * Takes the raw native peer address directly, for callers that hold one without a Peer object.
	 */
	public PeerScheduler(long peerAddress) {
		nativeInit(peerAddress);
	}

	protected native void nativeInit(long peerAddress);

	@Override
	protected native void nativeRelease();

}
