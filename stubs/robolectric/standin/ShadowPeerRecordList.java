/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Peer.RecordList.PeerRecordList
 * in the DVR maker's SDK (libpeersdk-jni): the DvrDevice's recording index as Peer.createRecordList
 * took it: the ranges, the recorded days of a month and the recorded minutes of a day.
 */
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import remote.iWatchDVR.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import remote.iWatchDVR.Native.PeerSDK.Type.TimeRange;
import remote.iWatchDVR.Native.PeerSDK.Type.TimeSpan;

@Implements(value = PeerRecordList.class, isInAndroidSdk = false)
public class ShadowPeerRecordList {

	private long[][] mRanges = new long[0][];
	private boolean mReleased;

	synchronized void fill(long[][] ranges) {
		mRanges = ranges == null ? new long[0][] : ranges;
	}

	/** The ranges {begin, end} (epoch ms, end inclusive) this list holds. */
	public synchronized long[][] getRanges() {
		return mRanges.clone();
	}

	@Implementation
	protected void nativeInit() {
	}

	@Implementation
	protected synchronized void nativeRelease() {
		mReleased = true;
	}

	@Implementation
	protected boolean dispose() {
		return true;
	}

	/** The recorded ranges, ascending. */
	@Implementation
	protected synchronized TimeRange[] getList() {
		if (mReleased)
			return new TimeRange[0];
		TimeRange[] out = new TimeRange[mRanges.length];
		for (int i = 0; i < out.length; i++)
			out[i] = ShadowTimeRange.of(mRanges[i][0], mRanges[i][1]);
		return out;
	}

	private boolean overlaps(long begin, long endExclusive) {
		for (long[] r : mRanges)
			if (r[0] < endExclusive && r[1] >= begin)
				return true;
		return false;
	}

	/** Day numbers of the month (month 1-based) that have recordings. */
	@Implementation
	protected synchronized int[] getRecordedDaysOfMonth(int year, int month) {
		if (mReleased || month < 1 || month > 12)
			return new int[0];
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		List<Integer> out = new ArrayList<Integer>();
		for (int d = 1; d <= days; d++) {
			c.clear();
			c.set(year, month - 1, d);
			long begin = c.getTimeInMillis();
			c.add(Calendar.DAY_OF_MONTH, 1);
			if (overlaps(begin, c.getTimeInMillis()))
				out.add(d);
		}
		int[] result = new int[out.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = out.get(i);
		return result;
	}

	/** One TimeSpan (hours, minutes) per recorded minute of the day (month 1-based). */
	@Implementation
	protected synchronized TimeSpan[] getRecordedMinutesOfDay(int year, int month, int day) {
		if (mReleased)
			return new TimeSpan[0];
		List<TimeSpan> out = new ArrayList<TimeSpan>();
		Calendar c = Calendar.getInstance();
		for (int m = 0; m < 24 * 60; m++) {
			c.clear();
			c.set(year, month - 1, day, m / 60, m % 60, 0);
			if (c.get(Calendar.HOUR_OF_DAY) != m / 60)
				continue; // a minute that the clock skips (daylight saving)
			long begin = c.getTimeInMillis();
			if (overlaps(begin, begin + 60000))
				out.add(ShadowTimeSpan.of(m / 60, m % 60));
		}
		return out.toArray(new TimeSpan[out.size()]);
	}
}
