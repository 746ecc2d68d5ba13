/*
 * Exposes one arrived video frame; buffer bytes and length, channel, frame width and height, PTS,
 * time and type code all come from native getters, with no Java-side fields.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class VideoArrivedEventArgs extends NativeObject {

	public native byte[] getBuffer();

	public native int getBufferLength();

	public native int getChannel();

	public native int getHeight();

	public native long getPTS();

	public native DateTime getTime();

	public native int getType();

	public native int getWidth();

	protected native void nativeRelease();
}
