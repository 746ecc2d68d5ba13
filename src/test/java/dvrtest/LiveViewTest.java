package dvrtest;

import static dvrtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.R;
import remote.iWatchDVR.RemoteDVRActivity;
import standin.DvrDevice;
import standin.ShadowNativeGLRender;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/** setChannelMask calls seen at the last step. */
	private static int sCalls;

	@Before
	public void setUp() {
		DvrDevice.reset();
	}

	/** Login, 2x2, 2x2 again (next page), double tap on a cell: picture, name and mask follow. */
	@Test
	public void liveViewShowsGridsPagesAndTappedChannel() {
		RemoteDVRActivity a = login().get();
		expect(a, 1, 1, "Camera 1", 1, 0);

		a.findViewById(R.id.button_2x2).performClick();
		expect(a, 0xF, 0, a.getString(R.string._2x2_ch0), 2, 0, 1, 2, 3);
		ShadowNativeGLRender r = render(a);
		int w = r.getWidth(), h = w * 3 / 4;
		assertEquals("frame line between cells", 0xFFFFFFFF, r.getPixel(w / 2, h / 6));

		a.findViewById(R.id.button_2x2).performClick();
		expect(a, 0xF0, 0, a.getString(R.string._2x2_ch1), 2, 4, 5, 6, 7);

		doubleTap(panel(a), w * 3 / 4, h * 3 / 4); // the bottom right cell: channel 7
		expect(a, 0x80, 0x80, "Camera 8", 1, 7);
	}

	/** Page wrap, divide changes that keep the current channel, and the mask of each page. */
	@Test
	public void gridPagesWrapKeepTheChannelAndMaskTheirChannels() {
		device().set("device.channels", "10");
		RemoteDVRActivity a = login().get();
		View b2 = a.findViewById(R.id.button_2x2), b3 = a.findViewById(R.id.button_3x3),
				b4 = a.findViewById(R.id.button_4x4), b1 = a.findViewById(R.id.button_1x1);
		step(a, 1, 1, "Camera 1", 0);

		a.gotoNextVisual(1, 9);
		step(a, 0x200, 0x200, "Camera 10", 1);
		b2.performClick(); // page 2 holds channel 9 and only channels 8 and 9
		step(a, 0x300, 0, a.getString(R.string._2x2_ch2), 1);
		b2.performClick(); // wraps to the first page
		step(a, 0xF, 0, a.getString(R.string._2x2_ch0), 1);
		a.gotoNextVisual(4, -1); // below the first page: the last one
		step(a, 0x300, 0, a.getString(R.string._2x2_ch2), 1);
		b1.performClick(); // the page's first channel alone
		step(a, 0x100, 0x100, "Camera 9", 1);
		b3.performClick(); // 3x3 pages hold 8 channels: channel 8 is on the second
		step(a, 0x300, 0, "CH9-CH16", 1);
		b3.performClick();
		step(a, 0xFF, 0, "CH1-CH8", 1);
		b4.performClick();
		step(a, 0x3FF, 0, a.getString(R.string._4x4_ch0), 1);
		b4.performClick(); // a single 4x4 page: nothing changes and no mask goes out
		b1.performClick();
		step(a, 1, 1, "Camera 1", 1);
		b1.performClick(); // 1x1 again: the next channel
		step(a, 2, 2, "Camera 2", 1);
	}

	/** Long press gives the page popup; rotation re-lays the screen in the same grid; back releases. */
	@Test
	public void pagePopupRotationAndBack() {
		ActivityController<RemoteDVRActivity> main = login();
		RemoteDVRActivity a = main.get();
		assertTrue(a.findViewById(R.id.button_2x2).performLongClick());
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View pages = popup.getContentView();
		assertEquals(View.VISIBLE, pages.findViewById(R.id.button__quad_ch00 + 3).getVisibility());
		assertEquals(View.GONE, pages.findViewById(R.id.button__quad_ch00 + 4).getVisibility());
		pages.findViewById(R.id.button__quad_ch00 + 2).performClick();
		assertFalse(popup.isShowing());
		expect(a, 0xF00, 0, a.getString(R.string._2x2_ch2), 2, 8, 9, 10, 11);

		GLPanel portrait = panel(a);
		int calls = device().getMaskCalls();
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = a.getResources().getConfiguration();
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, land.orientation);
		main.configurationChange(land);
		idle();
		showSurfaces(a);
		assertNotSame(portrait, panel(a));
		ShadowNativeGLRender r = render(a);
		assertTrue("landscape surface " + r.getWidth() + "x" + r.getHeight(), r.getWidth() > r.getHeight());
		expect(a, 0xF00, 0, a.getString(R.string._2x2_ch2), 2, 8, 9, 10, 11);
		assertEquals(calls, device().getMaskCalls());

		a.onBackPressed();
		assertTrue(a.isFinishing());
		main.pause().stop().destroy();
		await("stream, dispatcher and peer released", () -> device().getStreams().isEmpty()
				&& device().getDispatchers().isEmpty() && device().getPeers().isEmpty());
		assertEquals(1, device().getCleanupCount());
	}

	@Test
	public void fourChannelsOffer1x1And2x2Only() {
		device().set("device.channels", "4");
		RemoteDVRActivity a = login().get();
		assertTrue(a.findViewById(R.id.button_2x2).isEnabled());
		assertFalse(a.findViewById(R.id.button_3x3).isEnabled());
		assertFalse(a.findViewById(R.id.button_4x4).isEnabled());
	}

	/**
	 * Waits until the stream has the masks and the name shows, then until each cell of the n x n
	 * grid (4:3 over the width in portrait, the whole surface in landscape) shows its channel.
	 */
	private static void expect(RemoteDVRActivity a, int video, int audio, String name, int n, int... channels) {
		step(a, video, audio, name, 0);
		ShadowNativeGLRender r = render(a);
		await("cells showing channels " + java.util.Arrays.toString(channels), () -> {
			int w = r.getWidth(), h = r.getWidth() < r.getHeight() ? w * 3 / 4 : r.getHeight();
			for (int k = 0; k < channels.length; k++)
				if (r.getPixel((2 * (k % n) + 1) * w / (2 * n), (k / n) * h / n + h / (3 * n)) != DvrDevice.colorOf(channels[k]))
					return false;
			return true;
		});
	}

	/**
	 * Waits until the stream's last masks are these and the name shows; with newCalls 1, this
	 * change must be the only setChannelMask since the last step.
	 */
	private static void step(RemoteDVRActivity a, int video, int audio, String name, int newCalls) {
		TextView text = (TextView) a.findViewById(R.id.text_channelName);
		DvrDevice d = device();
		await("mask " + Integer.toHexString(video) + " and name " + name, () -> d.getLastVideoMask() == video
				&& d.getLastAudioMask() == audio && name.equals(text.getText().toString()));
		if (newCalls > 0)
			assertEquals("setChannelMask calls", sCalls + newCalls, d.getMaskCalls());
		sCalls = d.getMaskCalls();
	}

	private static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		for (long down : new long[] { t, t + 100 }) {
			v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle();
	}
}
