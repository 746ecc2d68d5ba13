/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Type.TimeRange in the DVR
 * maker's SDK (libpeersdk-jni): one recorded range, begin and end.
 */
package standin;

import java.util.Date;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.PeerSDK.Type.TimeRange;

@Implements(value = TimeRange.class, isInAndroidSdk = false)
public class ShadowTimeRange {

	private volatile long mBegin, mEnd;

	static TimeRange of(long begin, long end) {
		TimeRange r = new TimeRange();
		ShadowTimeRange s = Shadow.extract(r);
		s.mBegin = begin;
		s.mEnd = end;
		return r;
	}

	@Implementation
	protected void nativeInit() {
	}

	@Implementation
	protected void nativeInit(TimeRange timeRange) {
		if (timeRange != null) {
			ShadowTimeRange s = Shadow.extract(timeRange);
			mBegin = s.mBegin;
			mEnd = s.mEnd;
		}
	}

	@Implementation
	protected void nativeRelease() {
	}

	@Implementation
	protected Date getBegin() {
		return new Date(mBegin);
	}

	@Implementation
	protected Date getEnd() {
		return new Date(mEnd);
	}
}
