/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Type.TimeSpan in the DVR
 * maker's SDK (libpeersdk-jni): a clock minute of a day (hours, minutes).
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.PeerSDK.Type.TimeSpan;

@Implements(value = TimeSpan.class, isInAndroidSdk = false)
public class ShadowTimeSpan {

	private volatile int mHours, mMinutes;

	static TimeSpan of(int hours, int minutes) {
		TimeSpan t = new TimeSpan();
		ShadowTimeSpan s = Shadow.extract(t);
		s.mHours = hours;
		s.mMinutes = minutes;
		return t;
	}

	@Implementation
	protected void nativeInit() {
	}

	@Implementation
	protected void nativeInit(TimeSpan timeSpan) {
		if (timeSpan != null) {
			ShadowTimeSpan s = Shadow.extract(timeSpan);
			mHours = s.mHours;
			mMinutes = s.mMinutes;
		}
	}

	@Implementation
	protected void nativeRelease() {
	}

	@Implementation
	protected int getHours() {
		return mHours;
	}

	@Implementation
	protected int getMinutes() {
		return mMinutes;
	}
}
