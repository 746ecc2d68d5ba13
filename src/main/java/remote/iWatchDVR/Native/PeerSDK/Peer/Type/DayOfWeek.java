/*
 * Day codes run from Sunday 0 to Saturday 6, with Holiday as an eighth code, 7, outside the normal
 * week.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Type;

public class DayOfWeek {
	public static final int DayOfWeek_Sunday = 0;
	public static final int DayOfWeek_Monday = 1;
	public static final int DayOfWeek_Tuesday = 2;
	public static final int DayOfWeek_Wednesday = 3;
	public static final int DayOfWeek_Thursday = 4;
	public static final int DayOfWeek_Friday = 5;
	public static final int DayOfWeek_Saturday = 6;
	public static final int DayOfWeek_Holiday = 7;
}
