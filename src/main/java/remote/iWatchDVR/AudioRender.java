package remote.iWatchDVR;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the 8 kHz, mono, 16-bit PCM that the MediaDispatcher hands to write().
 */
public class AudioRender {
	public static final String TAG = "__AudioRender__";
	public static final int SAMPLE_RATE = 8000;

	protected AudioTrack mTrack;

	public AudioRender() {
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 8192), AudioTrack.MODE_STREAM);
	}

	public synchronized void play() {
		if (mTrack != null)
			mTrack.play();
	}

	public synchronized void pause() {
		if (mTrack != null)
			mTrack.pause();
	}

	public synchronized void release() {
		if (mTrack != null) {
			mTrack.release();
			mTrack = null;
		}
	}

	/**
	 * PCM is played only while playing; paused or released, it is dropped.
	 */
	public synchronized void write(byte[] pcm, int length) {
		if (mTrack != null && mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			mTrack.write(pcm, 0, length);
	}
}
