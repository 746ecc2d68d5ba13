/*
 * Tests for the PTZ, relay and zoom screens, run under Robolectric. Each test logs in through
 * AppDriver, opens one screen from the live screen's control popup and drives it with clicks and
 * synthesized touch events. It then checks the DvrDevice's recorded PTZ, relay and preset state
 * and the pixels of the rendered surface. The touch and pinch helpers share mDown, so every
 * gesture has to begin with an ACTION_DOWN. setUp resets the device before each test, and
 * zoomViewStaysInsidePicture checks ZoomState's clamping directly, with no screen.
 */
package dvrtest;

import static dvrtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.Native.PeerSDK.RelayPole;
import remote.iWatchDVR.PTZActivity;
import remote.iWatchDVR.R;
import remote.iWatchDVR.RelayActivity;
import remote.iWatchDVR.RemoteDVRActivity;
import remote.iWatchDVR.ZoomActivity;
import remote.iWatchDVR.ZoomState;
import standin.DvrDevice;
import standin.ShadowNativeGLRender;

/** The PTZ, relay and zoom screens, opened from the live screen's control popup. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {
	/**
	 * Down time of the current gesture. touch and pinch set it on ACTION_DOWN and reuse it for
	 * each later event, so the view sees one continuous gesture; a MOVE or UP sent first would
	 * carry the previous gesture's time.
	 */
	private long mDown;

	@Before
	public void setUp() {
		// Clears device state and settings made with set(), so values from one test never reach
		// the next.
		DvrDevice.reset();
	}

	@Test
	public void ptzScreenSteersTheCamera() {
		DvrDevice.get().set("ptz.presets.first", "1"); // presets 1..8: preset 2 is the grid's second item
		PTZActivity a = open(R.id.button_control_ptz, PTZActivity.class).get();
		DvrDevice d = device();
		// Polls until the centre of the 4:3 picture has channel 0's colour, so video is running
		// before any touch is sent.
		await("PTZ video of channel 0", () -> centre(a) == DvrDevice.colorOf(0));
		await("the channel name", () -> "Camera 1".equals(text(a, R.id.text_channelName)));

		// a drag to the right pans the camera while the finger is down; lifting it stops
		GLPanel panel = panel(a);
		// Two 30 px moves to the right with y fixed, so only the pan axis, index 0, is expected to
		// change.
		touch(panel, MotionEvent.ACTION_DOWN, 100, 100);
		touch(panel, MotionEvent.ACTION_MOVE, 130, 100);
		touch(panel, MotionEvent.ACTION_MOVE, 160, 100);
		// Both the motion and the position on axis 0 must be positive: the camera is moving and
		// has already moved right while the finger is still down.
		await("the camera pans", () -> d.getPtzMotion(0)[0] > 0 && d.getPtzPosition(0)[0] > 0);
		touch(panel, MotionEvent.ACTION_UP, 160, 100);
		await("the camera stops", () -> !d.isPtzMoving(0));

		// each lens button moves its axis for as long as it is held; a pair acts in opposite ways
		int[] buttons = { R.id.button_ptz_zoomIn, R.id.button_ptz_zoomOut, R.id.button_ptz_irisOpen,
				R.id.button_ptz_irisClose, R.id.button_ptz_focusIn, R.id.button_ptz_focusOut };
		double[] held = new double[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			View b = a.findViewById(buttons[i]);
			// Buttons come in pairs, so i / 2 picks the axis: 0 and 1 give axis 2 (zoom), 2 and 3
			// give axis 3 (iris), 4 and 5 give axis 4 (focus).
			int axis = 2 + i / 2;
			double before = d.getPtzPosition(0)[axis];
			touch(b, MotionEvent.ACTION_DOWN, 5, 5);
			// A change of more than 1.5 units proves the motion continues while the button is
			// held, not just a single step per press.
			await("button " + i + " keeps acting", () -> Math.abs(d.getPtzPosition(0)[axis] - before) > 1.5);
			// Motion is sampled before release, while the axis is still moving.
			held[i] = d.getPtzMotion(0)[axis];
			touch(b, MotionEvent.ACTION_UP, 5, 5);
			await("button " + i + " stops on release", () -> !d.isPtzMoving(0));
			// After the second button of a pair, the two held motions must have opposite signs;
			// for example +1 and -1 give a product of -1. A zero motion fails this.
			if (i % 2 == 1)
				assertTrue(held[i] * held[i - 1] < 0);
		}

		// set preset 2 here, move away, go to preset 2: the camera comes back
		double[] here = d.getPtzPosition(0);
		// With the first preset set to 1, pickPreset's position is 2 - 1 = 1, the grid's second
		// item; here was captured before storing.
		pickPreset(a, R.id.button_ptz_setPreset, 2);
		await("preset 2 stored", () -> d.getPtzPreset(0, 2) != null);
		touch(a.findViewById(R.id.button_ptz_zoomIn), MotionEvent.ACTION_DOWN, 5, 5);
		// The zoom must go more than 1 unit past the stored value, so the return to the preset can
		// be measured.
		await("zoomed away", () -> d.getPtzPosition(0)[2] > here[2] + 1);
		touch(a.findViewById(R.id.button_ptz_zoomIn), MotionEvent.ACTION_UP, 5, 5);
		await("stopped", () -> !d.isPtzMoving(0));
		pickPreset(a, R.id.button_ptz_goPreset, 2);
		// Arrays.equals needs every axis to match the stored position exactly, with no tolerance.
		await("back at preset 2", () -> Arrays.equals(here, d.getPtzPosition(0)));
	}

	@Test
	public void relayScreenFiresRelaysAndChangesGrid() {
		RelayActivity a = open(R.id.button_control_relay, RelayActivity.class).get();
		DvrDevice d = device();
		// Click listeners on the relay buttons show that the screen has finished its setup.
		await("relay buttons", () -> a.findViewById(R.id.button_relay_relay0).hasOnClickListeners());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_relay_relay1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button_relay_relay2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button_relay_relay3).getVisibility());

		// relay 1 for 3 seconds: on at once, off after 3 s
		a.findViewById(R.id.button_relay_relay0).performClick();
		// The start time is taken before the 3-second choice is clicked; 2900 ms leaves 100 ms of
		// slack below 3000.
		long start = System.currentTimeMillis();
		// The relay choice popup is reached through the activity's mRelayPopup field by
		// reflection.
		popupView(a, "mRelayPopup", R.id.button_relay_3sec).performClick();
		await("relay 1 on", () -> d.isRelayOn(0));
		assertFalse(d.isRelayOn(1));
		await("relay 1 off", () -> !d.isRelayOn(0));
		assertTrue(System.currentTimeMillis() - start >= 2900);

		// the grid buttons change the picture as on the main screen
		await("video of channel 0", () -> centre(a) == DvrDevice.colorOf(0));
		a.findViewById(R.id.button_relay_2x2).performClick();
		ShadowNativeGLRender r = render(a);
		// Cells follow row-major order: channels 0 and 1 on the top row, 2 and 3 on the bottom
		// row.
		await("2x2 picture", () -> quarter(r, 0, 0) == DvrDevice.colorOf(0) && quarter(r, 1, 0) == DvrDevice.colorOf(1)
				&& quarter(r, 0, 1) == DvrDevice.colorOf(2) && quarter(r, 1, 1) == DvrDevice.colorOf(3));
		a.findViewById(R.id.button_relay_1x1).performClick();
		// In 1x1 the bottom-right quarter also shows channel 0, so the single channel fills the
		// whole picture.
		await("1x1 picture", () -> quarter(r, 1, 1) == DvrDevice.colorOf(0));
	}

	@Test
	public void poleRelaySwitchesByPopup() {
		// Set before login, so the device reports this pole setting from the start.
		device().set("relay.poles", Integer.toString(RelayPole.NO));
		RelayActivity a = open(R.id.button_control_relay, RelayActivity.class).get();
		DvrDevice d = device();
		await("relay buttons", () -> a.findViewById(R.id.button_relay_relay1).hasOnClickListeners());
		a.findViewById(R.id.button_relay_relay1).performClick();
		popupView(a, "mRelayPopup", R.id.button_relay_nc).performClick();
		await("NC closes relay 2", () -> d.isRelayOn(1));
		a.findViewById(R.id.button_relay_relay1).performClick();
		popupView(a, "mRelayPopup", R.id.button_relay_no).performClick();
		// NC, then NO gives relay index 1 two switches and leaves it off.
		await("NO opens relay 2", () -> !d.isRelayOn(1) && d.getRelaySwitches(1) == 2);
		a.findViewById(R.id.button_relay_relay1).performClick();
		popupView(a, "mRelayPopup", R.id.button_relay_auto).performClick();
		// Auto turns the off relay on, making three switches; relay 0 must not be switched at all.
		await("Auto flips relay 2", () -> d.isRelayOn(1) && d.getRelaySwitches(1) == 3);
		assertEquals(0, d.getRelaySwitches(0));
	}

	@Test
	public void zoomScreenPinchesPansAndRotates() {
		// The controller is kept because configurationChange is needed later in this test.
		ActivityController<ZoomActivity> c = open(R.id.button_control_zoom, ZoomActivity.class);
		ZoomActivity a = c.get();
		GLPanel panel = panel(a);
		ShadowNativeGLRender r = render(a);
		int w = r.getWidth(), h = r.getHeight();
		// the whole picture: channel 0 on top (4:3, full width), black below
		await("zoom video of channel 0", () -> r.getPixel(10, 10) == DvrDevice.colorOf(0));
		assertEquals(DvrDevice.BLACK, r.getPixel(w - 1, h - 1));

		// spreading two fingers near the top left zooms into the channel's picture there
		for (int i = 0; i < 3; i++) {
			// Fingers at x 10 and 190 around (100, 60); the first finger goes down alone.
			pinch(panel, MotionEvent.ACTION_DOWN, 100, 60, 90);
			// The second pointer, index 1, goes down, with its index shifted into the action bits.
			pinch(panel, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 60, 90);
			// The spread grows from 200 px to 600 px in steps of 40 px.
			for (int d = 100; d <= 300; d += 20)
				pinch(panel, MotionEvent.ACTION_MOVE, 100, 60, d);
			pinch(panel, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 60, 300);
			// The last finger lifts at -200, which is 100 - 300, where the first finger ended.
			// Three rounds add up the zoom.
			touch(panel, MotionEvent.ACTION_UP, -200, 60);
		}
		RectF zoomed = panel.getZoomState().getZoomView();
		// The view must be narrower than a third of the surface and still contain the pinch centre
		// (100, 60).
		assertTrue("zoomed " + zoomed, zoomed.width() < w / 3 && zoomed.contains(100, 60));
		// The zoomed picture now fills the surface, so the corner that was black shows channel 0.
		assertEquals(DvrDevice.colorOf(0), r.getPixel(w - 1, h - 1));

		// dragging up pans the view down, to the picture's lower edge and no further
		for (int i = 0; i < 6; i++) {
			// Six drags of 400 px upwards are more than enough to reach the clamp at the lower
			// edge.
			touch(panel, MotionEvent.ACTION_DOWN, 160, 400);
			for (int y = 350; y >= 0; y -= 50)
				touch(panel, MotionEvent.ACTION_MOVE, 160, y);
			touch(panel, MotionEvent.ACTION_UP, 160, 0);
		}
		RectF panned = panel.getZoomState().getZoomView();
		// Panning keeps the size of the view; its bottom stops at the surface height.
		assertEquals(zoomed.width(), panned.width(), 0.01);
		assertEquals(h, panned.bottom, 0.01);
		// At that position the top of the view lies below the picture, in the black band.
		assertEquals(DvrDevice.BLACK, r.getPixel(0, 0));

		// rotation keeps the zoom page, with a new zoomable panel that shows the video
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = new Configuration(a.getResources().getConfiguration());
		c.configurationChange(land);
		// The controller still holds the same instance, so the activity is not recreated on
		// rotation.
		assertSame(a, c.get());
		// Runs pending work, then gives the new layout's surfaces sizes before any pixel is read.
		idle();
		showSurfaces(a);
		GLPanel turned = panel(a);
		assertNotSame(panel, turned);
		assertNull(a.findViewById(R.id.button_relay_1x1));
		assertTrue(turned.isZoomable());
		assertNotNull(turned.getZoomState());
		ShadowNativeGLRender r2 = render(a);
		// Samples the centre of the new surface.
		await("video after rotation", () -> r2.getPixel(r2.getWidth() / 2, r2.getHeight() / 2) == DvrDevice.colorOf(0));
	}

	@Test
	public void zoomViewStaysInsidePicture() {
		ZoomState s = new ZoomState(new android.graphics.Rect(-10, 5, 500, 100), new remote.iWatchDVR.Type.Size(400, 300));
		// The start rect is clamped to the 400x300 picture: left -10 becomes 0 and right 500
		// becomes 400, while 5 and 100 are kept.
		assertEquals(new RectF(0, 5, 400, 100), s.getZoomView());
		int[] changes = { 0 };
		s.addObserver((o, arg) -> changes[0]++);
		// A 100x75 view at (350, 250) would reach (450, 325), so it is moved back to end at (400,
		// 300). The size is kept and the position shifted.
		s.setZoomView(350, 250, 100, 75);
		assertEquals(new RectF(300, 225, 400, 300), s.getZoomView());
		// From left 300, a pan of -1000 stops at 0. A pan of 30 down from top 225 would pass the
		// bottom, so top stays 225.
		s.setZoomViewPanTile(-1000, 30);
		assertEquals(new RectF(0, 225, 100, 300), s.getZoomView());
		// Left 0 + 50 gives 50, and top 225 - 500 stops at 0.
		s.setZoomViewPanTile(50, -500);
		assertEquals(new RectF(50, 0, 150, 75), s.getZoomView());
		// A view larger than the picture shrinks to the whole 400x300.
		s.setZoomView(-20, -20, 800, 900);
		assertEquals(new RectF(0, 0, 400, 300), s.getZoomView());
		// Each of the four setters notified the observer once; it was added after construction.
		assertEquals(4, changes[0]);
	}

	/**
	 * Logs in, opens the control popup, checks that the entry is enabled, clicks it and returns
	 * the controller of the activity it started.
	 */
	private <T extends Activity> ActivityController<T> open(int entry, Class<T> cls) {
		ActivityController<RemoteDVRActivity> main = login();
		main.get().findViewById(R.id.button_control).performClick();
		View item = popupView(main.get(), "mControlPopup", entry);
		assertTrue(item.isEnabled());
		item.performClick();
		return startNext(cls);
	}

	private void pickPreset(PTZActivity a, int button, int preset) {
		a.findViewById(button).performClick();
		// Lets the preset dialog show before the latest alert dialog is read.
		idle();
		GridView grid = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ptz_preset_grid);
		int position = preset - device().getFirstPreset();
		// The item at the computed position must be the preset's number as text, which confirms
		// the offset from the first preset.
		assertEquals(Integer.toString(preset), grid.getAdapter().getItem(position));
		// getChildAt indexes laid-out children, so this relies on the grid showing its items from
		// the first position.
		grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
	}

	private void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			mDown = now;
		// A single-pointer event with no meta state; recycle returns it to the pool, and idle runs
		// what the view posted.
		MotionEvent e = MotionEvent.obtain(mDown, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** Two fingers at (cx - d, cy) and (cx + d, cy). */
	private void pinch(View v, int action, float cx, float cy, float d) {
		// Only ACTION_DOWN carries one pointer; every other event, including POINTER_DOWN and
		// POINTER_UP, carries both. The final UP is sent through touch.
		int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		if (n == 1)
			mDown = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids 0 and 1 match the pointer index 1 encoded into POINTER_DOWN and POINTER_UP.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? cx - d : cx + d;
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Precision 1, device 0, edge flags 0 and flags 0, with touchscreen as the source.
		MotionEvent e = MotionEvent.obtain(mDown, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0,
				android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	private static int centre(Activity a) {
		ShadowNativeGLRender r = render(a);
		// y = w * 3 / 8 is half the 4:3 band's height, the middle of the picture rather than of
		// the surface; for w 480 that is (240, 180).
		return r.getPixel(r.getWidth() / 2, r.getWidth() * 3 / 8);
	}

	/** The centre of a quarter of the 1x1 picture (portrait: full width, 4:3). */
	private static int quarter(ShadowNativeGLRender r, int col, int row) {
		// For w 480, h is 360, and col 1, row 1 gives (360, 225): centred across and an eighth of
		// the picture height into the quarter.
		int w = r.getWidth(), h = w * 3 / 4;
		return r.getPixel(w / 4 + col * w / 2, h / 8 + row * h / 2);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A view of a popup that the object keeps in a field, found through the popup's root view. */
	private static View popupView(Object owner, String field, int id) {
		Object popup = field(owner, field);
		assertNotNull(field, popup);
		// The popup object's own mRootView field holds its inflated views.
		View v = ((View) field(popup, "mRootView")).findViewById(id);
		assertNotNull("popup view " + id, v);
		return v;
	}

	private static Object field(Object o, String name) {
		// Walks up the class chain, so fields declared in a superclass are found; a missing name
		// continues with the superclass, and at the top it fails with AssertionError.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
