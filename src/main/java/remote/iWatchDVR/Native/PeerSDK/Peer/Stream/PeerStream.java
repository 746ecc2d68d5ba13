/*
 * Controls a native media stream: playback and speed, download rate limits, channel selection and
 * backup to a destination path. Media leaves through the MediaDispatcher passed to setDispatcher
 * and through the listener hooks. Those hooks override base-class methods and are implemented
 * natively. Two plain Java fields track connection progress alongside the native state.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Stream;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class PeerStream extends NativeBaseObject {

	public PeerStream() {
		nativeInit();
	}

	public void release() {
		nativeRelease();
	}

	@Override
	protected native void addAudioArrivedEventListener(
			AudioArrivedEventListener listener);

	public native boolean dispose();

	public native boolean getCanSeek();

	@Override
	protected native void addCompletedListener(CompletedListener listener);

	@Override
	protected native void addVideoArrivedEventListener(
			VideoArrivedEventListener listener);

	@Override
	protected native void addBackupProgressChangedListener(
			BackupProgressChangedListener listener);

	@Override
	protected native void addErrorOccurredListener(
			ErrorOccurredListener errorOccurredListener);

	/**
	 * The position is given as an absolute DateTime rather than an offset.
	 */
	public native boolean seek(DateTime time);

	public native boolean step();

	public native boolean start();

	public native boolean pause();

	public native boolean play();

	public native long calculateRequiredSpace();

	public native void doBackup(String backupDestpath, String backupStartTime,
			String backupEndTime);

	public native double getSpeed();

	public native boolean setSpeed(double speed);

	public native long getDownloadRate();

	public native long getDownloadLimit();

	public native boolean setDownloadLimit(long value);

	public native int getActive();

	public native int getAvailable();

	public native boolean setActive(int value);

	public native boolean setChannelMask(int count, int value);

	public native void setDispatcher(MediaDispatcher value);

	protected native void nativeInit();

	@Override
	protected native void nativeRelease();

	/**
	 * Starts false, with connectStatus at None; no code in this class changes either field.
	 */
	public boolean firstFrameGot = false;
	/**
	 * Holds one of the StreamConntectStatus values 0 to 3.
	 */
	public int connectStatus = StreamConntectStatus.None;

	/**
	 * A non-static inner class holding only compile-time constants, so its values can be used as
	 * switch labels without an instance.
	 */
	public class StreamConntectStatus {
		public static final int None = 0;
		public static final int Prepare = 1;
		public static final int Streaming = 2;
		public static final int Error = 3;
	}

}
