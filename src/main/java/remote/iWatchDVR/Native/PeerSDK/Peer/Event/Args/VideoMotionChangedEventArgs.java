package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class VideoMotionChangedEventArgs extends NativeObject {

	/**
	 * Channel Active
	 */
	protected int[] mActive;

	/**
	 * Channel Deactive
	 */
	protected int[] mDeactive;

	/**
	 * Constructor
	 * 
	 * @param active
	 *            Channel Active
	 * @param deactive
	 *            Channel Deactive
	 */
	public VideoMotionChangedEventArgs(int[] active, int[] deactive) {
		// Both arrays are kept and returned by reference; either may be null.
		mActive = active;
		mDeactive = deactive;
	}

	/**
	 * Holds no native state.
	 */
	@Override
	protected void nativeRelease() {
	}

	/**
	 * Channel Active
	 * 
	 * @return
	 */
	public int[] getActive() {
		return mActive;
	}

	/**
	 * Channel Deactive
	 * 
	 * @return
	 */
	public int[] getDeactive() {
		return mDeactive;
	}
}
