package remote.iWatchDVR;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog that asks to act on a notification.
 */
public class NotificationDialog extends AlertDialog {

	public NotificationDialog(Context context) {
		super(context);
	}
}
