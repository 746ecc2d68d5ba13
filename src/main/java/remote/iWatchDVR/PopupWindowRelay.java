/*
 * Gives three buttons, one per RelayPole value. Each sends a PEERRELAY_SWITCH message to the
 * RelayActivity's event handler, with the relay index in arg1 and the pole in arg2.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.os.Message;
import android.view.View;

import remote.iWatchDVR.Native.PeerSDK.RelayPole;
import remote.iWatchDVR.widget.QuickAction.QuickAction;

/**
 * Switches a pole relay to normal open, normal close or auto; the relay is the one whose button
 * RelayActivity last saw pressed.
 */
public class PopupWindowRelay extends QuickAction {
	public static final String TAG = "__PopupWindowRelay__";

	public PopupWindowRelay(Context context, int layoutID) {
		super(context, layoutID);

		mRootView.findViewById(R.id.button_relay_no).setOnClickListener(new SwitchListener(RelayPole.NO));
		mRootView.findViewById(R.id.button_relay_nc).setOnClickListener(new SwitchListener(RelayPole.NC));
		mRootView.findViewById(R.id.button_relay_auto).setOnClickListener(new SwitchListener(RelayPole.Auto));
	}

	private class SwitchListener implements View.OnClickListener {
		private int mPole;

		SwitchListener(int pole) {
			mPole = pole;
		}

		public void onClick(View v) {
			dismiss();
			// The popup must be shown from RelayActivity or this cast throws. getIndex is read at
			// tap time, so the message names whichever relay the activity holds at that moment.
			RelayActivity context = (RelayActivity) v.getContext();
			Message msg = Message.obtain();
			msg.what = Event.PEERRELAY_SWITCH;
			msg.arg1 = context.getIndex();
			msg.arg2 = mPole;
			context.getEvent().sendMessage(msg);
		}
	}
}
