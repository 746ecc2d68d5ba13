/*
 * Stand-in for the native side of remote.iWatchDVR.Native.LibMedia.MediaDispatcher in the DVR
 * maker's SDK (libpeersdk-jni's media part): it takes the decoded frames and audio of a stream,
 * keeps each channel's latest frame and its time, hands frames to its GLPanel's renderer (then
 * asks the panel to render, when the panel has visuals) and PCM to its AudioRender.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.AudioRender;
import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

@Implements(value = MediaDispatcher.class, isInAndroidSdk = false)
public class ShadowMediaDispatcher {

	@RealObject
	MediaDispatcher mReal;

	private final DvrDevice mDevice = DvrDevice.get();
	private volatile boolean mInited, mReleased;
	private volatile GLPanel mView;
	private volatile AudioRender mAudio;
	private volatile int mChannelCount, mCpuCount;
	private final Map<Integer, DvrDevice.Frame> mLatest = new ConcurrentHashMap<Integer, DvrDevice.Frame>();
	private volatile MediaDispatcher.VideoDecodeEventListener mVideoDecodeListener;
	private volatile MediaDispatcher.AudioDecodeEventListener mAudioDecodeListener;
	private volatile long mAudioBytes;
	private volatile int mRenders;

	/** Callers pass (channels, CPU count, video buffers, panel, audio buffer, audio render). */
	@Implementation
	protected void nativeInit(int channelCount, int videoQueueCapacity, byte[][][] videoBuffers, GLPanel videoView,
			byte[] audioBuffer, AudioRender audioRender) {
		mInited = true;
		mChannelCount = channelCount;
		mCpuCount = videoQueueCapacity;
		mView = videoView;
		mAudio = audioRender;
		mDevice.mDispatchers.add(this);
	}

	@Implementation
	protected void nativeRelease() {
		mReleased = true;
		mDevice.mDispatchers.remove(this);
	}

	public boolean isAlive() {
		return mInited && !mReleased && mDevice.isAlive();
	}

	@Implementation
	protected void setGLView(GLPanel videoView) {
		mView = videoView;
	}

	@Implementation
	protected void setAudioRender(AudioRender audioRender) {
		mAudio = audioRender;
	}

	@Implementation
	protected void addVideoDecodeEventListener(MediaDispatcher.VideoDecodeEventListener listener) {
		mVideoDecodeListener = listener;
	}

	@Implementation
	protected void addAudioDecodeEventListener(MediaDispatcher.AudioDecodeEventListener listener) {
		mAudioDecodeListener = listener;
	}

	/** The DVR time of the channel's latest frame, or null before any. */
	@Implementation
	protected DateTime getVideoTimeStamp(int ch) {
		DvrDevice.Frame f = mLatest.get(ch);
		return f == null ? null : ShadowDateTime.of(f.time);
	}

	void putFrame(DvrDevice.Frame f) {
		if (!isAlive())
			return;
		mLatest.put(f.channel, f);
		GLPanel view = mView;
		if (view != null) {
			ShadowNativeGLRender r = Shadow.extract(view.getRender());
			r.putFrame(f);
		}
		MediaDispatcher.VideoDecodeEventListener l = mVideoDecodeListener;
		if (l != null)
			l.onVideoDecode(mReal);
	}

	/** Asks the panel to render, when it has visuals (GLPanel.doRender needs them). */
	void render() {
		GLPanel view = mView;
		if (!isAlive() || view == null || view.getVisuals() == null)
			return;
		try {
			view.doRender();
			mRenders++;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void writeAudio(byte[] pcm) {
		AudioRender audio = mAudio;
		if (!isAlive() || audio == null)
			return;
		try {
			audio.write(pcm, pcm.length);
			mAudioBytes += pcm.length;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		MediaDispatcher.AudioDecodeEventListener l = mAudioDecodeListener;
		if (l != null)
			l.onAudioDecode(mReal);
	}

	// getters for tests

	public GLPanel getView() {
		return mView;
	}

	public AudioRender getAudioRender() {
		return mAudio;
	}

	public int getChannelCount() {
		return mChannelCount;
	}

	public int getCpuCount() {
		return mCpuCount;
	}

	/** The channel's latest frame, or null. */
	public DvrDevice.Frame getLatestFrame(int ch) {
		return mLatest.get(ch);
	}

	/** PCM bytes handed to the AudioRender so far. */
	public long getAudioBytesWritten() {
		return mAudioBytes;
	}

	/** doRender calls made on the panel. */
	public int getRenderRequests() {
		return mRenders;
	}
}
