/*
 * Integer codes for a disk's access state, from None (0) to Overwritable; Overwritable's 0x3
 * equals ReadOnly | Writable.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.LogList.Type;

public class HDDFlag {
	public static int HDDFlag_None = 0x0;
	public static int HDDFlag_ReadOnly = 0x1;
	public static int HDDFlag_Writable = 0x2;
	public static int HDDFlag_Overwritable = 0x3;
}
