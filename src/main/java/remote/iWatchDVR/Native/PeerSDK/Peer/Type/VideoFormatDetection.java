/*
 * Modes for choosing the input video standard: Auto 0, fixed NTSC 1, fixed PAL 2, and DIP 3.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Type;

public class VideoFormatDetection {
	public static final int VideoFormatDetection_Auto = 0;
	public static final int VideoFormatDetection_FixedNTSC = 1;
	public static final int VideoFormatDetection_FixedPAL = 2;
	public static final int VideoFormatDetection_DIP = 3;
}
