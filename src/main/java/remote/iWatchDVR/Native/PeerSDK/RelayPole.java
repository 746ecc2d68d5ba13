/*
 * Integer codes for a relay pole mode: legacy, automatic, normally open or normally closed.
 */
package remote.iWatchDVR.Native.PeerSDK;

public class RelayPole
{
	public static final int Legacy = 0;
	public static final int Auto = 1;
	public static final int NO = 2;			// Normal Open
	public static final int NC = 3;			// Normal Close
}
