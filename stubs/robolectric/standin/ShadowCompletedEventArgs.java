/*
 * Stand-in for the native getter of remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.
 * CompletedEventArgs in the DVR maker's SDK (libpeersdk-jni): whether the finished operation was
 * terminated, as given to the constructor.
 */
package standin;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;

@Implements(value = CompletedEventArgs.class, isInAndroidSdk = false)
public class ShadowCompletedEventArgs {

	@RealObject
	CompletedEventArgs mReal;

	@Implementation
	protected boolean isTerminated() {
		try {
			Field f = CompletedEventArgs.class.getDeclaredField("mTerminated");
			f.setAccessible(true);
			return f.getBoolean(mReal);
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	@Implementation
	protected void nativeRelease() {
	}
}
