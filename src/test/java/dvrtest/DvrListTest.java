/*
 * Tests of the DVR list, its form and login: adding a DVR and logging in, refusing a form with an
 * empty field, and reporting a wrong password. The static helpers drive TabsActivity and
 * DVRInformationActivity through Robolectric shadows and read the stored rows through the app's
 * content URI, so other tests in the package can reuse them. A new entry takes openNewForm, fill,
 * a save click and returnTo, in that order. The list only shows the row once the form's result has
 * been delivered back to it.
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
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import remote.iWatchDVR.DVRInformationActivity;
import remote.iWatchDVR.R;
import remote.iWatchDVR.RemoteDVRActivity;
import remote.iWatchDVR.TabsActivity;
import standin.DvrDevice;

/** Issue 3: the DVR list, the DVR form and login. */
@RunWith(RobolectricTestRunner.class)
public class DvrListTest {
	/**
	 * The device for the current test, fetched after each reset.
	 */
	private DvrDevice d;

	@Before
	public void setUp() {
		DvrDevice.reset();
		d = device();
	}

	@Test
	public void addDvrTapItAndLogIn() {
		ActivityController<RemoteDVRActivity> main = startApp();
		// The app opens the DVR list first after start.
		ActivityController<TabsActivity> tabs = startNext(TabsActivity.class);
		ActivityController<DVRInformationActivity> form = openNewForm(tabs);
		fill(form.get(), "Office", d.getHost(), Integer.toString(d.getPort()), d.getUser(), d.getPassword());
		form.get().findViewById(R.id.button_save).performClick();
		// A valid save finishes the form.
		assertTrue(form.get().isFinishing());
		returnTo(tabs, form);
		assertEquals("Office", rowText(tabs, 0, R.id.text_dvrname));
		assertEquals(d.getHost(), rowText(tabs, 0, R.id.text_host));

		pickDvr(main, tabs, 0);
		final RemoteDVRActivity a = main.get();
		// The stream exists and the progress bar is gone once the first frame is shown.
		await("the first live frame", () -> a.getStream() != null
				&& a.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		assertEquals(1, d.getLoginCount());
		// Login writes the device's channel count, version and uuid into the stored row.
		assertEquals(d.getChannelCount() + "|" + d.getVersion() + "|" + d.getUuid(), stored(0));
		assertEquals("Camera 1", ((TextView) a.findViewById(R.id.text_channelName)).getText().toString());
	}

	@Test
	public void emptyFieldIsRefusedAndNothingStored() {
		startApp();
		ActivityController<TabsActivity> tabs = startNext(TabsActivity.class);
		ActivityController<DVRInformationActivity> form = openNewForm(tabs);
		// no app on the phone scans QR codes: the button leaves the form open
		shadowOf(app()).checkActivities(true);
		form.get().findViewById(R.id.button_qrcode).performClick();
		// The host field is left empty.
		fill(form.get(), "Office", "", Integer.toString(d.getPort()), d.getUser(), d.getPassword());
		form.get().findViewById(R.id.button_save).performClick();
		idle();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no error dialog", alert);
		assertTrue(alert.isShowing());
		assertEquals(form.get().getString(R.string.msg_empty_dvr_info_field), shadowOf(alert).getMessage().toString());
		assertFalse(form.get().isFinishing());
		// Nothing was stored; endList closes the list.
		assertEquals(0, rowCount());
		endList(tabs);
	}

	@Test
	public void wrongPasswordShowsConnectFailed() {
		// The row goes straight into storage before the app starts, with a wrong password.
		addDvr("Office", d.getHost(), Integer.toString(d.getPort()), d.getUser(), "wrong");
		ActivityController<RemoteDVRActivity> main = startApp();
		pickDvr(main, startNext(TabsActivity.class), 0);
		final RemoteDVRActivity a = main.get();
		final String failed = a.getString(R.string.connetFailed);
		// The failure is shown as a progress dialog's message, so the latest dialog is read
		// through ShadowProgressDialog.
		await("the connetFailed message", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing()
					&& failed.equals(String.valueOf(((ShadowProgressDialog) shadowOf(dialog)).getMessage()));
		});
		assertEquals(1, d.getFailedLoginCount());
		assertFalse(d.isConnected());
		assertFalse(a.isFinishing());
		assertTrue(a.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		// A failed login stores nothing from the device: channel and version stay null and uuid is
		// empty.
		assertEquals("null|null|", stored(0));
	}

	static ActivityController<DVRInformationActivity> openNewForm(ActivityController<TabsActivity> tabs) {
		tabs.get().findViewById(R.id.button_new).performClick();
		ActivityController<DVRInformationActivity> form = startNext(DVRInformationActivity.class);
		// A new form must be opened with mode extra 1.
		assertEquals(1, form.get().getIntent().getIntExtra("mode", 0));
		return form;
	}

	static void fill(Activity form, String... values) {
		// Values fill name, host, port, user and password in this order; fewer than five values
		// throw.
		int[] ids = { R.id.text_name, R.id.text_host, R.id.text_port, R.id.text_user, R.id.text_password };
		for (int i = 0; i < ids.length; i++)
			((EditText) form.findViewById(ids[i])).setText(values[i]);
	}

	/** The form's answer goes back to the DVR list, which was waiting for it. */
	static void returnTo(ActivityController<TabsActivity> tabs, ActivityController<? extends Activity> form) {
		// The intent the list started for a result is delivered back with the form's result code
		// and data.
		android.content.Intent request = shadowOf(tabs.get()).getNextStartedActivityForResult().intent;
		shadowOf(tabs.get()).receiveResult(request, shadowOf(form.get()).getResultCode(), shadowOf(form.get()).getResultIntent());
		idle();
	}

	static String rowText(ActivityController<TabsActivity> tabs, int position, int id) {
		ListView list = (ListView) tabs.get().findViewById(R.id.dvrList);
		// Runs pending layout, so the list has child rows; a position counts laid-out rows.
		idle();
		View row = list.getChildAt(position);
		assertNotNull("no DVR row " + position, row);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int rowCount() {
		// The cursor is closed by try-with-resources; every row at the app's URI is counted.
		try (Cursor c = app().getContentResolver().query(dvrApp().getURI(), null, null, null, null)) {
			return c.getCount();
		}
	}

	/** channel|version|uuid of a stored row. */
	static String stored(int position) {
		try (Cursor c = app().getContentResolver().query(dvrApp().getURI(), null, null, null, null)) {
			assertTrue(c.moveToPosition(position));
			return c.getString(c.getColumnIndexOrThrow("channel")) + "|" + c.getString(c.getColumnIndexOrThrow("version"))
					+ "|" + c.getString(c.getColumnIndexOrThrow("uuid"));
		}
	}
}
