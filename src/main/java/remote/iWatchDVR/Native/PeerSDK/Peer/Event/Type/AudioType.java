package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Type;

/****************************************************************************
 * 
 * Audio Type definition
 *
 ****************************************************************************/

public class AudioType {

	/** Null Audio */
	public final static int AudioType_None = 0x00;

	/** IMA ADPCM 16Bits, 8000Hz */
	public final static int AudioType_IMA_ADPCM_16Bits_8000Hz = 0x01;

	/** LPCM 16Bits, 8000Hz */
	public final static int AudioType_LPCM_16Bits_8000Hz = 0x02;

	/** Linear 8Bits, 8000Hz */
	public final static int AudioType_LPCM_8Bits_8000Hz = 0x03;
}
