/*
 * Native video decoder: the constructor runs nativeInit, then Decode takes inlen bytes of inbuffer
 * and an output format code, writes pixels into video and fills size, while stride and rtImage are
 * both read and written.
 */
package remote.iWatchDVR.Native.LibMedia.VideoDecoder;

import android.graphics.Rect;

import remote.iWatchDVR.Type.Size;
import remote.iWatchDVR.Native.NativeObject;

public class FFMpegVideoDecoder extends NativeObject
{
	public static final String TAG = "__FFMpegVideoDecoder__";
	protected native long nativeInit();
	@Override
	protected native void nativeRelease();

	public FFMpegVideoDecoder()
	{
		nativeInit();
	}
	
	public native boolean Decode(byte[] inbuffer, int inlen, int outFmt, byte[] video/*out*/, int[] stride/*in/out*/, Size size/*out*/, Rect rtImage/*in/out*/);
}
