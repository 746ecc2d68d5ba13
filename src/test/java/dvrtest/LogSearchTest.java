/*
 * Robolectric tests drive the log search screen from login to playback. Each test sets time
 * bounds, log types and channels, presses search, and compares the result list against rows worked
 * out from the DvrDevice log. The shown rows come from rows() and the expected ones from kept()
 * and describe(), both as "type | time (index) | label" strings, so whole lists compare with
 * equals. pick() runs the time picker activity and hands its answer back to the search screen.
 * setUp resets the shared device first, so each test starts from the same log.
 */
package dvrtest;

import static dvrtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import remote.iWatchDVR.LogSearchActivity;
import remote.iWatchDVR.LogSearchResultActivity;
import remote.iWatchDVR.Native.PeerSDK.Peer.LogList.Type.LogType;
import remote.iWatchDVR.PlayActivity;
import remote.iWatchDVR.R;
import remote.iWatchDVR.TimeSearchActivity;
import remote.iWatchDVR.widget.Calendar.CalendarView;
import standin.DvrDevice;
import standin.DvrDevice.LogEntry;

@RunWith(RobolectricTestRunner.class)
public class LogSearchTest {
	@Before
	public void setUp() {
		// DvrDevice holds its state statically, so without this reset one test's settings would
		// leak into the next.
		DvrDevice.reset();
	}

