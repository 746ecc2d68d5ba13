package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class VideoLossChangedEventArgs extends NativeObject {

	public static final String TAG = "_VideoLossChangedEventArgs__";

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
	public VideoLossChangedEventArgs(int[] active, int[] deactive) {
		// The arrays are stored by reference, so changes made by the caller show through the
		// getters.
		mActive = active;
		mDeactive = deactive;
	}

	/**
	 * No native state: both arrays live in Java fields.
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
