/*
 * Application-wide holder for the single peer connection, its live stream, the media dispatcher
 * and the preferences, which screens fetch through the getters. createPeer must come before
 * createLiveStream, which attaches the new stream to mPeer. The create and dispose methods replace
 * or release each object under the same lock. Two flags, exit and go-to-login, together with the
 * peer's presence, decide isResume.
 */
package remote.iWatchDVR;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;

/**
 * 全局应用程序组件
 */
public class RemoteDVRApplication extends Application {

	public static final String TAG = "__RemoteDVRApplication__";
	// 首选项
	Preference mPreference = new Preference();

	Peer mPeer;
	PeerStream mStream;
	MediaDispatcher mDispatcher;
	/**
	 * Starts true, so isResume reports false until a screen sets it to false.
	 */
	boolean mIsGotoLoginPage = true;
	boolean mExit = false;

	/**
	 * 当前系统CPU核数
	 */
	public int getAvailableProcessorNumber() {
		return Runtime.getRuntime().availableProcessors();
	}

	public Peer getPeer() {
		return mPeer;
	}

	public PeerStream getStream() {
		return mStream;
	}

	public MediaDispatcher getDispatcher() {
		return mDispatcher;
	}

	public Preference getPreference() {
		return mPreference;
	}

	/**
	 * 创建P2P对象
	 */
	public void createPeer() {
		synchronized (this) {
			mPeer = new Peer();
		}
	}

	/**
	 * 销毁Peer对像
	 */
	public void disposePeer() {
		synchronized (this) {
			// Requires a prior createPeer; the field is left null, so isResume turns false.
			mPeer.release();
			mPeer = null;
		}
	}

	public Preference createPreference() {
		synchronized (this) {
			mPreference = new Preference();
			return mPreference;
		}
	}

	/**
	 * 销毁Stream对像
	 */
	public void disposeStream() {
		synchronized (this) {
			mStream.release();
			mStream = null;
		}
	}

	/**
	 * 创建Stream对像
	 */
	public void createLiveStream() {
		synchronized (this) {
			mStream = new PeerStream();
			// Requires mPeer to have been created by createPeer.
			mPeer.createLiveStream(mStream);
		}
	}

	/**
	 * 创建媒体处理中心
	 */
	public void createMediaDispatcher(int channels, int core, GLPanel glview, AudioRender audio) {
		synchronized (this) {
			try {
				// A missing view or audio renderer is only logged, leaving any previous dispatcher
				// in place.
				if (glview == null) {
					Log.i(TAG, "glview is null");
					throw new NullPointerException("GLPanel is null");
				}

				if (audio == null) {
					Log.i(TAG, "audio is null");
					throw new NullPointerException("AudioRender is null");
				}
				mDispatcher = new MediaDispatcher(channels, core, glview, audio);
			} catch (NullPointerException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 销毁mediadispatcher
	 */
	public void disposeMediaDispatcher() {
		synchronized (this) {
			if (mDispatcher != null)
				mDispatcher.release();
			mDispatcher = null;
		}
	}

	public void disposeAll() {
		synchronized (this) {
			// Copies the fields and nulls them under the lock so the getters return null at once,
			// then releases stream, dispatcher and peer in that order on a new thread without
			// blocking the caller.
			final PeerStream stream = mStream;
			final MediaDispatcher dispatcher = mDispatcher;
			final Peer peer = mPeer;

			mStream = null;
			mDispatcher = null;
			mPeer  = null;

			Thread release = new Thread() {

				@Override
				public void run() {
					if (stream != null) {
						stream.release();
					}
					Log.i(TAG, "disposeAll: stream done");
					if (dispatcher != null) {
						dispatcher.release();
					}
					Log.i(TAG, "disposeAll: dispatcher done");
					if (peer != null) {
						peer.release();
					}
					Log.i(TAG, "disposeAll: peer done");
				}

			};
			release.start();
		}
	}

	/**
	 * Return the table content uri of dvr表
	 */
	public Uri getURI() {
		return Uri.parse("content://" + getResources().getString(R.string.providerAuthority) + "/dvr");
	}

	/**
	 * Return current row in the table content uri
	 */
	public Uri getURIById(int id) {
		// Same base as getURI with the row id appended, so id 5 gives the dvr path ending in /5.
		return ContentUris.withAppendedId(
				Uri.parse("content://" + getResources().getString(R.string.providerAuthority) + "/dvr"), id);
	}

	public Uri getURIByUuid(String uuid) {
		return Uri.parse("content://" + getResources().getString(R.string.providerAuthority) + "/dvr/uuid/" + uuid);
	}

	/**
	 * 设置停止时是否转向登录页面。
	 */
	public void setGotoLoginPage(boolean value) {
		mIsGotoLoginPage = value;
	}

	/**
	 * 停止时是否转向登录页面。
	 */
	public boolean getGotoLoginPage() {
		return mIsGotoLoginPage;
	}

	/**
	 * 设置退出标志位
	 */
	public void doExit() {
		mExit = true;
		// Exiting also sets go-to-login, so isResume is false either way.
		setGotoLoginPage(true);
	}

	/**
	 * 初化化退出标志
	 */
	public void resetExit() {
		// Replaces the preferences with a fresh instance before clearing the exit flag.
		createPreference();
		mExit = false;
	}

	/**
	 * 是否退出应用程序
	 */
	public boolean isExit() {
		return mExit;
	}

	/**
	 * 应用程序是否已经停止
	 *
	 * @return 当前应用程序是否已经暂停，true不在停止状态，false,一种或者多种组件已经停止
	 */
	public boolean isResume() {
		// True only when not exiting, not heading to the login page, and a peer exists.
		return !mExit && !mIsGotoLoginPage && mPeer != null;
	}

	public void OnErrorOccurred() {
		// AppUtility.getTopActivity fills this one-slot array with the foreground activity.
		ComponentName[] top = new ComponentName[1];

		if (AppUtility.getTopActivity(this, top)) {
			Intent notifyIntent = new Intent();
			notifyIntent.setComponent(top[0]);
			notifyIntent.putExtra("NPeerError", true);
			// Restarts the top activity with NPeerError set; NEW_TASK is required when starting an
			// activity from a non-activity context such as the Application.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Log.i(TAG, "top=" + top[0].getPackageName() + "__" + top[0].getClassName());
			startActivity(notifyIntent);
		}
	}
}
