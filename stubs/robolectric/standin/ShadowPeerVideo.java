/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerVideo in the
 * DVR maker's SDK (libpeersdk-jni): a channel's video status on the DvrDevice (video loss, motion)
 * and its PTZ camera.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerVideo;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

@Implements(value = PeerVideo.class, isInAndroidSdk = false)
public class ShadowPeerVideo {

	@RealObject
	PeerVideo mReal;

	private final DvrDevice mDevice = DvrDevice.get();
	private volatile Peer mPeer;
	private volatile int mIndex;
	private PeerPTZ mPTZ;

	@Implementation
	protected void nativeInit(long peer, int index) {
		mIndex = index;
		ShadowPeer p = mDevice.peerAt(peer);
		if (p != null)
			mPeer = p.getPeer();
	}

	void bind(Peer peer, int index) {
		mPeer = peer;
		mIndex = index;
	}

	@Implementation
	protected synchronized PeerPTZ getPTZ() {
		if (mPTZ == null && mPeer != null) {
			mPTZ = new PeerPTZ(mPeer, mIndex);
			ShadowPeerPTZ s = Shadow.extract(mPTZ);
			s.bind(mPeer, mIndex);
		}
		return mPTZ;
	}

	@Implementation
	protected boolean isLoss() {
		return mDevice.isLoss(mIndex);
	}

	@Implementation
	protected boolean isMotion() {
		return mDevice.isMotion(mIndex);
	}

	public int getIndex() {
		return mIndex;
	}
}
