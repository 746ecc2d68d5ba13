/*
 * Tests push notifications from the DVR and the connection-lost path. Turning push on sends the
 * app's GCM registration id to the device. An alarm raised on the device posts one notification,
 * whose intent goes to the activity in front; that activity asks to connect and then shows the
 * alarm's channel alone. front() fakes the ActivityManager's task list and deliver() hands an
 * intent to a running activity as the system would. field() and popupView() reach private fields
 * by reflection, walking superclasses.
 */
package dvrtest;

import static dvrtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import remote.iWatchDVR.R;
import remote.iWatchDVR.RemoteDVRActivity;
import remote.iWatchDVR.TabsActivity;
import standin.DvrDevice;

/** Issue 10: push notifications from the DVR, and the connection-lost path. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	/**
	 * Set in setUp; the static helpers use d(), which reads the same device.
	 */
	private DvrDevice d;

	@Before
	public void setUp() {
		DvrDevice.reset();
		d = device();
	}

	@Test
	public void alarmNotificationShowsItsChannelLive() throws Exception {
		ActivityController<RemoteDVRActivity> main = login();
		RemoteDVRActivity a = main.get();
		a.findViewById(R.id.button_control).performClick();
		// The control popup is a private field of the activity; its button is found through the
		// popup's own root view.
		View notify = popupView(field(a, "mControlPopup"), R.id.button_control_notify);
		assertEquals(View.VISIBLE, notify.getVisibility());
		notify.performClick();
		awaitPushOn();
		// Makes the live view the top activity, as the app will see through ActivityManager.
		front(RemoteDVRActivity.class);

		// Channel index 2 is CH3.
		Intent open = alarm(2, 2, "Motion on CH3");
		deliver(main, open);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// The message is the alarm text, a newline, the connect prompt, host:port and "?".
		assertEquals("Motion on CH3\n" + a.getString(R.string.connectTo) + d.getHost() + ":" + d.getPort() + "?",
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitChannelAlone(a, 2);
		// The existing session is reused: still one login.
		assertEquals(1, d.getLoginCount());
	}

	@Test
	public void lostConnectionShowsErrorAndFinishes() {
		ActivityController<RemoteDVRActivity> main = login();
		RemoteDVRActivity a = main.get();
		front(RemoteDVRActivity.class);
		d.dropConnection();

		Intent error = shadowOf(app()).getNextStartedActivity();
		assertNotNull("the app started nothing", error);
		// Each started intent must be an error intent for the live view; delivering it may start
		// another, so the loop runs until none is left.
		for (; error != null; error = shadowOf(app()).getNextStartedActivity()) {
			assertEquals(RemoteDVRActivity.class.getName(), error.getComponent().getClassName());
			assertTrue(error.getBooleanExtra("NPeerError", false));
			deliver(main, error);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.errorOccured), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Confirming the error makes the app send itself an NFinish intent.
		Intent finish = shadowOf(app()).getNextStartedActivity();
		assertTrue(finish.getBooleanExtra("NFinish", false));
		deliver(main, finish);
		assertTrue(a.isFinishing());
		main.pause().stop().destroy();
		// Device peers gone and a cleanup counted show the connection was released.
		await("the peer released", () -> d.getPeers().isEmpty() && d.getCleanupCount() > 0);
	}

	@Test
	public void notificationWhileDisconnectedConnectsAndShowsChannel() {
		// An earlier session turned push on, then the user left the app.
		ActivityController<RemoteDVRActivity> first = login();
		first.get().EnablePushNotification(true);
		awaitPushOn();
		first.get().onBackPressed();
		first.pause().stop().destroy();
		await("the first session's peer released", () -> d.getPeers().isEmpty());
		// Clears the earlier starts so the assertNull below sees only what the notification
		// causes.
		shadowOf(app()).clearNextStartedActivities();

		Intent open = alarm(2, 2, "Motion on CH3");
		// With no session running, the notification opens the live view directly.
		assertEquals(RemoteDVRActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<RemoteDVRActivity> main = show(Robolectric.buildActivity(RemoteDVRActivity.class, open));
		awaitChannelAlone(main.get(), 2);
		// One login from the first session and one made for the notification.
		assertEquals(2, d.getLoginCount());
		assertNull("the DVR list was opened", shadowOf(app()).getNextStartedActivity());
		// back from another screen, the handled notification asks nothing again
		main.pause().resume();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dvrListInFrontHandsNotificationToLiveView() {
		ActivityController<RemoteDVRActivity> main = login();
		main.get().EnablePushNotification(true);
		awaitPushOn();
		main.get().findViewById(R.id.button_home).performClick();
		ActivityController<TabsActivity> tabs = startNext(TabsActivity.class);
		main.pause();
		front(TabsActivity.class);

		Intent open = alarm(2, 2, "Motion on CH3");
		// With the DVR list in front, the notification goes to TabsActivity instead.
		assertEquals(TabsActivity.class.getName(), open.getComponent().getClassName());
		deliver(tabs, open);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no confirm dialog on the DVR list", confirm != null && confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent toMain = shadowOf(app()).getNextStartedActivity();
		assertEquals(RemoteDVRActivity.class.getName(), toMain.getComponent().getClassName());
		endList(tabs); // CLEAR_TOP ends the list above the live view
		// The live view gets the forwarded intent and resumes.
		main.newIntent(toMain).resume();
		awaitChannelAlone(main.get(), 2);
	}

	private void awaitPushOn() {
		final String id = GCMRegistrar.getRegistrationId(app());
		// An empty id would mean GCM registration did not complete.
		assertTrue(id.length() > 0);
		await("push registered", () -> d.getPushIds().contains(id));
	}

	/** Raises the alarm on the device and opens the one notification that it posts. */
	private Intent alarm(int channel, int type, String text) {
		// The device must report 1 for this alarm, and exactly one notification must be posted.
		assertEquals(1, d.raiseAlarm(channel, type, text));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals(text, all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The intent saved in the notification's PendingIntent; its NId must be non-negative.
		Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
		assertTrue(open.getIntExtra("NId", -1) >= 0);
		return open;
	}

	private static void awaitChannelAlone(final RemoteDVRActivity a, final int channel) {
		final String name = d().getChannelName(channel);
		// Single division, the visual on that channel, its name shown, and the device last asked
		// for that channel's bit alone.
		await("channel " + channel + " alone", () -> a.getPreference() != null && a.getPreference().getDivide() == 1
				&& a.getPreference().getVisualID() == channel
				&& name.equals(((TextView) a.findViewById(R.id.text_channelName)).getText().toString())
				&& d().getLastVideoMask() == 1 << channel);
	}

	private static DvrDevice d() {
		return DvrDevice.get();
	}

	/** The phone's activity manager: this app's activity of the given class is in front. */
	private static void front(Class<?> cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), cls);
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		// Replaces the task list with one task whose top is cls.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** The phone hands an intent to a running singleTask activity: pause, new intent, resume. */
	private static void deliver(ActivityController<? extends Activity> c, Intent intent) {
		// pause, newIntent and resume follow the order the system uses; idle then runs the work
		// they post.
		c.pause().newIntent(intent).resume();
		idle();
	}

	private static Object field(Object o, String name) throws Exception {
		// Walks up from the object's class so fields declared in a superclass are found; only
		// NoSuchFieldException moves on.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	private static View popupView(Object popup, int id) throws Exception {
		// mRootView is the popup's private content view.
		return ((View) field(popup, "mRootView")).findViewById(id);
	}
}
