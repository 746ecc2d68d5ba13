package remote.iWatchDVR.Native.PeerSDK.Peer.LogList;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

/**
 * Log entry whose fields all come from native getters; the three constructors cover empty, copy
 * and raw native address.
 */
public class PeerLog extends NativeBaseObject {

	/** Log Object Tag String */
	public static final String TAG = "__PeerLog__";

	public PeerLog() {
		nativeInit();
	}

	/**
	 * Copies natively from log through the PeerLog overload of nativeInit.
	 */
	public PeerLog(PeerLog log) {
		nativeInit(log);
	}

	/**
	 * Private, so only this class can wrap a raw native log address.
	 */
	private PeerLog(long log) {
		nativeInit(log);
	}

	private native void nativeInit(long log);

	/**
	 * <pre>
	 * Gets the Number of Channel.
	 * </pre>
	 */
	public native int getChannel();

	/**
	 * <pre>
	 * Gets the DateTime of Log.
	 * </pre>
	 */
	public native DateTime getTime();

	/**
	 * <pre>
	 * Gets the type of Log.
	 * </pre>
	 */
	public native int getType();

	/**
	 * <pre>
	 * Gets the log contain channel or not.
	 * </pre>
	 */
	public native boolean hasChannel();

	/**
	 * <pre>
	 * Gets a value that indicates if the log is playable.
	 * 
	 * @return True if the log is playable, False otherwise   
	 * </pre>
	 */
	public native boolean isPlayable();

	protected native void nativeInit();

	protected native void nativeInit(PeerLog log);

	protected native void nativeRelease();
}
