package remote.iWatchDVR.widget.QuickAction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A popup whose content is inflated from a layout with the given context, so its views'
 * getContext() is that activity. show() drops it down from the anchor.
 */
public class QuickAction extends PopupWindows {

	public QuickAction(Context context, int layoutID) {
		super(context);
		setContentView(LayoutInflater.from(context).inflate(layoutID, null));
	}

	public void show(View anchor) {
		preShow();
		mWindow.showAsDropDown(anchor);
	}

	/**
	 * Carries an item's index as a view tag.
	 */
	public static class ActionItemExtraHolder {
		protected int mIndex;

		public ActionItemExtraHolder(int index) {
			mIndex = index;
		}

		public int getIndex() {
			return mIndex;
		}
	}
}
