/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Type.DateTime in the DVR
 * maker's SDK (libpeersdk-jni): a point in time (epoch ms), its fields in the phone's default time
 * zone, months 1-based, weekday 0 = Sunday.
 */
package standin;

import java.util.Calendar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

/**
 * Keeps each DateTime as a single epoch-millisecond value in this shadow, set by the nativeInit
 * overloads or by of(); each field getter reads it through a fresh Calendar in the default time
 * zone, so its results follow the zone at the time of the call.
 */
@Implements(value = DateTime.class, isInAndroidSdk = false)
public class ShadowDateTime {

	@RealObject
	DateTime mReal;

	private volatile long mMillis = System.currentTimeMillis();

	/** A DateTime at the given epoch ms. */
	public static DateTime of(long millis) {
		DateTime d = new DateTime();
		ShadowDateTime s = Shadow.extract(d);
		s.mMillis = millis;
		return d;
	}

	/** Epoch ms of a DateTime. */
	public static long millisOf(DateTime d) {
		ShadowDateTime s = Shadow.extract(d);
		return s.mMillis;
	}

	public long getMillis() {
		return mMillis;
	}

	private Calendar calendar() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mMillis);
		return c;
	}

	@Implementation
	protected void nativeInit() {
		mMillis = System.currentTimeMillis();
	}

	@Implementation
	protected void nativeInit(int year, int month, int day, int hour, int minute, int second, Peer peer) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		mMillis = c.getTimeInMillis();
	}

	@Implementation
	protected void nativeInit(int year, int month, int day, Peer peer) {
		nativeInit(year, month, day, 0, 0, 0, peer);
	}

	@Implementation
	protected void nativeInit(DateTime datetime) {
		mMillis = datetime == null ? System.currentTimeMillis() : millisOf(datetime);
	}

	@Implementation
	protected void nativeInit(DateTime src, int seconds) {
		mMillis = (src == null ? System.currentTimeMillis() : millisOf(src)) + seconds * 1000L;
	}

	@Implementation
	protected void nativeRelease() {
	}

	@Implementation
	protected int getYear() {
		return calendar().get(Calendar.YEAR);
	}

	@Implementation
	protected int getMonth() {
		return calendar().get(Calendar.MONTH) + 1;
	}

	@Implementation
	protected int getDay() {
		return calendar().get(Calendar.DAY_OF_MONTH);
	}

	@Implementation
	protected int getHour() {
		return calendar().get(Calendar.HOUR_OF_DAY);
	}

	@Implementation
	protected int getMinute() {
		return calendar().get(Calendar.MINUTE);
	}

	@Implementation
	protected int getSecond() {
		return calendar().get(Calendar.SECOND);
	}

	/** 0 = Sunday .. 6 = Saturday (DayOfWeek codes). */
	@Implementation
	protected int getWeekday() {
		return calendar().get(Calendar.DAY_OF_WEEK) - 1;
	}

	/** Epoch milliseconds. */
	@Implementation
	protected long getTime() {
		return mMillis;
	}
}
