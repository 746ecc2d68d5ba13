/*
 * Java handle for a peer's audio at one index: each constructor binds native state through
 * nativeInit, isPresent reads it, and finalize frees it with nativeRelease when the object is
 * collected.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Channel;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

public class PeerAudio extends NativeBaseObject {

	public static final String TAG = "__PeerAudio__";

	public PeerAudio(Peer peer, int index) {
		nativeInit(peer.getNativeAddress(), index);
	}

	public PeerAudio(long peer, int index) {
		nativeInit(peer, index);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		nativeRelease();
	}

	public native boolean isPresent();

	protected native void nativeInit(long peer, int index);

	protected native void nativeRelease();
}
