/*
 * Holds two fixed limits, display divisions and channel count, as shared constants.
 */
package remote.iWatchDVR;

public class DVR
{
	public static final int MAX_DISPLAY_DIVIDE = 16;
	public static final int MAX_CHANNEL = 32;
}
