/*
 * Integer codes for a push-notification device platform: unknown, iOS or Android.
 */
package remote.iWatchDVR.Native.PeerSDK;

public class PushNotificationDevice
{
	public static final int Unknown = 0;
	public static final int iOS = 1;
	public static final int Android = 2;
}
