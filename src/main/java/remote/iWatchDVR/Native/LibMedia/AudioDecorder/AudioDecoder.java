/*
 * Abstract native-backed audio decoder; each subclass implements decode, taking length input bytes
 * from in and writing decoded audio to out.
 */
package remote.iWatchDVR.Native.LibMedia.AudioDecorder;

import java.nio.ByteBuffer;

import remote.iWatchDVR.Native.NativeObject;

public abstract class AudioDecoder extends NativeObject
{
	public abstract boolean decode(ByteBuffer in, ByteBuffer out, int length, Integer channel, Integer sampleRate);
}
