/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ in the DVR
 * maker's SDK (libpeersdk-jni): control of a channel's PTZ camera on the DvrDevice. move, doZoom,
 * doIris and doFocus set a motion (and step the position once), stop() ends it, setPreset stores
 * the position and goPreset recalls it. Commands answer 0 when accepted, -1 when refused.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

@Implements(value = PeerPTZ.class, isInAndroidSdk = false)
public class ShadowPeerPTZ {

	@RealObject
	PeerPTZ mReal;

	private final DvrDevice mDevice = DvrDevice.get();
	private volatile Peer mPeer;
	private volatile int mIndex;

	@Implementation
	protected void nativeInit(Peer peer, int index) {
		mPeer = peer;
		mIndex = index;
	}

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

	/** The channel of this camera. */
	public int getChannel() {
		return mIndex;
	}

	private boolean usable() {
		if (mPeer == null)
			return false;
		ShadowPeer p = org.robolectric.shadow.api.Shadow.extract(mPeer);
		return p.isConnected() && mDevice.isPtzChannel(mIndex);
	}

	@Implementation
	protected boolean getEnabled() {
		return usable();
	}

	@Implementation
	protected int[] getAvailablePreset() {
		int n = usable() ? mDevice.getPresetCount(mIndex) : 0;
		int[] out = new int[n];
		for (int i = 0; i < n; i++)
			out[i] = mDevice.getFirstPreset() + i;
		return out;
	}

	@Implementation
	protected boolean canZoom() {
		return usable();
	}

	@Implementation
	protected boolean canIris() {
		return usable();
	}

	@Implementation
	protected boolean canFocus() {
		return usable();
	}

	@Implementation
	protected boolean canPreset() {
		return usable() && mDevice.getPresetCount(mIndex) > 0;
	}

	@Implementation
	protected boolean canAutoFocus() {
		return false;
	}

	@Implementation
	protected boolean canAutoIris() {
		return false;
	}

	@Implementation
	protected int move(double x, double y, boolean relative) {
		return usable() ? mDevice.ptzMotion(mIndex, 0, x, y, "move(" + x + "," + y + ")") : -1;
	}

	@Implementation
	protected int doZoom(double value, boolean relative) {
		return usable() ? mDevice.ptzMotion(mIndex, 1, value, 0, "zoom(" + value + ")") : -1;
	}

	@Implementation
	protected int doIris(double value, boolean relative) {
		return usable() ? mDevice.ptzMotion(mIndex, 2, value, 0, "iris(" + value + ")") : -1;
	}

	@Implementation
	protected int doFocus(double value, boolean relative) {
		return usable() ? mDevice.ptzMotion(mIndex, 3, value, 0, "focus(" + value + ")") : -1;
	}

	@Implementation
	protected int stop() {
		return usable() ? mDevice.ptzStop(mIndex) : -1;
	}

	@Implementation
	protected int setPreset(int preset) {
		return usable() ? mDevice.ptzSetPreset(mIndex, preset) : -1;
	}

	@Implementation
	protected int goPreset(int preset) {
		return usable() ? mDevice.ptzGoPreset(mIndex, preset) : -1;
	}
}
