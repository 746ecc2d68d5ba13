/*
 * Numbers video standards from None (0) to 1080p60 (14). NTSC and PAL come first, followed by the
 * 720p, 1080i and 1080p groups. Within each group the codes are ordered by rising rate.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Type;

public class VideoFormat {
	public static final int VideoFormat_None = 0;
	public static final int VideoFormat_NTSC = 1;
	public static final int VideoFormat_PAL = 2;
	public static final int VideoFormat_720p24 = 3;
	public static final int VideoFormat_720p25 = 4;
	public static final int VideoFormat_720p30 = 5;
	public static final int VideoFormat_720p50 = 6;
	public static final int VideoFormat_720p60 = 7;
	public static final int VideoFormat_1080i50 = 8;
	public static final int VideoFormat_1080i60 = 9;
	public static final int VideoFormat_1080p24 = 10;
	public static final int VideoFormat_1080p25 = 11;
	public static final int VideoFormat_1080p30 = 12;
	public static final int VideoFormat_1080p50 = 13;
	public static final int VideoFormat_1080p60 = 14;
}