	@Test
	public void searchListsMatchesNewestFirstAndPlaysThem() {
		LogSearchActivity s = openLogSearch();
		CheckBox from = (CheckBox) s.findViewById(R.id.logsearch_startTime_enable);
		CheckBox to = (CheckBox) s.findViewById(R.id.logsearch_endTime_enable);
		// The day after the first recorded day. Only its year, month and day are used by pick.
		Calendar day = recordedDay(1);
		// Sets the bounds to 09:03 and 10:08 of that day; each call returns the picked time in
		// milliseconds.
		final long start = pick(s, R.id.logsearch_startTime_row, R.id.logsearch_startTime, day, 9, 3);
		final long end = pick(s, R.id.logsearch_endTime_row, R.id.logsearch_endTime, day, 10, 8);
		// The bounds start unticked; picking a time does not tick them, so the two clicks below
		// turn them on.
		assertFalse(from.isChecked() || to.isChecked());
		from.performClick();
		to.performClick();
		assertTrue(from.isChecked() && to.isChecked());

		ListView list = search(s);
		// Both bounds are inclusive, matching the >= and <= here.
		List<LogEntry> kept = kept(e -> e.time >= start && e.time <= end);
		assertEquals(describe(kept), rows(list));
		// Finds the newest kept entry whose time is not exactly on a whole minute; if none exists,
		// get throws and the test fails.
		int i = 0;
		while (kept.get(i).time % 60000 == 0)
			i++;
		LogEntry e = kept.get(i);
		// performClick returns true only when the row has a click listener, so this also asserts
		// that the row can be played.
		assertTrue(row(list, i).performClick());
		Intent play = shadowOf(app()).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(e.time);
		// PlayActivity gets the entry's local time as separate int extras, M zero-based like
		// Calendar.MONTH, plus the zero-based channel of the entry.
		assertEquals(Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), e.channel),
				Arrays.asList(play.getIntExtra("Y", -1), play.getIntExtra("M", -1), play.getIntExtra("D", -1),
						play.getIntExtra("H", -1), play.getIntExtra("m", -1), play.getIntExtra("S", -1),
						play.getIntExtra("channel", -1)));

		// The start bound off: everything up to the end, also the entries before the recordings.
		from.performClick();
		// With only the end bound on, entries from before the first recording now appear too.
		assertFalse(from.isChecked());
		list = search(s);
		kept = kept(x -> x.time <= end);
		assertEquals(describe(kept), rows(list));
		i = 0;
		// Finds the first entry that has a channel but that the device says cannot be played; its
		// row shows "-" and has no click listener.
		while (!kept.get(i).hasChannel() || device().isPlayable(kept.get(i)))
			i++;
		assertFalse(row(list, i).performClick());
		// A row without playback starts no activity.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void typesChannelsAndStartBoundKeepOnlyTheirEntries() {
		LogSearchActivity s = openLogSearch();
		// Channel names come from the device, so the dialog rows are found by the same names the
		// app shows.
		DvrDevice d = device();
		// All off, then Sensor and Motion on, found by the labels that the result list shows.
		dialog(s, R.id.logsearch_logtypes_row, DialogInterface.BUTTON_NEUTRAL, s.getString(R.string.allLogTypes),
				LogType.tostring(s, LogType.LogType_Sensor), LogType.tostring(s, LogType.LogType_Motion));
		// Same pattern for channels: untick "all", then tick channels 1 and 3, the zero-based
		// indices that the filter below tests.
		dialog(s, R.id.logsearch_channels_row, DialogInterface.BUTTON_NEUTRAL, s.getString(R.string.all),
				d.getChannelName(1), d.getChannelName(3));
		// All channels on again, then Cancel: the choice of the OK stays.
		dialog(s, R.id.logsearch_channels_row, DialogInterface.BUTTON_NEGATIVE, s.getString(R.string.all));
		// Start bound at 10:10 of recorded day 2; the end bound stays off, so the list runs up to
		// now.
		final long start = pick(s, R.id.logsearch_startTime_row, R.id.logsearch_startTime, recordedDay(2), 10, 10);
		s.findViewById(R.id.logsearch_startTime_enable).performClick();

		// Mirrors the three filters set above: type, channel and start time together.
		Predicate<LogEntry> keep = e -> (e.type == LogType.LogType_Sensor || e.type == LogType.LogType_Motion)
				&& (e.channel == 1 || e.channel == 3) && e.time >= start;
		// The expected rows are taken before the search, so a mismatch can be checked again
		// against the log as it stands afterwards.
		List<String> before = describe(kept(keep));
		List<String> shown = rows(search(s));
		// The list reaches up to now: an entry that fell due meanwhile may be in it.
		if (!shown.equals(before))
			assertEquals(describe(kept(keep)), shown);
		// Guards against the comparison passing on an empty or near-empty result.
		assertTrue(shown.size() >= 2);
	}

	// ---------------------------------------------------------------------------------------

	private static LogSearchActivity openLogSearch() {
		// The main live view; its search button opens a popup whose log search entry starts
		// LogSearchActivity.
		Activity main = login().get();
		main.findViewById(R.id.button_search).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.button_search_log_search)
				.performClick();
		return startNext(LogSearchActivity.class).get();
	}

	/** Midnight of the recorded day n (0 = the first day with recordings). */
	private static Calendar recordedDay(int n) {
		// Copies the time of the first recording and adds n days; add rolls over month and year
		// ends, e.g. the 31st plus 1 gives the 1st of the next month.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(device().getRecordStart());
		c.add(Calendar.DAY_OF_MONTH, n);
		return c;
	}

	/**
	 * Taps a time row, picks the day and hour:minute in the calendar-and-clock picker, goes back
	 * with its answer and checks that the row shows the picked time, which it returns.
	 */
	private static long pick(LogSearchActivity s, int rowId, int textId, Calendar day, int hour, int min) {
		s.findViewById(rowId).performClick();
		final TimeSearchActivity t = startNext(TimeSearchActivity.class).get();
		// The log search screen opens the picker with type 161 in its intent; the time search in
		// PlaybackTest uses 160.
		assertEquals(161, t.getIntent().getIntExtra("type", 0));
		final CalendarView cal = (CalendarView) t.findViewById(R.id.calendar);
		// The picker's thread sets the calendar's listeners, then shows today and hides the
		// progress bar; picking before that would be undone by its setting the clock to now.
		await("the picker's listeners", () -> field(cal, "mSelectedDayChangedListener") != null);
		// A progress bar that is still visible means the picker's thread has not yet finished
		// showing today.
		await("the picker's first day", () -> t.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		// Months are counted as year*12+month so one comparison spans year ends: December 2023 is
		// 24287 and January 2024 is 24288.
		int target = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
		// Steps one month per click toward the target; idle lets the calendar redraw so Year() and
		// Month() are fresh for the next test.
		while (cal.Year() * 12 + cal.Month() != target) {
			t.findViewById(cal.Year() * 12 + cal.Month() > target ? R.id.calendar_previous : R.id.calendar_next)
					.performClick();
			idle();
		}
		ViewGroup weeks = (ViewGroup) cal.findViewById(R.id.calendar_days);
		String dayText = Integer.toString(day.get(Calendar.DAY_OF_MONTH));
		// Clicks every cell in every week row whose text is the day number; the assert below
		// checks which day ended up selected.
		for (int w = 0; w < weeks.getChildCount(); w++) {
			ViewGroup week = (ViewGroup) weeks.getChildAt(w);
			for (int k = 0; k < week.getChildCount(); k++)
				if (((TextView) week.getChildAt(k)).getText().toString().equals(dayText))
					week.getChildAt(k).performClick();
		}
		idle();
		assertEquals(day.get(Calendar.DAY_OF_MONTH), cal.Day());
		((NumberPicker) t.findViewById(R.id.clock_hour)).setValue(hour);
		((NumberPicker) t.findViewById(R.id.clock_min)).setValue(min);
		// Back finishes the picker with RESULT_OK and the picked time as its answer.
		t.findViewById(R.id.button_back).performClick();
		assertTrue(t.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		Intent answer = shadowOf(t).getResultIntent();
		// Passes the answer to the search screen the way the system would. Robolectric matches it
		// to the request by the picker's own start intent.
		shadowOf(s).receiveResult(t.getIntent(), Activity.RESULT_OK, answer);
		// Missing extra gives 0, which then fails the date check below.
		long time = answer.getLongExtra("TimeSet", 0);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		assertEquals(Arrays.asList(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), hour, min),
				Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
		// The row shows the time in the same pattern as format().
		assertEquals(format(time), ((TextView) s.findViewById(textId)).getText().toString());
		return time;
	}

	/**
	 * Looks only at fields declared on the object's own class, not its superclasses; any
	 * reflection failure becomes an AssertionError so the test fails at once.
	 */
	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens a check list dialog, taps the rows with these names and presses the button. */
	private static void dialog(LogSearchActivity s, int rowId, int button, String... names) {
		// The click opens the dialog; idle runs the posted work so it is showing before the
		// lookup.
		s.findViewById(rowId).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		ListView list = d.getListView();
		for (String name : names) {
			// getView with no recycled view builds a new row each time. performClick returns true
			// only if the row has a listener, so found means a handled tap.
			ListAdapter a = list.getAdapter();
			boolean found = false;
			for (int i = 0; i < a.getCount() && !found; i++) {
				View v = a.getView(i, null, list);
				if (((TextView) v.findViewById(R.id.backup_channels_name)).getText().toString().equals(name))
					found = v.performClick();
			}
			// A missing or unclickable row fails with its name.
			assertTrue("no row " + name, found);
		}
		// NEUTRAL, NEGATIVE or POSITIVE: the caller picks which button closes the dialog.
		d.getButton(button).performClick();
		idle();
		assertFalse(d.isShowing());
	}

	/** Presses search and returns the result screen's list once it is filled. */
	private static ListView search(LogSearchActivity s) {
		s.findViewById(R.id.button_logsearch_search).performClick();
		LogSearchResultActivity r = startNext(LogSearchResultActivity.class).get();
		final ListView list = (ListView) r.findViewById(R.id.logSearchResult_resultList);
		// The result screen fills its list asynchronously; the adapter appears only once results
		// are in.
		await("the log list", () -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Builds a fresh view for row i rather than finding the one on screen; its listeners are the
	 * adapter's, so clicks act as on the real row.
	 */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** The rows as "type | time (index) | play label", the label "-" where none shows. */
	private static List<String> rows(ListView list) {
		// The time text on screen already carries the row index, as in "2024-01-02 10:10:00 (0)",
		// which describe() reproduces.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = row(list, i);
			TextView play = (TextView) v.findViewById(R.id.logSearchResult_play);
			out.add(text(v, R.id.logSearchResult_logType) + " | " + text(v, R.id.logSearchResult_logTime) + " | "
					+ (play.getVisibility() == View.VISIBLE ? play.getText() : "-"));
		}
		return out;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The device's log entries that the filter keeps, newest first. */
	private static List<LogEntry> kept(Predicate<LogEntry> keep) {
		// Reads the device's list from its end, so for a log held oldest first the result is
		// newest first.
		List<LogEntry> all = device().getLogEntries(), out = new ArrayList<LogEntry>();
		for (int i = all.size() - 1; i >= 0; i--)
			if (keep.test(all.get(i)))
				out.add(all.get(i));
		return out;
	}

	/** The rows that the entries must give, in the form of rows(). */
	private static List<String> describe(List<LogEntry> entries) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < entries.size(); i++) {
			LogEntry e = entries.get(i);
			// Playable entries show a one-based channel label: channel 0 gives "CH1". Others show
			// "-", as rows() writes for a hidden label.
			out.add(LogType.tostring(app(), e.type) + " | " + format(e.time) + " (" + i + ") | "
					+ (device().isPlayable(e) ? "CH" + (e.channel + 1) : "-"));
		}
		return out;
	}

	private static String format(long time) {
		// Uses the default time zone, as Calendar.getInstance does above, so expected and shown
		// times agree.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
	}
}
