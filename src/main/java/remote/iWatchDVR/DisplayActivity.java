/*
 * Base activity that holds the shared handler, preference, stream, event and media dispatcher for
 * its subclasses, and manages one progress dialog at a time. The visual, divide and touch methods
 * are placeholders that only log, and the int-returning ones return -1. The sendUIMessage
 * overloads post to mHandler, which this class never assigns, so a subclass must set it before the
 * first send.
 */
package remote.iWatchDVR;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;

public class DisplayActivity extends BaseNotificationActivity {
	protected static final String TAG = "__DisplayActivity__";

	public static final int CHANNELNAME_SET = 161;
	public static final int PANEL_INIT = 162;
	public static final int AUDIO_PAUSE = 163;
	public static final int AUDIO_PLAY = 164;
	public static final int TWOWAY_START = 165;
	public static final int TWOWAY_STOP = 166;

	public static final int VISUALS_INIT = 0x1010;

	protected Handler mHandler;

	protected Preference mPreference;
	protected PeerStream mStream;
	protected Event mEvent;
	protected MediaDispatcher mDispatcher;

	public boolean PeerNativeObjectInitialize(boolean doCreate) {
		return true;
	}
	
	ProgressDialog mProgressDialog;
	/**
	 * Hides a dialog that is showing but keeps the reference, so a later DismissDialog still
	 * dismisses it and clears the field.
	 */
	public void onPause() {
		super.onPause();
		if (mProgressDialog!=null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	protected boolean Preparing() {
		return mPreparing;
	}

	protected void SetPreparing(boolean value) {
		synchronized (this) {
			mPreparing = value;
		}
	}

	boolean mPreparing = false;
	/**
	 * Each call builds a new dialog and overwrites the field, so DismissDialog and
	 * SetDialogMessage reach only the most recent one.
	 */
	public void ShowDialog(int resid) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(resid));
		mProgressDialog.show();
	}

	public void DismissDialog() {
		if (mProgressDialog!=null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Does nothing when no dialog is held, such as after DismissDialog.
	 */
	public void SetDialogMessage(int resid) {
		if (mProgressDialog!=null) {
			mProgressDialog.setMessage(getResources().getString(resid));
		}
	}

	public void gotoNextVisual(int divide, int visualID) {
		Log.i(TAG, "gotoNextVisual, do nothing");
	}

	public 	void gotoNextVisual(int divide) {
		Log.i(TAG, "gotoNextVisual, do nothing");
	}
	
	public void PeerNativeObjectRelease() {
		
	}

	/**
	 * Returns -1 to mean no next divide.
	 */
	public int getNextDivide() {
		Log.i(TAG, "getNextDivide, do nothing");
		return -1;
		
	}

	/**
	 * Returns -1 to mean no channel lies at the touched point.
	 */
	public int getOnTouchChannel(int x, int y) {
		Log.i(TAG, "getOnTouchChannel, do nothing");
		return -1;
	}
	
	/**
	 * Message.obtain takes a message from the pool, and arg1 travels with the code. If mHandler is
	 * still null, this throws a NullPointerException.
	 */
	public void sendUIMessage(int what, int arg1) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		mHandler.sendMessage(msg);
	}
	
	public void sendUIMessage(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Once sent, the message belongs to the handler's queue, so the caller must not change or
	 * reuse it.
	 */
	public void sendUIMessage(Message msg) {
		mHandler.sendMessage(msg);
	}
	
	public MediaDispatcher getMediaDispatcher() {
		return mDispatcher;
	}
	

	public Handler getHandler() {
		return mHandler;
	}
	
	public Event getEvent() {
		return mEvent;
	}
	
	public Preference getPreference() {
		return mPreference;
	}
	
	public PeerStream getStream() {
		return mStream;
	}
}
