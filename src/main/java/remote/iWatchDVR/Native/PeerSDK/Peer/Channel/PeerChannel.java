/*
 * Java handle for one channel of a peer: the constructor passes the Peer object itself to
 * nativeInit, and the native getters return its index, name and its audio and video wrappers.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Channel;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

public class PeerChannel extends NativeBaseObject {
	public static final String TAG = "__PeerChannel__";

	public PeerChannel(Peer peer, int index) {
		nativeInit(peer, index);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		nativeRelease();
	}

	public native PeerAudio getAudio();

	public native int getIndex();

	public native String getName();

	public native PeerVideo getVideo();

	protected native void nativeInit(Peer peer, int index);

	public native void nativeRelease();
}
