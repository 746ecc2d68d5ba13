/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Peer.Peer in the DVR maker's SDK
 * (libpeersdk-jni / libP2PTunnelAPIs): the connection to a DVR, here to the in-process DvrDevice.
 * Login, channels, streams, record list, log, relays, two-way audio (with a real IMA ADPCM
 * encoder), push registration, and the device's video loss / motion / error events.
 */
package standin;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.NativeObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay;
import remote.iWatchDVR.Native.PeerSDK.Peer.LogList.PeerLog;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Peer.Type.PeerPermission;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

@Implements(value = Peer.class, isInAndroidSdk = false)
public class ShadowPeer {

	@RealObject
	Peer mReal;

	final DvrDevice mDevice = DvrDevice.get();
	private final Object mLock = new Object();
	private final ReentrantLock mFireLock = new ReentrantLock();

	private volatile boolean mInited, mReleased, mConnected;
	private volatile long mAddress;
	private volatile NativeBaseObject.ErrorOccurredListener mErrorListener;
	private volatile NativeBaseObject.VideoLossChangedListener mLossListener;
	private volatile NativeBaseObject.VideoMotionChangedListener mMotionListener;

	private PeerChannel[] mChannels = new PeerChannel[0];
	private PeerRelay[] mRelays;

	private final ImaAdpcm mEncoder = new ImaAdpcm();
	private int mEncodedBlocks;
	private boolean mTwowayReady, mTalking;

