/*
 * Robolectric tests cover time search and recorded playback against DvrDevice. They check the
 * calendar's day marks and the clock's recorded minutes, starting playback at a picked time, and
 * the transport controls (mute, pause, step, backup marks, forward, rewind). They also cover the
 * channel grid and a device with no recordings. An AudioTrack data listener sums the bytes written
 * over a test; setUp resets the device and adds it, and tearDown removes it so one test's audio
 * cannot reach another's count. startPlay, awaitFirstFrame, midnight and popupView are
 * package-visible.
 */
package dvrtest;

import static dvrtest.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import remote.iWatchDVR.BackupActivity;
import remote.iWatchDVR.Clock;
import remote.iWatchDVR.PlayActivity;
import remote.iWatchDVR.R;
import remote.iWatchDVR.RemoteDVRActivity;
import remote.iWatchDVR.TimeSearchActivity;
import remote.iWatchDVR.widget.Calendar.CalendarView;
import standin.DvrDevice;
import standin.ShadowDateTime;
import standin.ShadowPeerStream;

/** Issue 7: time search and playback. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * An AtomicLong, so the sum can be added to and read safely from different threads.
	 */
	private final AtomicLong mAudioBytes = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener mAudio = (track, data, format) -> mAudioBytes.addAndGet(data.length);

	@Before
	public void setUp() {
		DvrDevice.reset();
		ShadowAudioTrack.addAudioDataListener(mAudio);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(mAudio);
	}

	@Test
	public void searchPicksDayAndTimeAndPlaysIt() {
		RemoteDVRActivity main = login().get();
		// The live stream, kept to check that it pauses during playback and resumes afterwards.
		ShadowPeerStream live = Shadow.extract(dvrApp().getStream());
		main.findViewById(R.id.button_search).performClick();
		popupView(R.id.button_search_time_search).performClick();
		TimeSearchActivity search = startNext(TimeSearchActivity.class).get();
		CalendarView cal = (CalendarView) search.findViewById(R.id.calendar);
		Clock clock = (Clock) search.findViewById(R.id.clock);
		// Waits until today is marked on the calendar and 00:00 is shown as recorded, i.e. the
		// first day's data has arrived.
		await("the recordings on calendar and clock", () -> cal.isDayEventMarked(cal.Day()) && clock.isMinuteRecorded(0, 0));
		// Every day of the shown month must match the device's record range.
		assertMonthMarks(cal);

		Calendar day = midnight(-1);
		pickDay(cal, day);
		// 13:00 being recorded signals that yesterday's minutes, not today's, are on the clock.
		await("yesterday's minutes", () -> clock.isMinuteRecorded(13, 0));
		assertEquals(day.get(Calendar.DAY_OF_MONTH), cal.Day());
		// Yesterday is recorded through 11:59 and from 13:00 to 23:59, with none between 12:00 and
		// 12:59.
		assertTrue(clock.isMinuteRecorded(0, 0) && clock.isMinuteRecorded(11, 59) && clock.isMinuteRecorded(23, 59));
		assertFalse(clock.isMinuteRecorded(12, 0) || clock.isMinuteRecorded(12, 59));
		picker(clock, R.id.clock_hour).setValue(10);
		picker(clock, R.id.clock_min).setValue(30);
		search.findViewById(R.id.button_play).performClick();

		ActivityController<PlayActivity> pc = startNext(PlayActivity.class);
		PlayActivity play = pc.get();
		// Midnight plus 630 minutes: 10:30 is 37,800,000 ms after midnight.
		long at = day.getTimeInMillis() + (10 * 60 + 30) * 60000L;
		ShadowPeerStream s = awaitFirstFrame(play);
		assertEquals(ShadowPeerStream.RECORDED, s.getKind());
		// Mask 1 is channel 0 only.
		assertEquals(1, s.getVideoMask());
		long shown = ShadowDateTime.millisOf(play.getMediaDispatcher().getVideoTimeStamp(0));
		// The first frame must fall at or up to 15 seconds after the asked time.
		assertTrue("frame at " + shown + ", asked " + at, shown >= at && shown < at + 15000);
		// Samples the picture half way across and a quarter of the way down, where channel 0's
		// color should be.
		await("channel 1's picture", () -> render(play).getPixel(render(play).getWidth() / 2, render(play).getHeight() / 4) == DvrDevice.colorOf(0));
		assertEquals("Camera 1", text(play, R.id.text_channelName));

		// the live stream rests while playback runs, and runs again after home
		await("the live stream paused", () -> live.getVideoMask() == 0);
		// Frames counted once the live mask is 0; the count must not change while playback
		// delivers more.
		int liveFrames = live.getFramesDelivered();
		await("more playback frames", () -> s.getFramesDelivered() > 3);
		assertEquals(liveFrames, live.getFramesDelivered());
		play.findViewById(R.id.button_home).performClick();
		assertTrue(play.isFinishing());
		// Only after the play activity is destroyed does the live stream return to the channels in
		// the preferences.
		pc.pause().stop().destroy();
		await("live frames again", () -> live.getVideoMask() == dvrApp().getPreference().getVideoChbits()
				&& live.getFramesDelivered() > liveFrames + 2);
	}

	@Test
	public void transportButtonsMarksAndGrid() {
		// Playback is started directly with the extras, without the search screen.
		login();
		Calendar day = midnight(-1);
		ActivityController<PlayActivity> pc = startPlay(day, 10, 0);
		PlayActivity play = pc.get();
		ShadowPeerStream s = awaitFirstFrame(play);

		// muted at first; unmute plays the channel's audio, mute stops it
		settle(300);
		// Nothing was written to AudioTrack during the muted first 300 ms.
		assertEquals(0, mAudioBytes.get());
		play.findViewById(R.id.button_play_muteoff).performClick();
		await("audio", () -> mAudioBytes.get() > 0);
		play.findViewById(R.id.button_play_muteon).performClick();
		idle();
		// After mute, the byte count must stay the same over the next 500 ms.
		long bytes = mAudioBytes.get();
		settle(500);
		assertEquals(bytes, mAudioBytes.get());

		play.findViewById(R.id.button_play_pause).performClick();
		await("paused", () -> !s.isPlaying());
		assertEquals(View.VISIBLE, play.findViewById(R.id.button_play_play).getVisibility());
		// Settling first lets any frame already in flight land before the paused time is read.
		settle(200);
		long paused = frameTime(play);
		int frames = s.getFramesDelivered();
		settle(600);
		assertEquals(frames, s.getFramesDelivered());

		// Mark In is set at the paused frame, then one step is taken.
		play.findViewById(R.id.button_play_backup).performClick();
		popupView(R.id.button_backup_markIn).performClick();
		play.findViewById(R.id.button_play_step).performClick();
		await("one step", () -> frameTime(play) != paused);
		long stepped = frameTime(play);
		// A single step moves the frame time by at least 1000 and under 1500 ms, and delivers
		// exactly one frame.
		assertTrue("step " + (stepped - paused), stepped - paused >= 1000 && stepped - paused < 1500);
		settle(400);
		assertEquals(frames + 1, s.getFramesDelivered());
		play.findViewById(R.id.button_play_backup).performClick();
		popupView(R.id.button_backup_markOut).performClick();
		play.findViewById(R.id.button_play_backup).performClick();
		popupView(R.id.button_backup_goBackup).performClick();
		Intent backup = shadowOf(app()).getNextStartedActivity();
		assertEquals(BackupActivity.class.getName(), backup.getComponent().getClassName());
		// BackupActivity gets the two marks cut to whole seconds: 37,800,450 ms becomes
		// 37,800,000.
		assertArrayEquals(new long[] { paused / 1000 * 1000, stepped / 1000 * 1000 }, backup.getLongArrayExtra(BackupActivity.TIMESET));

		play.findViewById(R.id.button_play_play).performClick();
		await("playing again", () -> frameTime(play) > stepped + 300);

		// Two forward taps reach 4x; the toast shows the speed as "4.0 x".
		play.findViewById(R.id.button_play_forward).performClick();
		play.findViewById(R.id.button_play_forward).performClick();
		await("4x", () -> s.getPlaySpeed() == 4);
		assertEquals("4.0 x", ShadowToast.getTextOfLatestToast());
		settle(300);
		long t0 = frameTime(play), r0 = System.currentTimeMillis();
		await("2 s of 4x play", () -> System.currentTimeMillis() - r0 >= 2000);
		// Frame time gained over wall time passed: 8,000 ms of video in 2,000 ms of real time is a
		// rate of 4.
		double rate = (double) (frameTime(play) - t0) / (System.currentTimeMillis() - r0);
		assertTrue("rate " + rate, rate > 3 && rate < 5);

		play.findViewById(R.id.button_play_rewind).performClick();
		await("rewinding", () -> s.getPlaySpeed() < 0);
		long t1 = frameTime(play);
		// Frame times must fall by more than a second below where rewind started.
		await("frames going back", () -> frameTime(play) < t1 - 1000);

		// the division popup's 4x4 shows all channels; a double tap on one shows it alone
		play.findViewById(R.id.button_play_division).performClick();
		popupView(R.id.button_division_4x4).performClick();
		idle();
		assertEquals("CH1-CH16", text(play, R.id.text_channelName));
		// Channel index 5 is Camera 6, so its cell's color is colorOf(5).
		remote.iWatchDVR.View cell = cellOf(play, 5);
		// 0xFFFF asks for all 16 channels.
		await("channel 6 in its cell", () -> s.getVideoMask() == 0xFFFF
				&& render(play).getPixel(cell.X() + cell.Width() / 2, cell.Y() + cell.Height() / 4) == DvrDevice.colorOf(5));
		// Double tap at the cell's centre, in the panel's coordinates.
		doubleTap(play, cell.X() + cell.Width() / 2, cell.Y() + cell.Height() / 2);
		idle();
		assertEquals("Camera 6", text(play, R.id.text_channelName));
		// 1 << 5 is 32, channel 5 alone.
		await("channel 6 alone", () -> s.getVideoMask() == 1 << 5
				&& render(play).getPixel(render(play).getWidth() / 2, render(play).getHeight() / 4) == DvrDevice.colorOf(5));

		// rotating with the sound on keeps Mute on show
		play.findViewById(R.id.button_play_muteoff).performClick();
		// Turns the device to landscape; configurationChange then applies it to the running
		// activity.
		RuntimeEnvironment.setQualifiers("+land");
		pc.configurationChange(new Configuration(play.getResources().getConfiguration()));
		assertEquals(View.VISIBLE, play.findViewById(R.id.button_play_muteon).getVisibility());
	}

	@Test
	public void calendarShowsEachMonthsMarksAndSelectsSetDays() {
		// With 40 days of recordings, the previous month also has marked days.
		DvrDevice.get().set("record.days", "40");
		login();
		TimeSearchActivity search = startSearch();
		CalendarView cal = (CalendarView) search.findViewById(R.id.calendar);
		Clock clock = (Clock) search.findViewById(R.id.clock);
		await("the recordings", () -> cal.isDayEventMarked(cal.Day()) && clock.isMinuteRecorded(0, 0));
		assertMonthMarks(cal);
		// One month forward, then two back, checking every day's mark after each move.
		for (int move : new int[] { R.id.calendar_next, R.id.calendar_previous, R.id.calendar_previous }) {
			search.findViewById(move).performClick();
			idle();
			assertMonthMarks(cal);
		}
		// Two more forward moves end one month after the first shown month, on a day with no
		// recordings, so no minute of the 1,440 is marked.
		search.findViewById(R.id.calendar_next).performClick();
		search.findViewById(R.id.calendar_next).performClick();
		idle();
		for (int m = 0; m < 24 * 60; m++)
			assertFalse("a day without recordings shows no minutes", clock.isMinuteRecorded(m / 60, m % 60));

		Calendar c = Calendar.getInstance();
		// clear drops the time of day, so the date is midnight on 29 February 2020, a leap day.
		c.clear();
		c.set(2020, Calendar.FEBRUARY, 29);
		cal.SetDate(c);
		// Month is zero-based, so February is 1.
		assertArrayEquals(new int[] { 2020, 1, 29 }, new int[] { cal.Year(), cal.Month(), cal.Day() });
		assertMonthMarks(cal);
		// setDayMark also moves the calendar to that date, as the assert checks.
		cal.setDayMark(2023, Calendar.DECEMBER, 31);
		assertArrayEquals(new int[] { 2023, 11, 31 }, new int[] { cal.Year(), cal.Month(), cal.Day() });
	}

	@Test
	public void dvrWithoutRecordingsSaysNoRecords() {
		// record.days cannot go below today; the gap takes out the whole of today
		DvrDevice.get().set("record.days", "0");
		DvrDevice.get().set("record.gap", "00:00-24:00");
		login();
		TimeSearchActivity search = startSearch();
		// The search screen reports "No Records" by toast and disables Play.
		await("No Records", () -> "No Records".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(search.findViewById(R.id.button_play).isEnabled());
		CalendarView cal = (CalendarView) search.findViewById(R.id.calendar);
		assertFalse(cal.isDayEventMarked(cal.Day()));
	}

	// ---------------------------------------------------------------------------------------

	private static TimeSearchActivity startSearch() {
		// Type 160 is what the main screen's time search passes; the log search uses 161.
		Intent intent = new Intent(app(), TimeSearchActivity.class).putExtra("type", 160);
		return show(Robolectric.buildActivity(TimeSearchActivity.class, intent)).get();
	}

	/** PlayActivity with the extras that TimeSearchActivity's Play gives, channel 1. */
	static ActivityController<PlayActivity> startPlay(Calendar day, int hour, int min) {
		// M is zero-based like Calendar.MONTH; S is 0 and channel 0 is Camera 1.
		Intent intent = new Intent(app(), PlayActivity.class).putExtra("Y", day.get(Calendar.YEAR))
				.putExtra("M", day.get(Calendar.MONTH)).putExtra("D", day.get(Calendar.DAY_OF_MONTH))
				.putExtra("H", hour).putExtra("m", min).putExtra("S", 0).putExtra("channel", 0);
		return show(Robolectric.buildActivity(PlayActivity.class, intent));
	}

	/**
	 * Waits for a stream, a delivered frame, a stamped first picture and the progress bar gone.
	 */
	static ShadowPeerStream awaitFirstFrame(PlayActivity play) {
		await("the first recorded frame", () -> play.getStream() != null
				&& ((ShadowPeerStream) Shadow.extract(play.getStream())).getFramesDelivered() > 0
				&& play.getMediaDispatcher().getVideoTimeStamp(0) != null
				&& play.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		return Shadow.extract(play.getStream());
	}

	static Calendar midnight(int addDays) {
		Calendar c = Calendar.getInstance();
		// set(y,m,d,h,m,s) leaves milliseconds untouched, hence the separate MILLISECOND line.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		// add rolls across month ends: -1 on 1 March gives the last day of February.
		c.add(Calendar.DAY_OF_MONTH, addDays);
		return c;
	}

	static View popupView(int id) {
		// Content of the most recently shown popup window.
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static long frameTime(PlayActivity play) {
		// Time stamp of the picture on the visual channel in the preferences, the one shown alone.
		return ShadowDateTime.millisOf(play.getMediaDispatcher().getVideoTimeStamp(play.getPreference().getVisualID()));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static NumberPicker picker(View parent, int id) {
		return (NumberPicker) parent.findViewById(id);
	}

	/** Whether day d of the calendar's month overlaps the device's recordings. */
	private static void assertMonthMarks(CalendarView cal) {
		// A day should be marked when its midnight lies between the first recording and now.
		long start = DvrDevice.get().getRecordStart(), now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		for (int d = 1; d <= 31; d++) {
			// clear removes any time of day, so each candidate is the day's midnight.
			c.clear();
			c.set(cal.Year(), cal.Month(), d);
			// Days 29 to 31 that roll into the next month must be unmarked: 30 February 2023
			// becomes 2 March, so MONTH differs.
			boolean recorded = c.get(Calendar.MONTH) == cal.Month() && c.getTimeInMillis() >= start && c.getTimeInMillis() <= now;
			assertEquals("mark of day " + d + " of " + cal.Year() + "-" + (cal.Month() + 1), recorded, cal.isDayEventMarked(d));
		}
	}

	/** Goes to the day's month with the navigation buttons and taps the day's cell. */
	private static void pickDay(CalendarView cal, Calendar day) {
		int target = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
		// Unlike LogSearchTest's picker steps, this does not idle between clicks; the cell is
		// found straight after.
		while (cal.Year() * 12 + cal.Month() != target)
			cal.findViewById(cal.Year() * 12 + cal.Month() < target ? R.id.calendar_next : R.id.calendar_previous).performClick();
		// Null if no cell has that text, which fails at the click.
		View cell = findText((ViewGroup) cal.findViewById(R.id.calendar_days), Integer.toString(day.get(Calendar.DAY_OF_MONTH)));
		cell.performClick();
	}

	private static View findText(ViewGroup group, String text) {
		// Depth-first: returns the first TextView with exactly that text, searching nested groups.
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return v;
			if (v instanceof ViewGroup && (v = findText((ViewGroup) v, text)) != null)
				return v;
		}
		return null;
	}

	private static remote.iWatchDVR.View cellOf(PlayActivity play, int channel) {
		// Searches the current layout's views; a channel not in it fails the test.
		for (remote.iWatchDVR.View v : panel(play).getVisuals().getVisual().Views())
			if (v.Channel() == channel)
				return v;
		throw new AssertionError("no cell for channel " + channel);
	}

	private static void doubleTap(PlayActivity play, float x, float y) {
		// Both taps start from the current uptime so the panel's gesture timing sees real times.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// i&2 is 0 for the first tap and 2 for the second, so down times are t and t+120.
			// Event times are t, t+60, t+120 and t+180, within the platform's usual 300 ms
			// double-tap timeout.
			MotionEvent e = MotionEvent.obtain(t + 60 * (i & 2), t + 60 * i, actions[i], x, y, 0);
			panel(play).dispatchTouchEvent(e);
			// Returns the event to MotionEvent's pool after dispatch.
			e.recycle();
		}
	}
}
