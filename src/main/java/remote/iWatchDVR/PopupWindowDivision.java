package remote.iWatchDVR;

import android.view.View;
import android.widget.TextView;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

/**
 * Playback grid choice: 1x1, 2x2, 3x3 or 4x4. The layouts that the channel count has no pages
 * for are disabled, as on the live screen.
 */
public class PopupWindowDivision extends QuickAction {
	public static final String TAG = "__PopupWindowDivision__";

	public PopupWindowDivision(final DisplayActivity context, int layoutID) {
		super(context, layoutID);

		int channels = ((RemoteDVRApplication) context.getApplication()).getPeer().getChannels().length;
		int[] ids = { R.id.button_division_1x1, R.id.button_division_2x2, R.id.button_division_3x3, R.id.button_division_4x4 };
		final int[] divides = { 1, 4, 9, 16 };

		for (int i = 0; i < ids.length; i++) {
			final int divide = divides[i];
			TextView button = (TextView) mRootView.findViewById(ids[i]);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.gotoNextVisual(divide);
					dismiss();
				}
			});
		}

		mRootView.findViewById(R.id.button_division_3x3).setEnabled(channels != 4);
		mRootView.findViewById(R.id.button_division_4x4).setEnabled(channels != 4 && channels != 8 && channels != 9);
	}
}
