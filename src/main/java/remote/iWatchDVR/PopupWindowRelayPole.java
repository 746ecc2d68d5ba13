/*
 * Builds a popup of four duration buttons from the given layout. Each click closes the popup and
 * sends a PEERRELAY_ACTIVATE message to whatever getEvent() returns on the hosting RelayActivity.
 * The message carries that activity's getIndex() in arg1 and the button's number (1, 3, 5 or 8) in
 * arg2.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

public class PopupWindowRelayPole extends QuickAction {
    public static final String TAG = "__PopupWindowRelayPole__";

    public PopupWindowRelayPole(Context context, int layoutID) {
        // mRootView is read right after this call, so the QuickAction constructor must already
        // have filled it in from layoutID.
        super(context, layoutID);
        
        // The layout must hold this id; otherwise findViewById returns null and setOnClickListener
        // throws.
        TextView _1sec = (TextView) mRootView.findViewById(R.id.button_relay_1sec);
        _1sec.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    dismiss();
		    // The view's own context, not the constructor argument, is cast, so the popup must be
		    // shown from a RelayActivity or a ClassCastException follows.
		    RelayActivity context = (RelayActivity)v.getContext();
		    Message msg = Message.obtain();
		    msg.what = Event.PEERRELAY_ACTIVATE;
		    msg.arg1 = context.getIndex();
		    // arg2 is the only field that differs across the four listeners.
		    msg.arg2 = 1;
		    context.getEvent().sendMessage(msg);
		}
	 	});
        TextView _3sec = (TextView) mRootView.findViewById(R.id.button_relay_3sec);
        _3sec.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    dismiss();
		    RelayActivity context = (RelayActivity)v.getContext();
		    Message msg = Message.obtain();
		    msg.what = Event.PEERRELAY_ACTIVATE;
		    msg.arg1 = context.getIndex();
		    msg.arg2 = 3;
		    context.getEvent().sendMessage(msg);
		}
	 	});
        TextView _5sec = (TextView) mRootView.findViewById(R.id.button_relay_5sec);
        _5sec.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    dismiss();
		    RelayActivity context = (RelayActivity)v.getContext();
		    Message msg = Message.obtain();
		    msg.what = Event.PEERRELAY_ACTIVATE;
		    msg.arg1 = context.getIndex();
		    msg.arg2 = 5;
		    context.getEvent().sendMessage(msg);
		}
	 	});
        TextView _8sec = (TextView) mRootView.findViewById(R.id.button_relay_8sec);
        _8sec.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    dismiss();
		    RelayActivity context = (RelayActivity)v.getContext();
		    Message msg = Message.obtain();
		    msg.what = Event.PEERRELAY_ACTIVATE;
		    msg.arg1 = context.getIndex();
		    msg.arg2 = 8;
		    context.getEvent().sendMessage(msg);
		}
	 	});
        
    }
    

}
