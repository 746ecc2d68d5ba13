/*
 * Stream and audio popup for DisplayActivity. The stream buttons post PEERSTREAM_SET_ACTIVE to the
 * activity's event handler. The mute and two-way buttons send a UI message through sendUIMessage
 * and then swap which button of their pair is visible. Visibility changes only through show, so
 * one button of each pair is visible and the other gone.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

/**
 * Live stream popup: sub or main stream, mute and unmute, two-way audio on and off.
 */
public class PopupWindowStream extends QuickAction {
	public static final String TAG = "__PopupWindowStream__";

	protected TextView mMuteOn, mMuteOff, mTwowayOn, mTwowayOff;

	public PopupWindowStream(Context context, int layoutID) {
		super(context, layoutID);

		TextView subStream = (TextView) mRootView.findViewById(R.id.button_stream_subStream);
		TextView mainStream = (TextView) mRootView.findViewById(R.id.button_stream_mainStream);
		mMuteOn = (TextView) mRootView.findViewById(R.id.button_stream_muteon);
		mMuteOff = (TextView) mRootView.findViewById(R.id.button_stream_muteoff);
		mTwowayOn = (TextView) mRootView.findViewById(R.id.button_stream_twowayon);
		mTwowayOff = (TextView) mRootView.findViewById(R.id.button_stream_twowayoff);

		// Live audio starts muted, and two-way audio can only be stopped once started.
		show(mMuteOff, mMuteOn);
		show(mTwowayOn, mTwowayOff);

		subStream.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setActive(v, 0);
			}
		});
		mainStream.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setActive(v, 1);
			}
		});
		mMuteOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				((DisplayActivity) v.getContext()).sendUIMessage(DisplayActivity.AUDIO_PAUSE);
				// The pair swaps right after the message is sent, not when the activity confirms
				// it, so the popup shows the requested state.
				show(mMuteOff, mMuteOn);
			}
		});
		mMuteOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				((DisplayActivity) v.getContext()).sendUIMessage(DisplayActivity.AUDIO_PLAY);
				show(mMuteOn, mMuteOff);
			}
		});
		mTwowayOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				((DisplayActivity) v.getContext()).sendUIMessage(DisplayActivity.TWOWAY_START);
				show(mTwowayOff, mTwowayOn);
			}
		});
		mTwowayOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				((DisplayActivity) v.getContext()).sendUIMessage(DisplayActivity.TWOWAY_STOP);
				show(mTwowayOn, mTwowayOff);
			}
		});
	}

	/**
	 * arg1 is 0 for the sub stream and 1 for the main stream. The view's context must be a
	 * DisplayActivity, or the cast throws.
	 */
	private void setActive(View v, int active) {
		dismiss();
		Message msg = Message.obtain();
		msg.what = Event.PEERSTREAM_SET_ACTIVE;
		msg.arg1 = active;
		((DisplayActivity) v.getContext()).getEvent().sendMessage(msg);
	}

	/**
	 * Makes the first view visible and the second gone; every state change of a button pair goes
	 * through here.
	 */
	private static void show(View visible, View gone) {
		visible.setVisibility(View.VISIBLE);
		gone.setVisibility(View.GONE);
	}
}
