package remote.iWatchDVR.Native.PeerSDK.Peer.Channel.Type;

/**
 * Plain int codes for recording state: none 0, regular 1, event 2.
 */
public class Recording {
	/** Non Recording */
	public static int Recording_None = 0;
	/** Regular Recording */
	public static int Recording_Regular = 1;
	/** Event Recording */
	public static int Recording_Event = 2;
}
