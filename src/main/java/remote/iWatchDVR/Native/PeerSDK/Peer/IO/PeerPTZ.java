package remote.iWatchDVR.Native.PeerSDK.Peer.IO;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

/****************************************************************************
 * 
 * Peer PTZ Object
 *
 ****************************************************************************/
public class PeerPTZ extends NativeBaseObject {

	/** Log Object Tag String */
	public static final String TAG = "__PeerPTZ__";

	/**
	 * Hands the Peer object itself to native init, unlike the private constructor, which takes a
	 * raw address.
	 */
	public PeerPTZ(Peer peer, int index) {
		nativeInit(peer, index);
	}

	/**
	 * Private constructor from a raw peer address and index; Java code outside this class cannot
	 * call it.
	 */
	private PeerPTZ(long peer, int index) {
		nativeInit(peer, index);
	}

	/**
	 * The superclass finalizer runs before the native release, and release happens only on garbage
	 * collection, so the camera handle may outlive its last use for a while.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		nativeRelease();
	}

	/**
	 * Overload taking the raw address; the Peer overload further down serves the public
	 * constructor.
	 */
	private native void nativeInit(long peer, int index);

	/**
	 * <pre>
	 * Gets a value that indicates if the camera is capable of auto focus.
	 * 
	 * @return True if the camera is capable of auto focus; otherwise, false.
	 * </pre>
	 */
	public native boolean canAutoFocus();

	/**
	 * <pre>
	 * Gets a value that indicates if the camera is capable of auto iris.
	 * 
	 * @return True if the camera is capable of auto iris; otherwise, false.
	 * </pre>
	 */
	public native boolean canAutoIris();

	/**
	 * <pre>
	 * Gets a value that indicates if the camera is capable of focusing.
	 * 
	 * @return True if the camera is capable of focusing; otherwise, false.
	 * </pre>
	 */
	public native boolean canFocus();

	/**
	 * <pre>
	 * Gets a value that indicates if the camera is capable of iris adjustment.
	 * 
	 * @return True if the camera is capable of iris adjustment; otherwise, false.
	 * </pre>
	 */
	public native boolean canIris();

	/**
	 * <pre>
	 * Gets a value that indicates if the camera is capable of presets.
	 * 
	 * @return True if the camera is capable of presets; otherwise, false.
	 * </pre>
	 */
	public native boolean canPreset();

	/**
	 * <pre>
	 * Gets a value that indicates if the camera is capable of zooming.
	 * 
	 * @return True if the camera is capable of zooming; otherwise, false.
	 * </pre>
	 */
	public native boolean canZoom();

	/**
	 * <pre>
	 * Adjust camera auto focus.
	 * 
	 * @return PeerCommit commit result to indicate result of calling this
	 *         method.
	 * </pre>
	 */
	public native int doAutoFocus();

	/**
	 * <pre>
	 * Adjust auto iris level on camera.
	 * 
	 * @return PeerCommit commit result to indicate result of calling this
	 *         method.
	 * </pre>
	 */
	public native int doAutoIris();

	/**
	 * <pre>
	 * Adjust focus on camera.
	 *
	 * @param value value to change.
	 * @param relative true to apply relative value.
	 * @return PeerCommit commit result to indicate result of calling this method.
	 * </pre>
	 */
	public native int doFocus(double value, boolean relative);

	/**
	 * <pre>
	 * Adjust iris level on camera.
	 *
	 * @param value value to change.
	 * @param relative true to apply relative value.
	 * @return PeerCommit commit result to indicate result of calling this method.
	 * </pre>
	 */
	public native int doIris(double value, boolean relative);

	/**
	 * <pre>
	 * Adjust zoom level on camera.
	 *
	 * @param value value to change.
	 * @param relative true to apply relative value.
	 * @return PeerCommit commit result to indicate result of calling this method.
	 * </pre>
	 */
	public native int doZoom(double value, boolean relative);

	/**
	 * <pre>
	 * Gets Available Preset Number.
	 *
	 * @return Point Number Array for Available Preset.
	 * </pre>
	 */
	public native int[] getAvailablePreset();

	/**
	 * <pre>
	 * Gets a value that indicates if the camera can be controlled.
	 *
	 * @return True if the camera can be controlled; otherwise, false.
	 * </pre>
	 */
	public native boolean getEnabled();

	/**
	 * <pre>
	 * Orient the camera to preset.
	 *
	 * @param preset index of preset.
	 * @return commit result to indicate result of calling this method.
	 * </pre>
	 */
	public native int goPreset(int preset);

	/**
	 * <pre>
	 * Move camera to the specified point.
	 *
	 * @param x value to change for horizontal.
	 * @param y value to change for vertical.
	 * @param relative true to apply relative value.
	 * @return commit result to indicate result of calling this method.
	 * </pre>
	 */
	public native int move(double x, double y, boolean relative);

	protected native void nativeInit(Peer peer, int index);

	/**
	 * Only finalize calls this here, so the native side is freed no earlier than collection.
	 */
	protected native void nativeRelease();

	/**
	 * <pre>
	 * Set current orientation to preset.
	 *
	 * @param preset index of preset.
	 * @return commit result to indicate result of calling this method.
	 * </pre>
	 */
	public native int setPreset(int preset);

	/**
	 * <pre>
	 * Stop moving camera to the specified point.
	 *
	 * @return commit result to indicate result of calling this method.
	 * </pre>
	 */
	public native int stop();
}
