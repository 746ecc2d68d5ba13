/*
 * Popup window type that adds nothing beyond passing its context to PopupWindows.
 */
package remote.iWatchDVR;

import android.content.Context;

import remote.iWatchDVR.widget.QuickAction.PopupWindows;

public class NotificationPopupWindow extends PopupWindows {
	
	public NotificationPopupWindow(Context context) {
		super(context);
	}
}
