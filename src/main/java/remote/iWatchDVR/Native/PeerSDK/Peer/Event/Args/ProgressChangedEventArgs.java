/*
 * Progress event holding one int set at construction; getPercentage returns it unchanged with no
 * range check, so any int passes through.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class ProgressChangedEventArgs extends NativeObject {

	protected int mProgress;

	public ProgressChangedEventArgs(int progress) {
		mProgress = progress;
	}

	public int getPercentage() {
		return mProgress;
	}

	protected native void nativeRelease();
}
