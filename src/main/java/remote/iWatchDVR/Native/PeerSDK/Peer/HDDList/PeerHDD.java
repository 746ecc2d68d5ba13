package remote.iWatchDVR.Native.PeerSDK.Peer.HDDList;

import remote.iWatchDVR.Native.NativeBaseObject;

/***************************************************************************
 * 
 * HDD Capacity Object using Bytes as unit.
 * 
 ****************************************************************************/
public class PeerHDD extends NativeBaseObject {

	/** Log Object Tag String */
	public static final String TAG = "__PeerHDD__";

	public PeerHDD() {
		nativeInit();
	}

	/**
	 * Copy constructor; the copy is made in native code from the given object.
	 */
	public PeerHDD(PeerHDD hdd) {
		nativeInit(hdd);
	}

	private PeerHDD(long hdd) {
		nativeInit(hdd);
	}

	/**
	 * Overload taking a raw native address, used by the private constructor.
	 */
	private native void nativeInit(long hdd);

	/**
	 * <pre>
	 * Gets available bytes on this HDD.
	 * </pre>
	 */
	public native long getAvailable();

	/**
	 * <pre>
	 * Gets the N Bytes represented by this object.
	 * </pre>
	 */
	public native long getCapacity();

	protected native void nativeInit();

	protected native void nativeInit(PeerHDD hdd);

	protected native void nativeRelease();

}
