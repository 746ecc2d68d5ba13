package remote.iWatchDVR.Native.PeerSDK.Peer.IO;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

/****************************************************************************
 * 
 * Peer Relay Object
 *
 ****************************************************************************/
public class PeerRelay extends NativeBaseObject {

	/** Log Object Tag String */
	public static final String TAG = "__PeerRelay__";

	/**
	 * Reads the peer's native address, so peer must not be null; the long overload skips that
	 * lookup.
	 */
	public PeerRelay(Peer peer, int index) {
		nativeInit(peer.getNativeAddress(), index);
	}

	public PeerRelay(long peer, int index) {
		nativeInit(peer, index);
	}

	/**
	 * Native release follows the superclass finalizer and runs only on collection, not when the
	 * relay is last used.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		nativeRelease();
	}

	/**
	 * Both public constructors end here with an address and a relay index.
	 */
	private native void nativeInit(long peer, int index);

	/**
	 * <pre>
	 * Activates the relay for one switch action.
	 * 
	 * @param switchTime
	 *            The time in seconds, to activate the relay.
	 * 
	 * @return True if the activate successful, False otherwise
	 * </pre>
	 */
	public native boolean activate(int switchTime);

	/**
	 * <pre>
	 * Flip the relay to Active when current Deactive and vice versa
	 * 
	 * @param pole
	 *            The RelayPole code to set the relay to.
	 * 
	 * @return True if the do switch successful, False otherwise
	 * </pre>
	 */
	public native boolean doSwitch(int pole);

	/**
	 * <pre>
	 * Gets the relay pole.
	 *
	 * @return the pole
	 * </pre>
	 */
	public native int getPole();

	protected native void nativeRelease();

}
