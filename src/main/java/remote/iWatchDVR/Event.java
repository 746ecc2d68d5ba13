/*
 * Worker thread that runs its own Looper and passes each queued message to the subclass's
 * HandleMessage. Each constructor casts the context to DisplayActivity and starts the thread. The
 * second one also takes the application's shared Peer first. sendMessage and sendEmptyMessage
 * block until run has created the handler, and run signals this with notifyAll on the same
 * monitor. release quits the loop, and the Dispose methods hand cleanup of the peer to the
 * application. The hex constants are message codes grouped by range: 0x1x peer, 0x2x stream, 0x4x
 * release, 0x5x PTZ and 0x6x relay.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

abstract class Event extends Thread {

	public static final String TAG = "__Event__";

	public static final int PEERPTZ_MOVE = 0x50;
	public static final int PEERPTZ_ZOOMIN = 0x51;
	public static final int PEERPTZ_ZOOMOUT = 0x52;
	public static final int PEERPTZ_IRISOPEN = 0x53;
	public static final int PEERPTZ_IRISCLOSE = 0x54;
	public static final int PEERPTZ_FOCUSIN = 0x55;
	public static final int PEERPTZ_FOCUSOUT = 0x56;
	public static final int PEERPTZ_GOPRESET = 0x57;
	public static final int PEERPTZ_SETPRESET = 0x58;
	public static final int PEERPTZ_STOP = 0x59;

	public static final int PEERRELAY_ACTIVATE = 0x60;
	public static final int PEERRELAY_SWITCH = 0x61;

	public static final int PEER_CREATE_AND_CONNECT = 0x10;
	public static final int PEER_INIT_AND_CONNECT = 0x11;
	public static final int PEER_INIT_FOR_BACKUP = 0x12;
	public static final int PEER_INIT = 0x13;
	public static final int PEER_GET_LOGLIST = 0x14;
	public static final int PEER_NOTIFICATION_ISREGISTERED = 0x15;
	public static final int PEER_NOTIFICATION_ENABLE = 0x16;
	public static final int PEER_NOTIFICATION_IS_SUPPORTED = 0x17;

	public static final int PEERSTREAM_CREATE_LIVESTREAM = 0x22;
	public static final int PEERSTREAM_CREATE_RECORDSTREAM = 0x23;
	public static final int PEERSTREAM_SET_ACTIVE = 0x24;
	public static final int PEERSTREAM_SET_CHANNELS_MASK = 0x25;
	public static final int PEERSTREAM_START = 0x26;
	public static final int PEERSTREAM_PLAY = 0x27;
	public static final int PEERSTREAM_PAUSE = 0x28;
	public static final int PEERSTREAM_STEP = 0x29;
	public static final int PEERSTREAM_SET_SPEED = 0x2C;
	public static final int PEERSTREAM_BACKUP_DOWNLOAD = 0x2E;
	public static final int PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE = 0x2D;

	public static final int PEER_NATIVEOBJECT_RELEASE = 0x40;
	Peer mPeer = null;
	protected Handler mHandler;
	protected DisplayActivity mContext;
	boolean mPeerNotDispose = false;

	/**
	 * This constructor does not fetch the peer, so mPeer stays null until setPeerObject is called.
	 */
	Event(Context context) {

		// The cast throws ClassCastException if the context is not a DisplayActivity.
		mContext = (DisplayActivity) context;
		start();
	}

	Event(Context context, boolean notDisposePeer) {
		mContext = (DisplayActivity) context;
		mPeerNotDispose = notDisposePeer;
		InitPeer();
		// The thread starts only after the fields and the peer are set, so HandleMessage on the
		// looper thread sees them.
		start();
	}

	protected void InitPeer() {
		RemoteDVRApplication app = (RemoteDVRApplication) mContext
				.getApplication();
		mPeer = app.getPeer();		
	}

	public  abstract void HandleMessage(Message msg);

	public void run() {
		// prepare must come before the Handler is built, because new Handler() binds to the
		// current thread's Looper and fails without one.
		Looper.prepare();
		synchronized (this) {
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					HandleMessage(msg);
				}
			};
			// The handler is assigned and published inside the monitor, which wakes any sender
			// blocked in wait().
			notifyAll();
		}
		// This blocks until release quits the looper, and then the thread ends.
		Looper.loop();

	}
	
	public void setPeerObject(){
		RemoteDVRApplication app = (RemoteDVRApplication) mContext.getApplication();
		mPeer = app.getPeer();
	}
	
	Handler getHandler() {
		return mHandler;
	}
	
	public void sendMessage(Message msg) {
		synchronized (this) 
		{
			// The while loop rechecks after each wakeup, so a spurious wakeup does not go on to
			// send with a null handler.
			while (mHandler == null)
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupt is only printed, and the loop keeps waiting.
					e.printStackTrace();
				}
		}
		// The message is sent outside the lock, so a sender does not hold the monitor while the
		// message is queued.
		mHandler.sendMessage(msg);
	}
	
	public  void sendEmptyMessage(int what) {
		synchronized (this) {
			while (mHandler == null)
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		mHandler.sendEmptyMessage(what);
	}

	protected void DisposePeer() {
		// The application is asked to dispose only when this event holds a peer.
		if (mPeer != null) {
			RemoteDVRApplication app = (RemoteDVRApplication) mContext.getApplication();
			app.disposePeer();
		}
	}

	public void DisposePeerAndSelf() {
		// The looper is quit before the application releases everything, so no further messages
		// from this event are handled.
		release();
		RemoteDVRApplication app = (RemoteDVRApplication) mContext
				.getApplication();
		app.disposeAll();
	}

	/**
	 * abort current thread
	 */
	public void release() {
		synchronized (this) {
			// Before run has created the handler, this call has no effect.
			if (mHandler != null)
				mHandler.getLooper().quit();
		}
	}

	public Peer Peer() {
		return mPeer;
	}
}
