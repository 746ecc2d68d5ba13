/*
 * Tests of the live screen's popups: stream (main or sub stream, mute, two-way talk), status (loss
 * and motion per channel) and control (other screens, push notification on and off). setUp
 * registers mEar so every AudioTrack write is copied into mHeard, and tearDown removes it and
 * clears any microphone source. open clicks a button and returns the latest PopupWindow's content;
 * click checks that the item is visible and that the popup closes, then runs pending work.
 */
package dvrtest;

import static dvrtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import remote.iWatchDVR.PTZActivity;
import remote.iWatchDVR.R;
import remote.iWatchDVR.RelayActivity;
import remote.iWatchDVR.RemoteDVRActivity;
import remote.iWatchDVR.ZoomActivity;
import standin.DvrDevice;
import standin.ImaAdpcm;
import standin.ShadowMediaDispatcher;

@RunWith(RobolectricTestRunner.class)
public class LivePopupsTest {
	/**
	 * Synchronized because audio writes arrive off the test thread; each write is cloned so the
	 * recorded bytes stay fixed.
	 */
	private final List<byte[]> mHeard = Collections.synchronizedList(new ArrayList<byte[]>());
	private final ShadowAudioTrack.OnAudioDataWrittenListener mEar = (track, data, format) -> mHeard.add(data.clone());

