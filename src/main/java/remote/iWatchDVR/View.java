package remote.iWatchDVR;

/**
 * One cell of a Visual: its place on the GL panel and the channel it shows (-1 for none).
 */
public class View {
	protected int mX, mY, mWidth, mHeight, mChannel;

	public View(int x, int y, int width, int height, int channel) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mChannel = channel;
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

	public int Channel() {
		return mChannel;
	}
}
