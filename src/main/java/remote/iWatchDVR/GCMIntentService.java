/*
 * Turns each push message into a notification for a known DVR. The message's uuid is looked up
 * through the DVR provider, and a message from an unknown DVR is logged and dropped. The
 * notification's intent carries the alarm's type, channel, time and text plus the DVR's login
 * columns. It targets this app's activity in front, or else RemoteDVRActivity. A shared counter
 * gives each notification its own id.
 */
package remote.iWatchDVR;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the DVRs' push messages and shows each as a notification that opens the screen in
 * front (or RemoteDVRActivity) with the DVR's login and the alarm's channel and time.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public static final String TAG = "__GCMIntentService__";
	public static final String CHANNEL_ID = "alarms";

	/**
	 * Next notification id; it is read and incremented under the class lock, so two messages
	 * handled at once never get the same id.
	 */
	private static int sNotificationId = 0;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
		Cursor c = getContentResolver().query(app.getURIByUuid(message.getStringExtra("uuid")), null, null, null, null);
		if (c == null)
			return;
		try {
			// A push from a DVR that is not in the list is dropped.
			if (!c.moveToFirst()) {
				Log.w(TAG, "no DVR with uuid=" + message.getStringExtra("uuid"));
				return;
			}

			int id;
			synchronized (GCMIntentService.class) {
				// The id is both the notification id and the PendingIntent request code.
				// PendingIntents that differ only in extras count as one, so a distinct code keeps
				// FLAG_UPDATE_CURRENT from replacing an earlier notification's extras.
				id = sNotificationId++;
			}
			String alert = message.getStringExtra("alert");

			Intent intent = new Intent();
			ComponentName[] top = new ComponentName[1];
			if (AppUtility.getTopActivity(context, top))
				intent.setComponent(top[0]);
			else
				intent.setClass(context, RemoteDVRActivity.class);
			// SINGLE_TOP hands the intent to an instance of the target already in front through
			// onNewIntent, instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("NId", id);
			// type, channel and time arrive as strings. A missing or non-numeric value throws
			// NumberFormatException here, and the finally block still closes the cursor.
			intent.putExtra("NType", Integer.parseInt(message.getStringExtra("type")));
			intent.putExtra("NChannel", Integer.parseInt(message.getStringExtra("channel")));
			intent.putExtra("NDateTime", Long.parseLong(message.getStringExtra("time")));
			intent.putExtra("NAlert", alert);
			intent.putExtra("NlCoud", true);
			intent.putExtra("_id", c.getString(c.getColumnIndexOrThrow("_id")));
			for (String column : new String[] { "user", "password", "host", "port" })
				intent.putExtra(column, c.getString(c.getColumnIndexOrThrow(column)));

			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists with the same values does nothing, so this
			// runs for every message.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification), NotificationManager.IMPORTANCE_DEFAULT));
			Notification notification = new Notification.Builder(context, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setContentTitle(getString(R.string.notification))
					.setContentText(alert)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.build();
			manager.notify(id, notification);
		} finally {
			c.close();
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "onError=" + errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "onRegistered=" + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "onUnregistered=" + registrationId);
	}
}
