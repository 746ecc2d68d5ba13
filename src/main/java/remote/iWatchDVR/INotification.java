package remote.iWatchDVR;

import android.content.Context;
import android.content.Intent;

/**
 * A screen that confirms a notification intent and then acts on it.
 */
public interface INotification {
	void onNotificationConfirm(Intent intent, Context context);

	void doNotification(Intent intent);
}