	@Before
	public void setUp() {
		DvrDevice.reset();
		ShadowAudioTrack.addAudioDataListener(mEar);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(mEar);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void streamPopupSwitchesMainAndSubStream() {
		RemoteDVRActivity a = login().get();
		View sub = a.findViewById(R.id.button_subStream), main = a.findViewById(R.id.button_mainStream);
		// The main-stream button is hidden at start, because the sub stream is active.
		assertEquals(View.INVISIBLE, main.getVisibility());
		click(open(sub), R.id.button_stream_mainStream);
		awaitStream(a, 1, main, sub, DvrDevice.MAIN_WIDTH);
		click(open(main), R.id.button_stream_subStream);
		awaitStream(a, 0, sub, main, DvrDevice.SUB_WIDTH);
	}

	private static void awaitStream(Activity a, int active, View shown, View hidden, int width) {
		// Waits until device, stream, button visibility and channel 0's decoded frame width all
		// agree on the chosen stream.
		await("stream " + active, () -> device().getLastActive() == active && ((RemoteDVRActivity) a).getStream().getActive() == active
				&& shown.getVisibility() == View.VISIBLE && hidden.getVisibility() == View.INVISIBLE
				&& render(a).getFrame(0) != null && render(a).getFrame(0).width == width);
	}

	/** Unmute plays the 1x1 channel's sound (its tone) on the AudioTrack; mute stops it. */
	@Test
	public void streamPopupUnmutesAndMutesTheChannelsAudio() {
		RemoteDVRActivity a = login().get();
		// Shows channel 2 alone; its audio mask is 1 << 2 = 4.
		a.gotoNextVisual(1, 2);
		await("audio mask of channel 2", () -> device().getLastAudioMask() == 4);
		View sub = a.findViewById(R.id.button_subStream);
		View p = open(sub);
		assertEquals(View.GONE, p.findViewById(R.id.button_stream_muteon).getVisibility());
		click(p, R.id.button_stream_muteoff);
		// 8000 bytes are 4000 16-bit samples, half a second at 8000 Hz.
		await("PCM on the AudioTrack", () -> heardBytes() >= 8000);
		byte[] pcm = heard();
		int crossings = 0;
		for (int i = 2; i < pcm.length; i += 2)
			if ((sample(pcm, i) >= 0) != (sample(pcm, i - 2) >= 0))
				crossings++;
		// Each cycle crosses zero twice. For example, 500 crossings in 4000 samples (0.5 s) give
		// 250 cycles, so 500 / 2 * 8000 / 4000 = 500 Hz.
		double hz = crossings / 2.0 * 8000 / (pcm.length / 2);
		// The measured tone may differ from channel 2's tone by 10%.
		assertEquals("tone of channel 2", DvrDevice.toneOf(2), hz, DvrDevice.toneOf(2) * 0.1);

		p = open(sub);
		assertEquals(View.GONE, p.findViewById(R.id.button_stream_muteoff).getVisibility());
		click(p, R.id.button_stream_muteon);
		int before = heardBytes();
		ShadowMediaDispatcher d = device().getDispatchers().get(0);
		long handed = d.getAudioBytesWritten();
		// The stream keeps handing over audio, 4000 more bytes, while nothing more reaches the
		// AudioTrack.
		await("more audio from the stream", () -> d.getAudioBytesWritten() > handed + 4000);
		assertEquals("PCM after mute", before, heardBytes());
	}

	/** Two-way on sends the microphone's sound to the DVR in 164-byte ADPCM blocks; off ends it. */
	@Test
	public void streamPopupTalksToTheDvr() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int n;

			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				try {
					// Sleeping size / 16 ms paces reads like 8000 Hz 16-bit mono.
					Thread.sleep(size / 16); // a microphone gives 16 bytes a millisecond
				} catch (InterruptedException e) {
					return 0;
				}
				// A 500 Hz sine of amplitude 8000 in little-endian samples; n runs across calls,
				// so the phase is continuous. An odd last byte is skipped.
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 500 * n / 8000));
					b[off + i] = (byte) s;
					b[off + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		RemoteDVRActivity a = login().get();
		View sub = a.findViewById(R.id.button_subStream);
		View p = open(sub);
		assertEquals(View.GONE, p.findViewById(R.id.button_stream_twowayoff).getVisibility());
		click(p, R.id.button_stream_twowayon);
		// Waits until talking is on and at least four blocks have arrived.
		await("talk blocks", () -> device().isTalking() && device().getTalkBlocks().size() >= 4);
		for (byte[] block : device().getTalkBlocks())
			assertEquals(164, block.length);
		int peak = 0;
		// The fourth block is decoded; its peak must be near the tone's amplitude of 8000.
		for (short s : ImaAdpcm.decodeBlock(device().getTalkBlocks().get(3), 164))
			peak = Math.max(peak, Math.abs(s));
		assertTrue("microphone's tone in the block, peak " + peak, peak > 6000 && peak < 10000);

		p = open(sub);
		assertEquals(View.GONE, p.findViewById(R.id.button_stream_twowayon).getVisibility());
		click(p, R.id.button_stream_twowayoff); // joins the sending thread, then ends the talk
		assertFalse(device().isTalking());
		// Exactly one talk session took place.
		assertEquals(1, device().getTalkSessions());
	}

	/** Loss on the lost channels, motion on the moving ones, and their ends. */
	@Test
	public void statusPopupShowsLossAndMotion() {
		// Eight channels, loss on channel 3 and motion on 1 and 6, counted from 0 as rows reports
		// them.
		device().set("device.channels", "8");
		device().set("video.loss.channels", "3");
		device().set("video.motion.channels", "1,6");
		RemoteDVRActivity a = login().get();
		View p = open(a.findViewById(R.id.button_status));
		await("status of every channel", () -> rows(p).equals("N M N L N N M N"));
		// Rows 8 to 31, four ids apart, stay hidden.
		for (int i = 8; i < 32; i++)
			assertEquals(View.GONE, p.findViewById(R.id.button__status_ch00 + 4 * i).getVisibility());

		device().setVideoLoss(3, false);
		device().setMotion(6, false);
		device().setMotion(0, true);
		// Loss on 3 and motion on 6 end, and motion on 0 starts.
		await("status after changes", () -> rows(p).equals("M M N N N N N N"));
	}

	/** Each row's state: N normal, L loss, M motion (LM both). */
	private static String rows(View p) {
		// Row i starts at base id + 4 * i; +1 is normal, +2 loss and +3 motion, so a row showing
		// only loss reads "L". A hidden row returns a message instead, so the await keeps waiting.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			int row = R.id.button__status_ch00 + 4 * i;
			if (p.findViewById(row).getVisibility() != View.VISIBLE)
				return "row " + i + " hidden";
			s.append(i > 0 ? " " : "").append(shown(p, row + 1) ? "N" : "").append(shown(p, row + 2) ? "L" : "")
					.append(shown(p, row + 3) ? "M" : "");
		}
		return s.toString();
	}

	private static boolean shown(View p, int id) {
		return p.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** PTZ (on a PTZ channel in 1x1), relay and zoom screens; notify and unnotify on the DVR. */
	@Test
	public void controlPopupOpensScreensAndTurnsPushOnAndOff() {
		RemoteDVRActivity a = login().get();
		View control = a.findViewById(R.id.button_control);
		View p = open(control);
		assertTrue(p.findViewById(R.id.button_control_ptz).isEnabled());
		assertTrue(p.findViewById(R.id.button_control_relay).isEnabled());
		click(p, R.id.button_control_ptz);
		assertStarted(PTZActivity.class);
		click(open(control), R.id.button_control_relay);
		assertStarted(RelayActivity.class);
		click(open(control), R.id.button_control_zoom);
		assertStarted(ZoomActivity.class);

		a.findViewById(R.id.button_2x2).performClick();
		// In 2x2 the PTZ entry is disabled.
		assertFalse(open(control).findViewById(R.id.button_control_ptz).isEnabled());

		String id = GCMRegistrar.getRegistrationId(app());
		// The push registration id must be non-empty before notify is clicked.
		assertFalse(id.isEmpty());
		assertEquals(View.GONE, p.findViewById(R.id.button_control_unnotify).getVisibility());
		click(p, R.id.button_control_notify);
		// Waits until the device holds the id and the notify and unnotify buttons have swapped.
		await("push id registered", () -> device().getPushIds().contains(id)
				&& shown(p, R.id.button_control_unnotify) && !shown(p, R.id.button_control_notify));
		click(open(control), R.id.button_control_unnotify);
		await("push id removed", () -> device().getPushIds().isEmpty()
				&& shown(p, R.id.button_control_notify) && !shown(p, R.id.button_control_unnotify));
	}

	private static View open(View button) {
		button.performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static void click(View popup, int id) {
		View v = popup.findViewById(id);
		assertEquals(View.VISIBLE, v.getVisibility());
		v.performClick();
		assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
		idle();
	}

	private static void assertStarted(Class<?> cls) {
		// Takes the next started activity from the queue, so the checks must follow the order of
		// the starts.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	private int heardBytes() {
		int n = 0;
		for (byte[] b : heard(mHeard))
			n += b.length;
		return n;
	}

	private byte[] heard() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] b : heard(mHeard))
			out.write(b, 0, b.length);
		return out.toByteArray();
	}

	private static List<byte[]> heard(List<byte[]> list) {
		// A copy is made under the list's lock, because iterating a synchronized list needs manual
		// locking.
		synchronized (list) {
			return new ArrayList<byte[]>(list);
		}
	}

	private static int sample(byte[] pcm, int i) {
		// Little-endian: the low byte is masked and the high byte shifted with its sign; bytes
		// 0x30, 0xF8 give 0xF830 = -2000.
		return (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
	}
}
