/*
 * Robolectric tests of backing up recordings to the phone, driven through AppDriver against the
 * DvrDevice. Each test logs in, then reaches BackupActivity either from playback (mark-in, then
 * Backup) or by starting it directly with a start and end time. The helpers work the start-time
 * picker, the duration slider, the channel dialog and Calculate then Download. The tests check the
 * shown times, durations, required sizes, toasts and the file written. setUp() resets the device
 * and fakes mounted storage before every test.
 */
package dvrtest;

import static dvrtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import remote.iWatchDVR.BackupActivity;
import remote.iWatchDVR.BackupTimeCalendarActivity;
import remote.iWatchDVR.PlayActivity;
import remote.iWatchDVR.R;
import remote.iWatchDVR.TimeSearchActivity;
import remote.iWatchDVR.widget.Calendar.CalendarView;
import standin.DvrDevice;

/** Issue 8: backup of recordings to the phone. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private static final SimpleDateFormat SHOWN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Before
	public void setUp() {
		DvrDevice.reset();
		// the phone: mounted external storage with 1 GB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The Robolectric shadow counts 4096-byte blocks: 1 << 18 free blocks × 4096 = 1 GiB, out
		// of 1 << 20 blocks in all.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
	}

	@Test
	public void backupFromPlaybackWritesTwoChannelsOfTenMinutes() {
		login();
		// the time search screen sets the recordings' end as the backup boundary
		Intent search = new Intent(app(), TimeSearchActivity.class).putExtra("type", 160);
		TimeSearchActivity ts = show(Robolectric.buildActivity(TimeSearchActivity.class, search)).get();
		// A boundary above 0 means the time search screen has received the record list.
		await("the record list", () -> dvrApp().getPreference().getTimeBoundary() > 0);
		Calendar day = PlaybackTest.midnight(-1);
		((CalendarView) ts.findViewById(R.id.calendar)).setDayMark(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// Playback starts at 9:00 of day, so the mark-in taken below can be no earlier than that.
		picker(ts, R.id.clock_hour).setValue(9);
		picker(ts, R.id.clock_min).setValue(0);
		ts.findViewById(R.id.button_play).performClick();
		PlayActivity play = startNext(PlayActivity.class).get();
		PlaybackTest.awaitFirstFrame(play);
		// Playback is paused and left to run 300 ms before Mark in is tapped from the backup
		// popup.
		play.findViewById(R.id.button_play_pause).performClick();
		settle(300);
		play.findViewById(R.id.button_play_backup).performClick();
		PlaybackTest.popupView(R.id.button_backup_markIn).performClick();
		long markIn = play.getPreference().getMarkStartTime();
		play.findViewById(R.id.button_play_backup).performClick();
		PlaybackTest.popupView(R.id.button_backup_goBackup).performClick();
		BackupActivity backup = startNext(BackupActivity.class).get();
		assertTrue(markIn >= day.getTimeInMillis() + 9 * 3600000L);
		assertEquals(SHOWN.format(new Date(markIn)), text(backup, R.id.backup_startTime));
		// The backup screen opens with a 10-minute window: end = markIn + 600000 ms.
		assertEquals(SHOWN.format(new Date(markIn + 600000)), text(backup, R.id.backup_endTime));
		assertEquals("10", text(backup, R.id.backup_duration));

		// start: the calendar-and-clock screen gives back the picked time; the slider sets the end
		pickStart(backup, 10, 20);
		// 10:20 is (10 × 60 + 20) = 620 minutes = 37,200,000 ms after the start of day.
		long start = day.getTimeInMillis() + (10 * 60 + 20) * 60000L;
		assertEquals(SHOWN.format(new Date(start)), text(backup, R.id.backup_startTime));
		slide(backup, 10);
		assertEquals(SHOWN.format(new Date(start + 600000)), text(backup, R.id.backup_endTime));
		assertEquals("10", text(backup, R.id.backup_duration));
		// a start 5 minutes before the end keeps the end
		pickStart(backup, 10, 25);
		assertEquals(SHOWN.format(new Date(start + 600000)), text(backup, R.id.backup_endTime));
		assertEquals("5", text(backup, R.id.backup_duration));
		// The local start follows to 10:25, so the next slide to 10 gives an end at 10:35.
		start += 300000;
		slide(backup, 10);

		// channels 1 and 2: All off, then the two rows on
		chooseChannels(backup, 0, 1, 2);
		// Each expected size is channels × seconds × 8000: 2 × 600 × 8000 = 9,600,000 bytes for 10
		// minutes.
		long size2x10 = download(backup, 2 * 600 * 8000);
		slide(backup, 20);
		long size2x20 = download(backup, 2 * 1200 * 8000);
		// Row 3 is added to the ticked 1 and 2, so three channels go into the next size.
		chooseChannels(backup, 3);
		long size3x20 = download(backup, 3 * 1200 * 8000);
		// The file sizes, not the required values, must rise with the duration and then with the
		// channel count.
		assertTrue(size2x10 + " < " + size2x20 + " < " + size3x20, size2x10 < size2x20 && size2x20 < size3x20);
	}

	@Test
	public void endPastRecordingsNoPermissionAndNoStorage() {
		login();
		// what TimeSearchActivity would have set: the end of the last recorded range
		long[][] ranges = DvrDevice.get().getRecordRanges();
		long end = ranges[ranges.length - 1][1];
		dvrApp().getPreference().setTimeBoundary(end);
		// A window from 5 minutes before to 5 minutes after the boundary; the shown end is held at
		// the boundary.
		BackupActivity backup = startBackup(end - 300000, end + 300000).get();
		assertEquals(SHOWN.format(new Date(end)), text(backup, R.id.backup_endTime));
		// 10 minutes from end − 5 minutes would run past the boundary, which gives the
		// exceedRecordTime toast and no Download.
		slide(backup, 10);
		backup.findViewById(R.id.backup_calculate).performClick();
		assertEquals(backup.getString(R.string.exceedRecordTime), ShadowToast.getTextOfLatestToast());
		settle(300);
		assertNotShown(backup, R.id.backup_download);

		// 5 minutes ends exactly at the boundary, so only the device's backup permission, now
		// turned off, stops the download.
		slide(backup, 5);
		DvrDevice.get().set("permission.backup", "false");
		backup.findViewById(R.id.backup_calculate).performClick();
		await("no permission", () -> "No Backup Permission".equals(ShadowToast.getTextOfLatestToast()));
		assertNotShown(backup, R.id.backup_download);

		// With storage removed, a new backup screen warns at once and shows no free space.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		BackupActivity noCard = startBackup(end - 300000, end).get();
		assertEquals(noCard.getString(R.string.noStorage), ShadowToast.getTextOfLatestToast());
		assertEquals("0.0", text(noCard, R.id.backup_systemFreeSapce));
	}

	@Test
	public void cancelledChannelChoiceKeepsAll32Channels() {
		// With 32 channels the dialog has rows 0 (All) to 32, so row 32 is the last channel.
		device().set("device.channels", "32");
		login();
		long[][] ranges = DvrDevice.get().getRecordRanges();
		BackupActivity backup = startBackup(ranges[0][0], ranges[0][0] + 600000).get();
		// untick channel 32, then Cancel: All and channel 32 are ticked again
		backup.findViewById(R.id.backup_channels_row).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		list.getAdapter().getView(32, null, list).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Rebuilding the rows from the adapter shows its state after Cancel, not the taps made
		// before it.
		for (int row : new int[] { 0, 32 })
			assertTrue("row " + row, ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.backup_channels_checked)).isChecked());
	}

	// ---------------------------------------------------------------------------------------

	/** The user picks the start's hour and minute on the calendar-and-clock screen. */
	private static void pickStart(BackupActivity backup, int hour, int minute) {
		backup.findViewById(R.id.backup_startTime_row).performClick();
		// The start row opens BackupTimeCalendarActivity for a result; its answer is passed back
		// by hand with receiveResult.
		ShadowActivity.IntentForResult pick = shadowOf(backup).getNextStartedActivityForResult();
		assertEquals(BackupTimeCalendarActivity.class.getName(), pick.intent.getComponent().getClassName());
		Activity picker = show(Robolectric.buildActivity(BackupTimeCalendarActivity.class, pick.intent)).get();
		assertEquals("Start time", text(picker, R.id.text_title));
		picker(picker, R.id.clock_hour).setValue(hour);
		picker(picker, R.id.clock_min).setValue(minute);
		// Seconds are set to 0 so the picked start falls on a whole minute.
		picker(picker, R.id.clock_sec).setValue(0);
		picker.findViewById(R.id.button_back).performClick();
		shadowOf(backup).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static ActivityController<BackupActivity> startBackup(long start, long end) {
		// TIMESET carries the window as a two-element array: start, then end, in milliseconds.
		Intent intent = new Intent(app(), BackupActivity.class).putExtra(BackupActivity.TIMESET, new long[] { start, end });
		return show(Robolectric.buildActivity(BackupActivity.class, intent));
	}

	/** The user drags the duration slider to minutes. */
	private static void slide(BackupActivity backup, int minutes) {
		SeekBar bar = (SeekBar) backup.findViewById(R.id.backup_seekbar);
		// The activity's own tracking callbacks are called around setProgress, as a drag would
		// call them.
		backup.onStartTrackingTouch(bar);
		bar.setProgress(minutes);
		backup.onStopTrackingTouch(bar);
	}

	/** Opens the channel dialog, taps the rows (0 = All, n = channel n) and confirms. */
	private static void chooseChannels(BackupActivity backup, int... rows) {
		backup.findViewById(R.id.backup_channels_row).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (int row : rows) {
			View v = list.getAdapter().getView(row, null, list);
			v.performClick();
		}
		// In this dialog the neutral button confirms; the negative one cancels, as
		// cancelledChannelChoiceKeepsAll32Channels shows.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	/**
	 * Calculate, then Download: the required size shows, the progress rises to 100, downloadDone
	 * shows, and the file is in the app's folder on the external storage. Returns its size.
	 */
	private static long download(BackupActivity backup, long required) {
		assertEquals(View.VISIBLE, backup.findViewById(R.id.backup_calculate).getVisibility());
		backup.findViewById(R.id.backup_calculate).performClick();
		View down = backup.findViewById(R.id.backup_download);
		// Calculate answers from the app's threads, so Download becomes visible only after some
		// looper turns.
		await("Download", () -> down.getVisibility() == View.VISIBLE);
		// The size is shown as a float of bytes / 1024 / 1024 followed by " MB".
		assertEquals(required / 1024f / 1024f + " MB", text(backup, R.id.backup_requiredSpace));
		// Clearing the toasts lets the null check below wait for the first toast that the download
		// brings.
		ShadowToast.reset();
		down.performClick();
		ProgressBar bar = (ProgressBar) backup.findViewById(R.id.downloadProgressBar);
		List<Integer> seen = new ArrayList<Integer>();
		await("downloadDone", () -> {
			// Progress is sampled only while its container shows; the samples must never go down.
			if (backup.findViewById(R.id.downloadProgressBarContainer).getVisibility() == View.VISIBLE)
				seen.add(bar.getProgress());
			return ShadowToast.getTextOfLatestToast() != null;
		});
		assertEquals(backup.getString(R.string.downloadDone), ShadowToast.getTextOfLatestToast());
		assertFalse("progress shown", seen.isEmpty());
		for (int i = 1; i < seen.size(); i++)
			assertTrue("progress " + seen, seen.get(i) >= seen.get(i - 1));
		assertEquals(100, bar.getProgress());
		assertNotShown(backup, R.id.downloadProgressBarContainer);
		// the stream is gone: a new download needs a new Calculate
		assertNotShown(backup, R.id.backup_download);
		File dir = new File(Environment.getExternalStorageDirectory(), backup.getString(R.string.appName));
		File[] files = dir.listFiles();
		assertNotNull(files);
		// Only one file may be in the folder after each download, including the third download in
		// backupFromPlaybackWritesTwoChannelsOfTenMinutes.
		assertEquals(1, files.length);
		return files[0].length();
	}

	private static void assertNotShown(Activity a, int id) {
		assertTrue(a.findViewById(id).getVisibility() != View.VISIBLE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static NumberPicker picker(Activity a, int id) {
		return (NumberPicker) a.findViewById(id);
	}
}
