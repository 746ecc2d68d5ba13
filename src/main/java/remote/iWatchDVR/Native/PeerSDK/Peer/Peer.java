/*
 * Java side of a native peer connection: nearly every method is native, covering connect, stream
 * creation, channel, log, disk, record and relay lists, push-notification registration, ADPCM
 * encoding and two-way transfer. The constructor runs nativeInit and release runs nativeRelease,
 * so release must be called explicitly. Of the listener hooks inherited from NativeBaseObject,
 * only the error, video-loss and video-motion ones are overridden as native here, so the other
 * setters only store the listener. The host, port, user and password fields and connectStatus are
 * plain public state that no Java code here reads or writes.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.HDDList.PeerHDD;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay;
import remote.iWatchDVR.Native.PeerSDK.Peer.LogList.PeerLog;
import remote.iWatchDVR.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import remote.iWatchDVR.Native.PeerSDK.Peer.Recorder.PeerRecorder;
import remote.iWatchDVR.Native.PeerSDK.Peer.Scheduler.PeerScheduler;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class Peer extends NativeBaseObject
{
	public static final String TAG = "__Peer__";

	public	String	save_peer_host;
	public	int		save_peer_port;
	public	String	save_peer_user;
	public	String	save_peer_pass;

	public native int getOutputVideoFormat();

	/**
	 * ConnectStatus codes run from 10 to 13, so the int default of 0 matches none of them; this
	 * initializer sets None (10).
	 */
	public	int		connectStatus = ConnectStatus.None;

	/**
	 * Non-static inner class used only as a holder of int constants.
	 */
	public class ConnectStatus
	{
		public static final int None = 10;
		public static final int Connecting = 11;
		public static final int Connected = 12;
		public static final int Disconnected = 13;
	}

	/**
	 * Static, so it can be called without a Peer instance.
	 */
	public static native void startup();

	public static native void cleanup();
	
	protected native void nativeInit();
	@Override
	protected native void nativeRelease();

	/**
	 * Overriding these three hooks as native means setErrorOccurredListener,
	 * setVideoLossChangedListener and setVideoMotionChangedListener reach native code.
	 */
	@Override
	protected native void addErrorOccurredListener(ErrorOccurredListener listener);
	@Override
	protected native void addVideoLossChangedListener(VideoLossChangedListener listener);
	@Override
	protected native void addVideoMotionChangedListener(VideoMotionChangedListener listener);

	/**
	 * Overloads: one takes a single timestamp, the other a from and to range; both also take a
	 * PeerStream and return a boolean result.
	 */
	public native boolean createRecordedStream(DateTime TimeStamp, PeerStream stream);
	public native boolean createLiveStream(PeerStream stream);
	public native boolean createRecordedStream(DateTime fromTimeStamp, DateTime toTimeStamp, PeerStream stream);
	public native PeerChannel[] getChannels();
	public native PeerLog[] getLogList();
	public native void createRecordList(PeerRecordList recordList);
	public native PeerHDD[] getHDDList();
	public native PeerScheduler getScheduler();
	public native PeerRecorder getRecorder();
	public native PeerRelay[] getRelays();

	/**
	 * Encoder setup takes channels, bits per sample and sample rate. Process then writes outlen
	 * bytes into outbuffer.
	 */
	public native void ADPCMEncoderInit(int channels, int bits, int sampleRate);
	public native void ADPCMEncoderProcess(byte[] inbuffer, int inlen, byte[] outbuffer, int outlen);

	/**
	 * twowayInit takes host, port and credentials separately from connect; twowaySendbuffer takes
	 * a byte array with a length.
	 */
	public native boolean twowayBegin();
	public native void twowayEnd();
	public native void twowayInit(String ip, int port, String user, String password); 
	public native boolean twowayIsstop();
	public native boolean twowaySendbuffer(byte[] buff, int len);

	/**
	 * Native setup runs in the constructor, so each new Peer calls nativeInit once.
	 */
	public Peer()
	{
		nativeInit();
	}

	/**
	 * Nothing here ties release to garbage collection, so the caller must invoke it.
	 */
	public void release()
	{
		nativeRelease();
	}

	public native String getDeviceUUID();
	public native boolean isSupportedPushNotification();
	public native boolean registerPushNotification(String pushNotificationID);
	public native boolean unregisterPushNotification(String pushNotificationID);
	public native boolean isPushNotificationRegistered(String pushNotificationID);
	public native String getVersion();
	public native boolean isSupportedDeviceUUID();
	public native String Type();
	/**
	 * Connect takes host, port, credentials, a UUID and a TLS flag in one call and returns a
	 * boolean result.
	 */
	public native boolean connect(String Host,int Port,String User,String Password,String UUID, boolean UseTLS);
	public native void ack();
	public native boolean hasPermission(int permissionIndex);
	public native int getVideoFormatDetectMethod();
	public native boolean isAvailableVideoFormatDetection(int videoFormat);
	public native void setVideoFormatDetectMethod(int Value);

}