	// ---------------------------------------------------------------------------------------
	// life cycle
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected void nativeInit() {
		mInited = true;
		mAddress = mDevice.register(this);
		try {
			Field f = NativeObject.class.getDeclaredField("mPtrAddress");
			f.setAccessible(true);
			f.setLong(mReal, mAddress);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void nativeRelease() {
		boolean locked = lockFire();
		try {
			mReleased = true;
			mConnected = false;
		} finally {
			if (locked)
				mFireLock.unlock();
		}
		synchronized (mLock) {
			if (mTalking) {
				mTalking = false;
				mDevice.talkEnd();
			}
		}
		mDevice.unregister(this);
	}

	@Implementation
	protected static void startup() {
	}

	@Implementation
	protected static void cleanup() {
		DvrDevice.get().noteCleanup();
	}

	private boolean lockFire() {
		try {
			return mFireLock.tryLock(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Not released, and its device not reset. */
	public boolean isAlive() {
		return mInited && !mReleased && mDevice.isAlive();
	}

	/** Connected (a successful connect, not released, not dropped). */
	public boolean isConnected() {
		return mConnected && isAlive();
	}

	public boolean isReleased() {
		return mReleased;
	}

	/** The Peer this shadows. */
	public Peer getPeer() {
		return mReal;
	}

	int channelCount() {
		synchronized (mLock) {
			return mChannels.length;
		}
	}

	// ---------------------------------------------------------------------------------------
	// listeners and events
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected void addErrorOccurredListener(NativeBaseObject.ErrorOccurredListener listener) {
		mErrorListener = listener;
	}

	@Implementation
	protected void addVideoLossChangedListener(NativeBaseObject.VideoLossChangedListener listener) {
		mLossListener = listener;
	}

	@Implementation
	protected void addVideoMotionChangedListener(NativeBaseObject.VideoMotionChangedListener listener) {
		mMotionListener = listener;
	}

	void fireVideoLoss(int[] active, int[] deactive) {
		mFireLock.lock();
		try {
			NativeBaseObject.VideoLossChangedListener l = mLossListener;
			if (l != null && isConnected())
				l.onVideoLossChanged(mReal, new VideoLossChangedEventArgs(active, deactive));
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			mFireLock.unlock();
		}
	}

	void fireVideoMotion(int[] active, int[] deactive) {
		mFireLock.lock();
		try {
			NativeBaseObject.VideoMotionChangedListener l = mMotionListener;
			if (l != null && isConnected())
				l.onVideoMotionChanged(mReal, new VideoMotionChangedEventArgs(active, deactive));
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			mFireLock.unlock();
		}
	}

	/** The connection drops: fires ErrorOccurred (false, message) and disconnects. */
	void drop(String message) {
		mFireLock.lock();
		try {
			if (!isAlive())
				return;
			mConnected = false;
			NativeBaseObject.ErrorOccurredListener l = mErrorListener;
			if (l != null)
				l.onErrorOccurred(mReal, new ErrorOccurredEventArgs(false, message));
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			mFireLock.unlock();
		}
	}

	/** The device reports its lost and moving channels a little after connect. */
	private void reportStatus() {
		int[] lost = mDevice.lostChannels();
		int[] motion = mDevice.motionChannels();
		if (lost.length > 0)
			fireVideoLoss(lost, new int[0]);
		if (motion.length > 0)
			fireVideoMotion(motion, new int[0]);
	}

	// ---------------------------------------------------------------------------------------
	// login and device
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected boolean connect(String host, int port, String user, String password, String uuid, boolean useTLS) {
		if (!isAlive())
			return false;
		boolean ok = mDevice.checkLogin(host, port, user, password);
		mDevice.noteLogin(ok);
		if (!ok)
			return false;
		synchronized (mLock) {
			mConnected = true;
			if (mChannels.length == 0) {
				int n = mDevice.getChannelCount();
				PeerChannel[] channels = new PeerChannel[n];
				for (int i = 0; i < n; i++)
					channels[i] = new PeerChannel(mReal, i);
				mChannels = channels;
			}
		}
		mDevice.schedule(mDevice.intSetting("events.delay.ms", 300), new Runnable() {
			public void run() {
				reportStatus();
			}
		});
		return true;
	}

	@Implementation
	protected PeerChannel[] getChannels() {
		synchronized (mLock) {
			return mChannels;
		}
	}

	@Implementation
	protected String getVersion() {
		return mDevice.getVersion();
	}

	@Implementation
	protected String getDeviceUUID() {
		return mDevice.getUuid();
	}

	@Implementation
	protected boolean isSupportedDeviceUUID() {
		return true;
	}

	@Implementation
	protected boolean hasPermission(int permissionIndex) {
		return permissionIndex == PeerPermission.Relay && isConnected() && mDevice.hasRelayPermission();
	}

	// ---------------------------------------------------------------------------------------
	// push notifications
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected boolean isSupportedPushNotification() {
		return isConnected() && mDevice.isPushSupported();
	}

	@Implementation
	protected boolean isPushNotificationRegistered(String id) {
		return isConnected() && mDevice.pushIsRegistered(id);
	}

	@Implementation
	protected boolean registerPushNotification(String id) {
		return isConnected() && mDevice.pushRegister(id);
	}

	@Implementation
	protected boolean unregisterPushNotification(String id) {
		return isConnected() && mDevice.pushUnregister(id);
	}

	// ---------------------------------------------------------------------------------------
	// streams, records, log, relays
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected boolean createLiveStream(PeerStream stream) {
		if (stream == null || !isConnected())
			return false;
		ShadowPeerStream s = Shadow.extract(stream);
		return s.bindLive(this);
	}

	@Implementation
	protected boolean createRecordedStream(DateTime timeStamp, PeerStream stream) {
		if (stream == null || timeStamp == null || !isConnected())
			return false;
		ShadowPeerStream s = Shadow.extract(stream);
		return s.bindRecorded(this, timeStamp.getTime());
	}

	@Implementation
	protected boolean createRecordedStream(DateTime fromTimeStamp, DateTime toTimeStamp, PeerStream stream) {
		if (stream == null || fromTimeStamp == null || toTimeStamp == null || !isConnected())
			return false;
		if (!mDevice.hasBackupPermission())
			return false;
		long from = fromTimeStamp.getTime(), to = toTimeStamp.getTime();
		if (to < from)
			return false;
		ShadowPeerStream s = Shadow.extract(stream);
		return s.bindRange(this, from, to);
	}

	@Implementation
	protected void createRecordList(PeerRecordList recordList) {
		if (recordList == null)
			return;
		ShadowPeerRecordList s = Shadow.extract(recordList);
		s.fill(isConnected() ? mDevice.getRecordRanges() : new long[0][]);
	}

	@Implementation
	protected PeerLog[] getLogList() {
		if (!isConnected())
			return new PeerLog[0];
		List<DvrDevice.LogEntry> entries = mDevice.getLogEntries();
		long[][] ranges = mDevice.getRecordRanges();
		PeerLog[] out = new PeerLog[entries.size()];
		for (int i = 0; i < out.length; i++) {
			DvrDevice.LogEntry e = entries.get(i);
			boolean recorded = false;
			for (long[] r : ranges)
				if (e.time >= r[0] && e.time <= r[1])
					recorded = true;
			out[i] = new PeerLog();
			ShadowPeerLog s = Shadow.extract(out[i]);
			s.set(e.type, e.time, e.channel, e.hasChannel() && recorded);
		}
		return out;
	}

	@Implementation
	protected PeerRelay[] getRelays() {
		if (!isConnected())
			return new PeerRelay[0];
		synchronized (mLock) {
			if (mRelays == null) {
				int n = mDevice.getRelayCount();
				PeerRelay[] relays = new PeerRelay[n];
				for (int i = 0; i < n; i++) {
					relays[i] = new PeerRelay(mReal, i);
					ShadowPeerRelay s = Shadow.extract(relays[i]);
					s.bind(this, i);
				}
				mRelays = relays;
			}
			return mRelays;
		}
	}

	// ---------------------------------------------------------------------------------------
	// two-way audio
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected void ADPCMEncoderInit(int channels, int bits, int sampleRate) {
		mEncoder.reset();
	}

	/** Encodes inlen bytes of 16-bit PCM into one block of outlen bytes (callers pass 164). */
	@Implementation
	protected void ADPCMEncoderProcess(byte[] inbuffer, int inlen, byte[] outbuffer, int outlen) {
		if (mEncoder.encodeBlock(inbuffer, inlen, outbuffer, outlen) > 0) {
			synchronized (mLock) {
				mEncodedBlocks++;
			}
		}
	}

	@Implementation
	protected void twowayInit(String ip, int port, String user, String password) {
		synchronized (mLock) {
			mTwowayReady = isConnected() && mDevice.checkLogin(ip, port, user, password);
		}
	}

	@Implementation
	protected boolean twowayBegin() {
		synchronized (mLock) {
			if (!mTwowayReady || !isConnected() || !mDevice.isTwowaySupported())
				return false;
			if (!mTalking) {
				mTalking = true;
				mDevice.talkBegin();
			}
			return true;
		}
	}

	@Implementation
	protected void twowayEnd() {
		synchronized (mLock) {
			if (mTalking) {
				mTalking = false;
				mDevice.talkEnd();
			}
		}
	}

	@Implementation
	protected boolean twowayIsstop() {
		synchronized (mLock) {
			return !mTalking;
		}
	}

	@Implementation
	protected boolean twowaySendbuffer(byte[] buff, int len) {
		if (buff == null || len <= 0)
			return false;
		synchronized (mLock) {
			if (!mTalking || !isConnected())
				return false;
		}
		return mDevice.talkReceive(Arrays.copyOf(buff, Math.min(len, buff.length)));
	}

	/** Blocks encoded by ADPCMEncoderProcess on this Peer. */
	public int getEncodedBlocks() {
		synchronized (mLock) {
			return mEncodedBlocks;
		}
	}

	/** The encoder's state (predictor, step index) now. */
	public ImaAdpcm getEncoder() {
		return mEncoder;
	}
}
