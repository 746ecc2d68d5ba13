/*
 * Sets up 16-bit mono microphone capture at 8000 Hz through an AudioRecord, and logs which common
 * sample rates the device accepts; start releases any earlier recorder before replacing it.
 */
package remote.iWatchDVR;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

public class ADPCMAudioEncoder {

	public static final String TAG = "__ADPCMAudioEncoder__";

	final int bsize = 1280;
	byte[] mBuffer = new byte[bsize];
	AudioRecord mRecorder;
	Thread mThread;
	boolean mRun = false;

	public ADPCMAudioEncoder() {

	}
	protected void start() {
		mThread = null;
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		// The buffer is 1280 bytes, i.e. 640 16-bit samples, or 80 ms of audio at 8000 Hz.
		mRecorder = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBuffer.length);
		
	}
	
	protected void stop() {
		mRun = false;
	}
	
	public void CheckValidSampleRates() {
	    for (int rate : new int[] {8000, 11025, 16000, 22050, 44100}) {  // add the rates you wish to check against
	        int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        // getMinBufferSize returns a negative error code for unsupported settings, so only
	        // positive sizes count as valid.
	        if (bufferSize > 0){
	        	Log.i(TAG, "valid sampleRate=" + rate + ", bufferSize=" + bufferSize );
	        }
	    }
	}

}
