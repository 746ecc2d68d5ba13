package remote.iWatchDVR;

/**
 * One page of a grid: divide cells laid out in rows of stride cells over (x, y, w, h). Cell k
 * shows channel first + k.
 */
public class Visual {
	protected int mX, mY, mWidth, mHeight;
	protected View[] mViews;

	/**
	 * Every cell gets a channel number, even past the device's channel count.
	 */
	public Visual(int first, int divide, int stride, int x, int y, int w, int h) {
		this(first, divide, stride, x, y, w, h, divide, Integer.MAX_VALUE);
	}

	/**
	 * Cells from channelsPerPage on, and cells past the last channel, show no channel (-1).
	 */
	public Visual(int first, int divide, int stride, int x, int y, int w, int h, int channelsPerPage, int totalChannels) {
		mX = x;
		mY = y;
		mWidth = w;
		mHeight = h;

		int rows = (divide + stride - 1) / stride;
		int cellWidth = w / stride;
		int cellHeight = h / rows;

		mViews = new View[divide];
		for (int k = 0; k < divide; k++) {
			int channel = (k < channelsPerPage && first + k < totalChannels) ? first + k : -1;
			mViews[k] = new View(x + (k % stride) * cellWidth, y + (k / stride) * cellHeight, cellWidth, cellHeight, channel);
		}
	}

	public View[] Views() {
		return mViews;
	}

	public int X() {
		return mX;
	}

	public int Y() {
		return mY;
	}

	public int Width() {
		return mWidth;
	}

	public int Height() {
		return mHeight;
	}
}
