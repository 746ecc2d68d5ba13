/*
 * Wraps one PopupWindow for a context and keeps the content view in mRootView. Subclasses set the
 * content, then call preShow() before showing the window; preShow() runs the onShow() hook, then
 * sets the size, background, touch behaviour and content.
 */
package remote.iWatchDVR.widget.QuickAction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window that holds one content view and closes on a touch outside it.
 */
public class PopupWindows {
	protected Context mContext;
	protected PopupWindow mWindow;
	protected View mRootView;

	public PopupWindows(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
	}

	/**
	 * Called just before the window shows.
	 */
	protected void onShow() {
	}

	/**
	 * onShow() runs before the window settings below, so anything it changes on mWindow can still
	 * be overwritten by them.
	 */
	protected void preShow() {
		onShow();
		mWindow.setBackgroundDrawable(new ColorDrawable(0xff202020));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		// With the window focusable and touchable outside, a touch outside the content closes it.
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	public boolean isShowing() {
		return mWindow.isShowing();
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
