/*
 * Permission codes; only Relay is defined, with value 0.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Type;

public class PeerPermission {
	public static final int Relay = 0x0;
}
