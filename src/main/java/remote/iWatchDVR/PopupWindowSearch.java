/*
 * Builds a two-button search popup. Each button closes it, sets continueStream to false in the
 * hosting RemoteDVRActivity's Preference, and starts a search screen. That screen is
 * TimeSearchActivity with a "type" extra of TimeSearch_Play, or LogSearchActivity with no extras.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

public class PopupWindowSearch extends QuickAction {
    public static final String TAG = "__PopoupWindowSearch__";

    public PopupWindowSearch(Context context, int layoutID) {
        super(context, layoutID);

        TextView timeSearch = (TextView) mRootView.findViewById(R.id.button_search_time_search);
        TextView logSearch = (TextView) mRootView.findViewById(R.id.button_search_log_search);
        
        timeSearch.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    dismiss();
		    // The cast requires the popup to be shown from a RemoteDVRActivity.
		    RemoteDVRActivity context = (RemoteDVRActivity)v.getContext();
		    // The flag is cleared before startActivity, so it is already false when the new screen
		    // begins.
		    context.getPreference().setContinueStream(false);
		    Intent intent = new Intent();
		    intent.putExtra("type", TimeSearchActivity.TimeSearch_Play);
		    intent.setClass(v.getContext(), TimeSearchActivity.class);
		    mContext.startActivity(intent);
		}
	 	});
        logSearch.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    dismiss();
		    RemoteDVRActivity context = (RemoteDVRActivity)v.getContext();
		    context.getPreference().setContinueStream(false);
		    Intent intent = new Intent();
		    intent.setClass(v.getContext(), LogSearchActivity.class);
		    mContext.startActivity(intent);
		}
	 	});
        
    }
    
   

}
