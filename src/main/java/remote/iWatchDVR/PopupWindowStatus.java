/*
 * Shows channel status in a popup. Two per-channel flag arrays record video loss and motion. The
 * two update methods set and clear flags from lists of channel numbers, then redraw every row from
 * the flags.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.view.View;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

/**
 * One row per channel showing normal, video loss or motion. The ids of a row are 4 apart: the
 * row, then its normal, loss and motion views.
 */
public class PopupWindowStatus extends QuickAction {
	public static final String TAG = "__PopupWindowStatus__";

	protected boolean[] mLoss = new boolean[DVR.MAX_CHANNEL];
	protected boolean[] mMotion = new boolean[DVR.MAX_CHANNEL];

	public PopupWindowStatus(Context context, int layoutID, int count) {
		super(context, layoutID);

		for (int i = 0; i < DVR.MAX_CHANNEL; i++) {
			// Rows at index count and above are hidden. All flags start false, so every visible
			// row first shows normal.
			mRootView.findViewById(R.id.button__status_ch00 + 4 * i).setVisibility(i < count ? View.VISIBLE : View.GONE);
			updateRow(i);
		}
	}

	public void updateChannelVideoLossStatus(int[] active, int[] deactive) {
		update(mLoss, active, deactive);
	}

	public void updateChannelMotionStatus(int[] active, int[] deactive) {
		update(mMotion, active, deactive);
	}

	/**
	 * Active channels are set before inactive ones are cleared, so a channel in both lists ends
	 * cleared. A null list changes nothing, and a channel number outside 0..MAX_CHANNEL-1 throws.
	 */
	private void update(boolean[] state, int[] active, int[] deactive) {
		if (active != null)
			for (int ch : active)
				state[ch] = true;
		if (deactive != null)
			for (int ch : deactive)
				state[ch] = false;
		for (int i = 0; i < DVR.MAX_CHANNEL; i++)
			updateRow(i);
	}

	private void updateRow(int i) {
		int row = R.id.button__status_ch00 + 4 * i;
		// Normal shows only when neither flag is set, while loss and motion can show together.
		// Channel 2 uses ch00+8 for its row and +9, +10 and +11 for its views.
		mRootView.findViewById(row + 1).setVisibility(mLoss[i] || mMotion[i] ? View.GONE : View.VISIBLE);
		mRootView.findViewById(row + 2).setVisibility(mLoss[i] ? View.VISIBLE : View.GONE);
		mRootView.findViewById(row + 3).setVisibility(mMotion[i] ? View.VISIBLE : View.GONE);
	}
}
