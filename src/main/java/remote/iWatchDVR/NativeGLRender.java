package remote.iWatchDVR;

import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

import remote.iWatchDVR.Native.NativeObject;

/**
 * OpenGL renderer of a GLPanel, done in native code: it draws the decoded frames of the panel's
 * current Visual, and an overlay that beginDrawing hands out as a pixel buffer.
 */
public class NativeGLRender extends NativeObject {
	public static final String TAG = "__NativeGLRender__";

	protected GLPanel mView;

	public NativeGLRender(GLPanel view) {
		mView = view;
		nativeInit(view);
	}

	protected native void nativeInit(GLPanel view);

	@Override
	protected native void nativeRelease();

	public native void onSurfaceCreated(SurfaceHolder holder);

	public native void onSurfaceChanged(SurfaceHolder holder, int width, int height);

	public native void onSurfaceDestroyed(SurfaceHolder holder);

	public native void requestRender();

	/**
	 * Clears the frames drawn so far.
	 */
	public native void flush();

	public native int getViewPortX();

	public native int getViewPortY();

	/**
	 * An overlay of width x height pixels (AARRGGBB ints); stride[0] receives the bytes per row.
	 * The overlay shows after endDrawing.
	 */
	public native ByteBuffer beginDrawing(int width, int height, int[] stride);

	public native void endDrawing();

	public GLPanel getView() {
		return mView;
	}
}
