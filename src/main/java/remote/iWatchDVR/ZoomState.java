package remote.iWatchDVR;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Observable;

import remote.iWatchDVR.Type.Size;

/**
 * The part of the picture (zoom view) that a zoomable GLPanel shows, in the units of the whole
 * picture (its dimension). The view always stays inside the dimension; every change notifies the
 * observers.
 */
public class ZoomState extends Observable {
	public static final String TAG = "__ZoomState__";

	private RectF mZoomView;
	private Size mDimension;

	public ZoomState(Rect view, Size dimension) {
		mDimension = dimension;
		mZoomView = new RectF(view);
		clamp();
	}

	public RectF getZoomView() {
		return new RectF(mZoomView);
	}

	public Size getZoomDimension() {
		return mDimension;
	}

	/**
	 * Moves the view by a drag of (offX, offY).
	 */
	public void setZoomViewPanTile(float offX, float offY) {
		mZoomView.offset(offX, offY);
		changed();
	}

	/**
	 * Sets the view from a pinch.
	 */
	public void setZoomView(float left, float top, float width, float height) {
		mZoomView.set(left, top, left + width, top + height);
		changed();
	}

	private void changed() {
		clamp();
		setChanged();
		notifyObservers();
	}

	private void clamp() {
		float width = Math.max(1, Math.min(mZoomView.width(), mDimension.width));
		float height = Math.max(1, Math.min(mZoomView.height(), mDimension.height));
		float left = Math.max(0, Math.min(mZoomView.left, mDimension.width - width));
		float top = Math.max(0, Math.min(mZoomView.top, mDimension.height - height));
		mZoomView.set(left, top, left + width, top + height);
	}
}
