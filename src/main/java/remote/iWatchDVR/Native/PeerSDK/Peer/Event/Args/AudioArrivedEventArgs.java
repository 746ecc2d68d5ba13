/*
 * Exposes one arrived audio frame; buffer, length, channel, PTS, time and type are all read
 * through native getters, with no Java-side state.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class AudioArrivedEventArgs extends NativeObject {

	public native byte[] getBuffer();

	public native int getBufferLength();

	public native int getChannel();

	public native long getPTS();

	public native DateTime getTime();

	public native int getType();

	protected native void nativeRelease();
}
