/*
 * Allocates the Java-side video and audio arrays and hands them, with the GL panel and audio
 * renderer, to native code in one nativeInit call. Video decode and audio decode listeners are
 * stored in fields and also registered natively through the add methods. The audio renderer and GL
 * view can be swapped later by native setters, and release must be called explicitly to run
 * nativeRelease.
 */
package remote.iWatchDVR.Native.LibMedia;

import remote.iWatchDVR.AudioRender;
import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.Native.NativeObject;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class MediaDispatcher extends NativeObject
{
	public static final String TAG = "__MediaDispatcher__";
	public interface VideoDecodeEventListener
	{
		void onVideoDecode(MediaDispatcher sender);
	}
	public interface AudioDecodeEventListener
	{
		void onAudioDecode(MediaDispatcher sender);
	}

	/**
	 * One slot per channel, each holding three byte arrays whose lengths are not set in Java.
	 */
	byte[][][] mVideoBuffer;
	byte[] mAudioBuffer;

	protected VideoDecodeEventListener mVideoDecodeEventListener;
	protected AudioDecodeEventListener mAudioDecodeEventListener;

	protected native void addVideoDecodeEventListener(VideoDecodeEventListener listener);
	protected native void addAudioDecodeEventListener(AudioDecodeEventListener listener);

	protected native void nativeInit(int channelCount, int videoQueueCapacity, byte[][][] videoBuffers, GLPanel videoView, byte[] audioBuffer, AudioRender audioRender);
	@Override
	protected native void nativeRelease();

	public MediaDispatcher(int channelCount, int videoQueueCapacity, GLPanel glView, AudioRender audioRender)
	{
		// For channelCount 4 this gives 4 slots of 3 null inner arrays each; only the outer two
		// dimensions are sized here.
		mVideoBuffer = new byte[channelCount][3][];

		mAudioBuffer = new byte[8192];

		// Both arrays are kept in fields before this call, so Java keeps references to the same
		// arrays that native code receives.
		nativeInit(channelCount, videoQueueCapacity, mVideoBuffer, glView, mAudioBuffer, audioRender);
	}
	public void release()
	{
		nativeRelease();
	}

	public native DateTime getVideoTimeStamp(int ch);

	/**
	 * The field keeps a Java reference to the listener alongside the native registration; a new
	 * call overwrites the field.
	 */
	public void setVideoDecodeEventListener(VideoDecodeEventListener listener) {
		mVideoDecodeEventListener = listener;
		addVideoDecodeEventListener(listener);
	}
	public void setAudioDecodeEventListener(AudioDecodeEventListener listener) {
		mAudioDecodeEventListener = listener;
		addAudioDecodeEventListener(listener);
	}

	public native void setAudioRender(AudioRender audioRender);
	public native void setGLView(GLPanel videoView);
}
