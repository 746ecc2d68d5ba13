/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel in the
 * DVR maker's SDK (libpeersdk-jni): one camera channel of the connected DvrDevice, its name, index
 * and video.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerVideo;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

@Implements(value = PeerChannel.class, isInAndroidSdk = false)
public class ShadowPeerChannel {

	@RealObject
	PeerChannel mReal;

	private final DvrDevice mDevice = DvrDevice.get();
	private volatile Peer mPeer;
	private volatile int mIndex;
	private PeerVideo mVideo;

	@Implementation
	protected void nativeInit(Peer peer, int index) {
		mPeer = peer;
		mIndex = index;
	}

	@Implementation
	protected int getIndex() {
		return mIndex;
	}

	@Implementation
	protected String getName() {
		return mDevice.getChannelName(mIndex);
	}

	@Implementation
	protected synchronized PeerVideo getVideo() {
		if (mVideo == null && mPeer != null) {
			mVideo = new PeerVideo(mPeer, mIndex);
			ShadowPeerVideo s = Shadow.extract(mVideo);
			s.bind(mPeer, mIndex);
		}
		return mVideo;
	}
}
