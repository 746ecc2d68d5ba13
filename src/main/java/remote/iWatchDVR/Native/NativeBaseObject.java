/*
 * Base class that stores event listeners for native-backed objects: each setter writes the
 * listener into its field, then calls the matching add hook. Every add hook and nativeRelease is
 * empty here, so on this class a setter only records the listener. Subclasses forward a listener
 * to native code by overriding the chosen hook, as Peer does with native methods. Five of the
 * seven listener interfaces pass the sender with an event-args object; the audio and video arrival
 * ones pass only the sender.
 */
package remote.iWatchDVR.Native;

import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ProgressChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;

public class NativeBaseObject extends NativeObject
{
	public interface ErrorOccurredListener
	{
		void onErrorOccurred(NativeBaseObject sender, ErrorOccurredEventArgs eventArgs);
	}
	public interface VideoMotionChangedListener
	{
		void onVideoMotionChanged(NativeBaseObject sender, VideoMotionChangedEventArgs eventArgs);
	}
	public interface VideoLossChangedListener
	{
		void onVideoLossChanged(NativeBaseObject sender, VideoLossChangedEventArgs eventArgs);
	}
	public interface CompletedListener
	{
		void onCompleted(NativeBaseObject sender, CompletedEventArgs eventArgs);
	}
	public interface BackupProgressChangedListener
	{
		void onProgressChanged(NativeBaseObject sender, ProgressChangedEventArgs eventArgs);
	}
	public interface AudioArrivedEventListener
	{
		void onAudioArrived(NativeBaseObject sender);
	}
	public interface VideoArrivedEventListener
	{
		void onVideoArrived(NativeBaseObject sender);
	}

	/**
	 * Each field holds the last listener given to its setter, or null if none was set.
	 */
	protected VideoArrivedEventListener mVideoArrivedEventListener;
	protected AudioArrivedEventListener mAudioArrivedEventListener;
	protected BackupProgressChangedListener mBackupProgressChangedListener;
	protected CompletedListener mCompletedListener;
	protected VideoLossChangedListener mVideoLossChangedListener;
	protected VideoMotionChangedListener mVideoMotionChangedListener;
	protected ErrorOccurredListener mErrorOccurredListener;

	/**
	 * Empty hooks: a subclass overrides one to forward the listener to native code; without an
	 * override the listener is only stored.
	 */
	protected void addVideoArrivedEventListener(VideoArrivedEventListener listener) {}
	protected void addAudioArrivedEventListener(AudioArrivedEventListener listener) {}
	protected void addBackupProgressChangedListener(BackupProgressChangedListener listener) {}
	protected void addCompletedListener(CompletedListener listener) {}
	protected void addVideoLossChangedListener(VideoLossChangedListener listener) {}
	protected void addVideoMotionChangedListener(VideoMotionChangedListener listener) {}
	protected void addErrorOccurredListener(ErrorOccurredListener listener) {}

	/**
	 * Protected, so instances come only from subclasses or code in this package.
	 */
	protected NativeBaseObject() {}
	/**
	 * Empty, so this class holds nothing native to free; subclasses with native state override it.
	 */
	@Override
	protected void nativeRelease() {}

	/**
	 * The field is written before the hook runs, so the stored listener is already current when
	 * the hook is called; passing null stores null and passes null on.
	 */
	public void setVideoArrivedEventListener(VideoArrivedEventListener listener) {
		mVideoArrivedEventListener = listener;
		addVideoArrivedEventListener(listener);
	}
	public void setAudioArrivedEventListener(AudioArrivedEventListener listener) {
		mAudioArrivedEventListener = listener;
		addAudioArrivedEventListener(listener);
	}
	public void setBackupProgressChangedListener(BackupProgressChangedListener listener) {
		mBackupProgressChangedListener = listener;
		addBackupProgressChangedListener(listener);
	}
	public void setCompletedListener(CompletedListener listener) {
		mCompletedListener = listener;
		addCompletedListener(listener);
	}
	public void setVideoLossChangedListener(VideoLossChangedListener listener) {
		mVideoLossChangedListener = listener;
		addVideoLossChangedListener(listener);
	}
	public void setVideoMotionChangedListener(VideoMotionChangedListener listener) {
		mVideoMotionChangedListener = listener;
		addVideoMotionChangedListener(listener);
	}
	public void setErrorOccurredListener(ErrorOccurredListener listener) {
		mErrorOccurredListener = listener;
		addErrorOccurredListener(listener);
	}
}
