package dvrtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.DisplayActivity;
import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.R;
import remote.iWatchDVR.RemoteDVRActivity;
import remote.iWatchDVR.RemoteDVRApplication;
import remote.iWatchDVR.TabsActivity;
import standin.AppLauncher;
import standin.DvrDevice;
import standin.ShadowNativeGLRender;

/**
 * Plays the phone for the tests: runs the main looper, waits for the app's threads, follows the
 * activities that the app starts and gives GL panels their surfaces.
 */
public final class AppDriver {
	public static final long TIMEOUT_MS = 15000;

	private AppDriver() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static RemoteDVRApplication dvrApp() {
		return (RemoteDVRApplication) RuntimeEnvironment.getApplication();
	}

	public static DvrDevice device() {
		return DvrDevice.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, or fails after TIMEOUT_MS.
	 */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Lets the app's threads run for a while with the main looper turning.
	 */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/**
	 * The activity that the app started last, which must be of the given class, built and shown.
	 */
	public static <T extends Activity> ActivityController<T> startNext(Class<T> cls) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return show(Robolectric.buildActivity(cls, intent));
	}

	public static <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
		controller.setup();
		idle();
		showSurfaces(controller.get());
		return controller;
	}

	/**
	 * The window system's part: every GL panel of the activity gets its surface.
	 */
	public static void showSurfaces(Activity activity) {
		for (GLPanel panel : panels(activity)) {
			// A screen on a live peer hands its panel to the dispatcher when the surface comes, so
			// the surface comes once the screen's Event thread has set the dispatcher up.
			if (activity instanceof DisplayActivity && dvrApp().getPeer() != null)
				await("the screen's dispatcher", () -> ((DisplayActivity) activity).getMediaDispatcher() != null);
			AppLauncher.showSurface(panel);
		}
	}

	public static GLPanel panel(Activity activity) {
		return (GLPanel) activity.findViewById(R.id.glpanel);
	}

	public static ShadowNativeGLRender render(Activity activity) {
		return Shadow.extract(panel(activity).getRender());
	}

	private static java.util.List<GLPanel> panels(Activity activity) {
		java.util.List<GLPanel> out = new java.util.ArrayList<GLPanel>();
		GLPanel panel = panel(activity);
		if (panel != null)
			out.add(panel);
		return out;
	}

	public static Uri addDvr(String name, String host, String port, String user, String password) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("host", host);
		values.put("port", port);
		values.put("user", user);
		values.put("password", password);
		values.put("uuid", "");
		return app().getContentResolver().insert(dvrApp().getURI(), values);
	}

	/**
	 * Starts the app: RemoteDVRActivity shows and asks for the DVR list at once.
	 */
	public static ActivityController<RemoteDVRActivity> startApp() {
		return show(Robolectric.buildActivity(RemoteDVRActivity.class));
	}

	/**
	 * Taps row `position` of the DVR list, hands its answer back to the main screen and ends the
	 * finished list as the system does.
	 */
	public static void pickDvr(ActivityController<RemoteDVRActivity> main, ActivityController<TabsActivity> tabs, int position) {
		ListView list = (ListView) tabs.get().findViewById(R.id.dvrList);
		idle();
		View row = list.getChildAt(position);
		assertNotNull("no DVR row " + position, row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		assertTrue(tabs.get().isFinishing());
		Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		shadowOf(main.get()).receiveResult(request, shadowOf(tabs.get()).getResultCode(), shadowOf(tabs.get()).getResultIntent());
		endList(tabs);
	}

	/**
	 * Ends the DVR list as the system does. Activity.onDestroy closes its managed cursors, but
	 * Robolectric's ShadowActivity keeps them apart, so they are closed here.
	 */
	public static void endList(ActivityController<TabsActivity> tabs) {
		tabs.pause().stop().destroy();
		for (Cursor c : shadowOf(tabs.get()).getManagedCursors())
			c.close();
	}

	/**
	 * Starts the app, stores the stand-in DVR in the list, picks it, and waits until the live view
	 * shows its first frame.
	 */
	public static ActivityController<RemoteDVRActivity> login() {
		DvrDevice d = device();
		addDvr("Stand-in DVR", d.getHost(), Integer.toString(d.getPort()), d.getUser(), d.getPassword());
		ActivityController<RemoteDVRActivity> main = startApp();
		ActivityController<TabsActivity> tabs = startNext(TabsActivity.class);
		pickDvr(main, tabs, 0);
		final RemoteDVRActivity activity = main.get();
		await("the first live frame", () -> activity.getStream() != null
				&& activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
				&& activity.findViewById(R.id.button_status).hasOnClickListeners());
		return main;
	}
}
