/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay in the DVR
 * maker's SDK (libpeersdk-jni): one relay output of the DvrDevice. activate(seconds) turns it on
 * and, by a timer, off again; doSwitch(RelayPole code) sets it (NO off, NC on, Auto flips).
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay;

@Implements(value = PeerRelay.class, isInAndroidSdk = false)
public class ShadowPeerRelay {

	@RealObject
	PeerRelay mReal;

	private final DvrDevice mDevice = DvrDevice.get();
	private volatile ShadowPeer mPeer;
	private volatile int mIndex;

	@Implementation
	protected void nativeInit(long peer, int index) {
		mIndex = index;
		mPeer = mDevice.peerAt(peer);
	}

	void bind(ShadowPeer peer, int index) {
		mPeer = peer;
		mIndex = index;
	}

	/** The relay's index on the device. */
	public int getIndex() {
		return mIndex;
	}

	private boolean connected() {
		ShadowPeer p = mPeer;
		return p != null && p.isConnected();
	}

	@Implementation
	protected int getPole() {
		return mDevice.getRelayPole(mIndex);
	}

	/** Turns the relay on for switchTime seconds; false without relay permission. */
	@Implementation
	protected boolean activate(int switchTime) {
		return connected() && mDevice.relayActivate(mIndex, switchTime);
	}

	/** Sets the relay by a RelayPole code; false without permission or for a Legacy relay. */
	@Implementation
	protected boolean doSwitch(int pole) {
		return connected() && mDevice.relaySwitch(mIndex, pole);
	}
}
