/*
 * Java handle for a peer's video at one index, bound from a Peer's native address or a raw
 * address; native calls report format, loss and motion and return the camera's PTZ control, and
 * finalize frees the native state.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Channel;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

public class PeerVideo extends NativeBaseObject {

	public static final String TAG = "__PeerVideo__";

	public PeerVideo(Peer peer, int index) {
		nativeInit(peer.getNativeAddress(), index);
	}

	public PeerVideo(long peer, int index) {
		nativeInit(peer, index);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		nativeRelease();
	}

	public native int getFormat();

	public native PeerPTZ getPTZ();

	public native boolean isLoss();

	public native boolean isMotion();

	protected native void nativeInit(long peer, int index);

	protected native void nativeRelease();
}
