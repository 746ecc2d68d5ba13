/*
 * Stand-in for the IMA ADPCM encoder inside the DVR maker's native SDK (libpeersdk-jni:
 * Peer.ADPCMEncoderInit / ADPCMEncoderProcess), which the app uses to send two-way audio, with the
 * matching decoder that the DVR would run. A block is a 4-byte header (predictor as little-endian
 * 16-bit, step index, a zero byte) and then two 4-bit codes a byte, low nibble first; the encoder's
 * state carries on from block to block.
 */
package standin;

public final class ImaAdpcm {

	static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
			408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
			2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
			12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	/** Header bytes of a block. */
	public static final int HEADER = 4;

	private int mPredictor;
	private int mIndex;

	public ImaAdpcm() {
	}

	/** Back to the start state (predictor 0, step index 0). */
	public synchronized void reset() {
		mPredictor = 0;
		mIndex = 0;
	}

	public synchronized int getPredictor() {
		return mPredictor;
	}

	public synchronized int getStepIndex() {
		return mIndex;
	}

	/**
	 * Encodes inLength bytes of little-endian 16-bit mono PCM (as many samples as fit in
	 * outLength - 4 bytes of codes) into one block at out[0..]. Returns the bytes written.
	 */
	public synchronized int encodeBlock(byte[] in, int inLength, byte[] out, int outLength) {
		if (in == null || out == null)
			return 0;
		outLength = Math.min(outLength, out.length);
		if (outLength < HEADER)
			return 0;
		int samples = Math.min(Math.min(inLength, in.length) / 2, (outLength - HEADER) * 2);
		out[0] = (byte) (mPredictor & 0xFF);
		out[1] = (byte) ((mPredictor >> 8) & 0xFF);
		out[2] = (byte) mIndex;
		out[3] = 0;
		int bytes = (samples + 1) / 2;
		for (int i = 0; i < bytes; i++)
			out[HEADER + i] = 0;
		for (int i = 0; i < samples; i++) {
			int sample = (short) ((in[2 * i] & 0xFF) | (in[2 * i + 1] << 8));
			int code = encodeSample(sample);
			if ((i & 1) == 0)
				out[HEADER + i / 2] |= (byte) code;
			else
				out[HEADER + i / 2] |= (byte) (code << 4);
		}
		return HEADER + bytes;
	}

	private int encodeSample(int sample) {
		int step = STEP_TABLE[mIndex];
		int diff = sample - mPredictor;
		int code = 0;
		if (diff < 0) {
			code = 8;
			diff = -diff;
		}
		int vpdiff = step >> 3;
		if (diff >= step) {
			code |= 4;
			diff -= step;
			vpdiff += step;
		}
		step >>= 1;
		if (diff >= step) {
			code |= 2;
			diff -= step;
			vpdiff += step;
		}
		step >>= 1;
		if (diff >= step) {
			code |= 1;
			vpdiff += step;
		}
		mPredictor = clamp16((code & 8) != 0 ? mPredictor - vpdiff : mPredictor + vpdiff);
		mIndex = clampIndex(mIndex + INDEX_TABLE[code]);
		return code;
	}

	/**
	 * Decodes one block (header + codes) of blockLength bytes into 16-bit samples, two per code
	 * byte.
	 */
	public static short[] decodeBlock(byte[] block, int blockLength) {
		blockLength = Math.min(blockLength, block.length);
		if (blockLength < HEADER)
			return new short[0];
		int predictor = (short) ((block[0] & 0xFF) | (block[1] << 8));
		int index = clampIndex(block[2] & 0xFF);
		int samples = (blockLength - HEADER) * 2;
		short[] out = new short[samples];
		for (int i = 0; i < samples; i++) {
			int b = block[HEADER + i / 2] & 0xFF;
			int code = (i & 1) == 0 ? b & 0x0F : b >> 4;
			int step = STEP_TABLE[index];
			int vpdiff = step >> 3;
			if ((code & 4) != 0)
				vpdiff += step;
			if ((code & 2) != 0)
				vpdiff += step >> 1;
			if ((code & 1) != 0)
				vpdiff += step >> 2;
			predictor = clamp16((code & 8) != 0 ? predictor - vpdiff : predictor + vpdiff);
			index = clampIndex(index + INDEX_TABLE[code]);
			out[i] = (short) predictor;
		}
		return out;
	}

	/** decodeBlock as little-endian 16-bit PCM bytes. */
	public static byte[] decodeBlockToPcm(byte[] block, int blockLength) {
		short[] s = decodeBlock(block, blockLength);
		byte[] out = new byte[s.length * 2];
		for (int i = 0; i < s.length; i++) {
			out[2 * i] = (byte) (s[i] & 0xFF);
			out[2 * i + 1] = (byte) ((s[i] >> 8) & 0xFF);
		}
		return out;
	}

	private static int clamp16(int v) {
		return v > 32767 ? 32767 : (v < -32768 ? -32768 : v);
	}

	private static int clampIndex(int i) {
		return i < 0 ? 0 : (i > 88 ? 88 : i);
	}
}
