package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Type;

/**
 * <pre>
 * Video Type definition
 * </pre>
 */
public class VideoType {

	public final static int VideoType_None = 0x00;

	/** H264 I Frame */
	public final static int VideoType_H264_IFrame = 0x01;

	/** H264 P Frame */
	public final static int VideoType_H264_PFrame = 0x02;
}
