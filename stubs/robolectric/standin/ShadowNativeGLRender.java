/*
 * Stand-in for the native OpenGL renderer behind remote.iWatchDVR.NativeGLRender (the DVR maker's
 * native media library). There is no GL surface here: it draws into an int[] picture of the
 * surface's size (ARGB) that stands for it. On requestRender() it composes: black, then in each
 * cell of the panel's current Visual the latest frame of that cell's channel (from the
 * MediaDispatcher whose view is this panel), scaled into the cell, then the overlay of
 * beginDrawing/endDrawing at the Visual's origin where its pixels are not 0; a zoomable panel shows
 * only its zoom view of that picture, scaled to the whole surface. Tests reach it with
 * Shadow.extract(panel.getRender()).
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.NativeGLRender;
import remote.iWatchDVR.Visual;
import remote.iWatchDVR.Visuals;

@Implements(value = NativeGLRender.class, isInAndroidSdk = false)
public class ShadowNativeGLRender {

	@RealObject
	NativeGLRender mReal;

	private volatile GLPanel mPanel;
	private boolean mSurfaceCreated;
	private int mWidth, mHeight;
	private int[] mPixels = new int[0];
	private final Map<Integer, DvrDevice.Frame> mFrames = new HashMap<Integer, DvrDevice.Frame>();

	private byte[] mDrawing;
	private int mDrawingWidth, mDrawingHeight;
	private int[] mOverlay;
	private int mOverlayWidth, mOverlayHeight;
	private int mRenders;

	@Implementation
	protected void nativeInit(GLPanel view) {
		mPanel = view;
	}

	@Implementation
	protected void nativeRelease() {
	}

	@Implementation
	protected synchronized void onSurfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
	}

	/** The surface (and so the picture) is width x height pixels, black at first. */
	@Implementation
	protected synchronized void onSurfaceChanged(SurfaceHolder holder, int width, int height) {
		mWidth = Math.max(0, width);
		mHeight = Math.max(0, height);
		mPixels = new int[mWidth * mHeight];
		Arrays.fill(mPixels, DvrDevice.BLACK);
	}

	@Implementation
	protected synchronized void onSurfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
	}

	/** Forgets the frames drawn so far; cells show black until new frames come. */
	@Implementation
	protected synchronized void flush() {
		mFrames.clear();
	}

	@Implementation
	protected int getViewPortX() {
		return 0;
	}

	@Implementation
	protected int getViewPortY() {
		return 0;
	}

	/** A w*h*4 byte buffer of big-endian AARRGGBB ints; stride[0] = w * 4. */
	@Implementation
	protected synchronized ByteBuffer beginDrawing(int width, int height, int[] stride) {
		if (width <= 0 || height <= 0)
			return null;
		mDrawing = new byte[width * height * 4];
		mDrawingWidth = width;
		mDrawingHeight = height;
		if (stride != null && stride.length > 0)
			stride[0] = width * 4;
		return ByteBuffer.wrap(mDrawing);
	}

	/** Keeps what was drawn since beginDrawing as the overlay. */
	@Implementation
	protected synchronized void endDrawing() {
		if (mDrawing == null)
			return;
		int[] overlay = new int[mDrawingWidth * mDrawingHeight];
		IntBuffer ib = ByteBuffer.wrap(mDrawing).asIntBuffer();
		ib.get(overlay);
		mOverlay = overlay;
		mOverlayWidth = mDrawingWidth;
		mOverlayHeight = mDrawingHeight;
		mDrawing = null;
	}

	synchronized void putFrame(DvrDevice.Frame f) {
		mFrames.put(f.channel, f);
	}

	@Implementation
	protected void requestRender() {
		GLPanel panel = mPanel;
		if (panel == null)
			return;
		// Read the panel's state before taking this renderer's lock (the panel's locks come first).
		Visual visual = null;
		try {
			Visuals visuals = panel.getVisuals();
			if (visuals != null)
				visual = visuals.getVisual();
		} catch (RuntimeException e) {
			visual = null;
		}
		RectF zoom = null;
		try {
			if (panel.isZoomable() && panel.getZoomState() != null)
				zoom = panel.zoomView();
		} catch (RuntimeException e) {
			zoom = null;
		}
		remote.iWatchDVR.View[] cells = visual == null ? null : visual.Views();
		compose(visual, cells, zoom);
	}

	private synchronized void compose(Visual visual, remote.iWatchDVR.View[] cells, RectF zoom) {
		int w = mWidth, h = mHeight;
		if (w <= 0 || h <= 0)
			return;
		int[] pic = new int[w * h];
		Arrays.fill(pic, DvrDevice.BLACK);
		if (cells != null) {
			for (remote.iWatchDVR.View cell : cells) {
				if (cell == null || cell.Channel() < 0)
					continue;
				DvrDevice.Frame f = mFrames.get(cell.Channel());
				if (f != null)
					blit(pic, w, h, f, cell.X(), cell.Y(), cell.Width(), cell.Height());
			}
		}
		if (visual != null && mOverlay != null) {
			int ox = visual.X(), oy = visual.Y();
			for (int y = 0; y < mOverlayHeight; y++) {
				int py = oy + y;
				if (py < 0 || py >= h)
					continue;
				for (int x = 0; x < mOverlayWidth; x++) {
					int px = ox + x;
					int v = mOverlay[y * mOverlayWidth + x];
					if (v != 0 && px >= 0 && px < w)
						pic[py * w + px] = v;
				}
			}
		}
		if (zoom != null && zoom.width() > 0 && zoom.height() > 0)
			pic = zoomed(pic, w, h, zoom);
		mPixels = pic;
		mRenders++;
	}

	private static void blit(int[] pic, int w, int h, DvrDevice.Frame f, int x0, int y0, int cw, int ch) {
		if (cw <= 0 || ch <= 0)
			return;
		for (int dy = 0; dy < ch; dy++) {
			int py = y0 + dy;
			if (py < 0 || py >= h)
				continue;
			int sy = (int) ((long) dy * f.height / ch);
			for (int dx = 0; dx < cw; dx++) {
				int px = x0 + dx;
				if (px < 0 || px >= w)
					continue;
				int sx = (int) ((long) dx * f.width / cw);
				pic[py * w + px] = f.pixels[sy * f.width + sx];
			}
		}
	}

	private static int[] zoomed(int[] pic, int w, int h, RectF zoom) {
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			int sy = (int) Math.floor(zoom.top + (y + 0.5) * zoom.height() / h);
			sy = Math.max(0, Math.min(h - 1, sy));
			for (int x = 0; x < w; x++) {
				int sx = (int) Math.floor(zoom.left + (x + 0.5) * zoom.width() / w);
				sx = Math.max(0, Math.min(w - 1, sx));
				out[y * w + x] = pic[sy * w + sx];
			}
		}
		return out;
	}

	// ---------------------------------------------------------------------------------------
	// the picture, for tests and the launcher
	// ---------------------------------------------------------------------------------------

	/** The panel this renders. */
	public GLPanel getPanel() {
		return mPanel;
	}

	public synchronized int getWidth() {
		return mWidth;
	}

	public synchronized int getHeight() {
		return mHeight;
	}

	/** A pixel of the picture (opaque ARGB); 0 outside it. */
	public synchronized int getPixel(int x, int y) {
		if (x < 0 || y < 0 || x >= mWidth || y >= mHeight)
			return 0;
		return mPixels[y * mWidth + x];
	}

	/** A copy of the picture, row by row. */
	public synchronized int[] getPixels() {
		return mPixels.clone();
	}

	/** The picture as an ARGB_8888 Bitmap (null before the surface has a size). */
	public Bitmap toBitmap() {
		int w, h;
		int[] pixels;
		synchronized (this) {
			w = mWidth;
			h = mHeight;
			pixels = mPixels.clone();
		}
		if (w <= 0 || h <= 0)
			return null;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(pixels, 0, w, 0, 0, w, h);
		return b;
	}

	public synchronized boolean isSurfaceCreated() {
		return mSurfaceCreated;
	}

	/** Pictures composed so far. */
	public synchronized int getRenderCount() {
		return mRenders;
	}

	/** Whether endDrawing has given an overlay. */
	public synchronized boolean hasOverlay() {
		return mOverlay != null;
	}

	/** The frame kept for a channel (null after flush or before any). */
	public synchronized DvrDevice.Frame getFrame(int channel) {
		return mFrames.get(channel);
	}
}
