/*
 * Shows a popup of control actions. Three buttons open PTZActivity, RelayActivity or ZoomActivity,
 * and two turn push notifications on or off on the RemoteDVRActivity the popup is shown from. The
 * owner enables or hides these buttons through the public setters once the DVR's features are
 * known.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

/**
 * Opens the PTZ, relay and zoom screens, and turns the DVR's push notifications on and off.
 */
public class PopupWindowControl extends QuickAction {
	public static final String TAG = "__PopupWindowControl__";

	/**
	 * These are kept as fields because the setters change them after construction; the zoom button
	 * never changes, so it stays local.
	 */
	protected TextView mPTZ, mRelay, mNotify, mUnnotify;

	public PopupWindowControl(Context context, int layoutID) {
		super(context, layoutID);

		mPTZ = (TextView) mRootView.findViewById(R.id.button_control_ptz);
		mRelay = (TextView) mRootView.findViewById(R.id.button_control_relay);
		TextView zoom = (TextView) mRootView.findViewById(R.id.button_control_zoom);
		mNotify = (TextView) mRootView.findViewById(R.id.button_control_notify);
		mUnnotify = (TextView) mRootView.findViewById(R.id.button_control_unnotify);

		mPTZ.setOnClickListener(new StartListener(PTZActivity.class));
		mRelay.setOnClickListener(new StartListener(RelayActivity.class));
		zoom.setOnClickListener(new StartListener(ZoomActivity.class));

		// The view's context is cast to RemoteDVRActivity, so these two buttons only work when the
		// popup is shown from that activity; any other context throws ClassCastException.
		mNotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				((RemoteDVRActivity) v.getContext()).EnablePushNotification(true);
			}
		});
		mUnnotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				((RemoteDVRActivity) v.getContext()).EnablePushNotification(false);
			}
		});
	}

	public void SetPTZEnable(boolean enable) {
		mPTZ.setEnabled(enable);
	}

	public void InitializeRelay(boolean enable) {
		mRelay.setEnabled(enable);
	}

	/**
	 * Notify shows when the DVR supports push and this phone is not registered, unnotify when it
	 * is; neither without support.
	 */
	public void InitializeNotificationButton(boolean supported, boolean registered) {
		// For example, supported=true and registered=false shows notify and hides unnotify, while
		// supported=false hides both whatever registered is.
		mNotify.setVisibility(supported && !registered ? View.VISIBLE : View.GONE);
		mUnnotify.setVisibility(supported && registered ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each press closes the popup first, then starts the activity class given at construction from
	 * the popup's context.
	 */
	private class StartListener implements View.OnClickListener {
		private Class<?> mActivity;

		StartListener(Class<?> activity) {
			mActivity = activity;
		}

		public void onClick(View v) {
			dismiss();
			mContext.startActivity(new Intent(mContext, mActivity));
		}
	}
}
