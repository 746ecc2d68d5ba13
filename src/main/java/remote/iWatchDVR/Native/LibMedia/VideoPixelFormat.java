/*
 * Integer codes for video pixel layouts: none, 32-bit RGB, or I420 planar YUV.
 */
package remote.iWatchDVR.Native.LibMedia;

public class VideoPixelFormat
{
	public static final int VideoPixelFormat_None = 0;
	public static final int VideoPixelFormat_RGB32 = 1;
	public static final int VideoPixelFormat_I420 = 2;
}
