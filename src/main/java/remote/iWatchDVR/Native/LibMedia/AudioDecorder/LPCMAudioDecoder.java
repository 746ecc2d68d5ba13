/*
 * Linear PCM audio decoder: the constructor calls nativeInit, and the public decode passes every
 * argument unchanged to the native Decode.
 */
package remote.iWatchDVR.Native.LibMedia.AudioDecorder;

import java.nio.ByteBuffer;

public class LPCMAudioDecoder extends AudioDecoder
{
	public static final String TAG = "__LPCMAudioDecoder__";
	/**
	 * Native decode entry point, reached here only through decode.
	 */
	protected native boolean Decode(ByteBuffer in, ByteBuffer out, int length, Integer channel, Integer sampleRate);
	protected native long nativeInit();
	@Override
	protected native void nativeRelease();
	
	public LPCMAudioDecoder()
	{
		// The long returned by nativeInit is not kept in Java code.
		nativeInit();
	}

	@Override
	public boolean decode(ByteBuffer in, ByteBuffer out, int length, Integer channel, Integer sampleRate)
	{
		return Decode(in, out, length, channel, sampleRate);
	}
}
