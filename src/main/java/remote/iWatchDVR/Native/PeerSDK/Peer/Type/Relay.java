/*
 * Exposes a native count query, with no Java-side fields or constructor.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Type;

public class Relay {
	public native int getCount();

}
