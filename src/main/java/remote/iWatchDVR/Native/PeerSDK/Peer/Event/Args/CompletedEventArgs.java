/*
 * Completion event: the constructor keeps the terminated flag in mTerminated, while isTerminated
 * gets its answer from native code.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class CompletedEventArgs extends NativeObject {

	protected boolean mTerminated = false;

	public CompletedEventArgs(boolean terminated) {
		mTerminated = terminated;
	}

	public native boolean isTerminated();

	protected native void nativeRelease();
}
