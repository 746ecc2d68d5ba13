/*
 * IMA ADPCM audio decoder: the constructor calls nativeInit, and the public decode passes every
 * argument unchanged to the native Decode.
 */
package remote.iWatchDVR.Native.LibMedia.AudioDecorder;

import java.nio.ByteBuffer;

public class IMA_ADPCMAudioDecoder extends AudioDecoder
{
	public static final String TAG = "__IMA_ADPCMAudioDecoder__";
	/**
	 * Native decode entry point, reached here only through decode.
	 */
	protected native boolean Decode(ByteBuffer in, ByteBuffer out, int lengthIn, Integer channel, Integer sampleRate);
	protected native long nativeInit();
	@Override
	protected native void nativeRelease();

	public IMA_ADPCMAudioDecoder()
	{
		// The long returned by nativeInit is not kept in Java code.
		nativeInit();
	}

	@Override
	public boolean decode(ByteBuffer in, ByteBuffer out, int lengthIn, Integer channel, Integer sampleRate)
	{
		return Decode(in, out, lengthIn, channel, sampleRate);
	}
}
