/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream in the
 * DVR maker's SDK (libpeersdk-jni): a live, recorded (from a start time) or range (from/to, for
 * backup) stream from the DvrDevice. Once started, a thread of its own delivers every
 * video.interval.ms the frames of the channels in the video mask, with their DVR time, to the
 * MediaDispatcher (which hands them to its GLPanel) and the audio of the channel in the audio
 * mask; recorded streams follow pause/play/step/setSpeed and skip the recording gaps. Range
 * streams compute the backup size and write the backup file on a thread of their own.
 */
package standin;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ProgressChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

@Implements(value = PeerStream.class, isInAndroidSdk = false)
public class ShadowPeerStream {

	/** Kinds of stream. */
	public static final int NONE = 0, LIVE = 1, RECORDED = 2, RANGE = 3;

	private static final long NO_TIME = Long.MIN_VALUE;

	@RealObject
	PeerStream mReal;

	final DvrDevice mDevice = DvrDevice.get();
	private final Object mLock = new Object();
	private final ReentrantLock mFireLock = new ReentrantLock();

	private volatile boolean mInited, mReleased, mFailed;
	private volatile ShadowPeer mPeer;
	private int mKind = NONE;
	private long mFrom, mTo;

	// playback state (under mLock)
	private long mPosition;
	private long mLastReal;
	private boolean mPlaying = true;
	private double mSpeed = 1;
	private int mPendingSteps;
	private boolean mAtEnd;

	private volatile int mVideoMask, mAudioMask, mActive;
	private volatile MediaDispatcher mDispatcher;

	private volatile NativeBaseObject.VideoArrivedEventListener mVideoListener;
	private volatile NativeBaseObject.AudioArrivedEventListener mAudioListener;
	private volatile NativeBaseObject.CompletedListener mCompletedListener;
	private volatile NativeBaseObject.BackupProgressChangedListener mProgressListener;
	private volatile NativeBaseObject.ErrorOccurredListener mErrorListener;

	private Thread mThread;
	private Thread mBackupThread;
	private double mAudioPhase;

	private volatile int mFramesDelivered, mAudioBlocksDelivered, mTicksWithVideo;
	private volatile long mLastFrameTime = NO_TIME;
	private volatile File mBackupFile;
	private volatile int mLastProgress = -1;
	private volatile boolean mBackupCompleted;

	// ---------------------------------------------------------------------------------------
	// life cycle
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected void nativeInit() {
		mInited = true;
		mDevice.mStreams.add(this);
	}

	@Implementation
	protected void nativeRelease() {
		boolean locked = false;
		try {
			locked = mFireLock.tryLock(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			mReleased = true;
		} finally {
			if (locked)
				mFireLock.unlock();
		}
		mDevice.mStreams.remove(this);
		Thread self = Thread.currentThread();
		synchronized (mLock) {
			mLock.notifyAll();
			if (mThread != null && mThread != self)
				mThread.interrupt();
			if (mBackupThread != null && mBackupThread != self)
				mBackupThread.interrupt();
		}
	}

	@Implementation
	protected boolean dispose() {
		return true;
	}

	/** Not released, its Peer alive and connected, its device not reset. */
	public boolean isAlive() {
		ShadowPeer p = mPeer;
		return mInited && !mReleased && !mFailed && mDevice.isAlive() && p != null && p.isConnected();
	}

	public boolean isReleased() {
		return mReleased;
	}

	void wake() {
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	boolean bindLive(ShadowPeer peer) {
		synchronized (mLock) {
			if (mReleased)
				return false;
			mPeer = peer;
			mKind = LIVE;
			return true;
		}
	}

	boolean bindRecorded(ShadowPeer peer, long time) {
		synchronized (mLock) {
			if (mReleased)
				return false;
			mPeer = peer;
			mKind = RECORDED;
			mFrom = time;
			mTo = Long.MAX_VALUE;
			mPosition = time;
			return true;
		}
	}

	boolean bindRange(ShadowPeer peer, long from, long to) {
		synchronized (mLock) {
			if (mReleased)
				return false;
			mPeer = peer;
			mKind = RANGE;
			mFrom = from;
			mTo = to;
			mPosition = from;
			return true;
		}
	}

	// ---------------------------------------------------------------------------------------
	// listeners
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected void addVideoArrivedEventListener(NativeBaseObject.VideoArrivedEventListener listener) {
		mVideoListener = listener;
	}

	@Implementation
	protected void addAudioArrivedEventListener(NativeBaseObject.AudioArrivedEventListener listener) {
		mAudioListener = listener;
	}

	@Implementation
	protected void addCompletedListener(NativeBaseObject.CompletedListener listener) {
		mCompletedListener = listener;
	}

	@Implementation
	protected void addBackupProgressChangedListener(NativeBaseObject.BackupProgressChangedListener listener) {
		mProgressListener = listener;
	}

	@Implementation
	protected void addErrorOccurredListener(NativeBaseObject.ErrorOccurredListener listener) {
		mErrorListener = listener;
	}

	/** Fires ErrorOccurred (false, message) and stops the stream (the connection is gone). */
	void fireError(String message) {
		mFireLock.lock();
		try {
			if (!mInited || mReleased || !mDevice.isAlive())
				return;
			mFailed = true;
			NativeBaseObject.ErrorOccurredListener l = mErrorListener;
			if (l != null)
				l.onErrorOccurred(mReal, new ErrorOccurredEventArgs(false, message));
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			mFireLock.unlock();
		}
		wake();
	}

	// ---------------------------------------------------------------------------------------
	// settings of the stream
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected void setDispatcher(MediaDispatcher value) {
		mDispatcher = value;
	}

	/** Callers pass (video mask, audio mask); -1 means all channels. */
	@Implementation
	protected boolean setChannelMask(int count, int value) {
		mVideoMask = count;
		mAudioMask = value;
		mDevice.noteMask(count, value);
		return !mReleased;
	}

	@Implementation
	protected boolean setActive(int value) {
		if (value != 0 && value != 1)
			return false;
		mActive = value;
		mDevice.noteActive(value);
		return !mReleased;
	}

	@Implementation
	protected int getActive() {
		return mActive;
	}

	@Implementation
	protected int getAvailable() {
		return 2;
	}

	@Implementation
	protected boolean getCanSeek() {
		return mKind == RECORDED || mKind == RANGE;
	}

	// ---------------------------------------------------------------------------------------
	// playing
	// ---------------------------------------------------------------------------------------

	@Implementation
	protected boolean start() {
		synchronized (mLock) {
			if (mKind == NONE || !isAlive())
				return false;
			if (mThread != null)
				return true;
			mLastReal = System.currentTimeMillis();
			if (mKind != LIVE) {
				long t = normalize(mPosition, true);
				if (t != NO_TIME)
					mPosition = t;
			}
			mThread = mDevice.startThread("standin-stream", new Runnable() {
				public void run() {
					loop();
				}
			});
			return mThread != null;
		}
	}

	@Implementation
	protected boolean play() {
		synchronized (mLock) {
			if (mKind == NONE || mReleased)
				return false;
			advance(System.currentTimeMillis());
			mPlaying = true;
			mSpeed = 1;
			mLock.notifyAll();
			return true;
		}
	}

	@Implementation
	protected boolean pause() {
		synchronized (mLock) {
			if (mKind == NONE || mReleased)
				return false;
			advance(System.currentTimeMillis());
			mPlaying = false;
			return true;
		}
	}

	/** One frame (stream.step.ms of DVR time forward) while paused; pauses a playing stream. */
	@Implementation
	protected boolean step() {
		synchronized (mLock) {
			if (mKind == NONE || mKind == LIVE || mReleased)
				return false;
			advance(System.currentTimeMillis());
			mPlaying = false;
			mPendingSteps++;
			mLock.notifyAll();
			return true;
		}
	}

	/** Speeds 2..32 forward, negative backwards; also resumes a paused stream. */
	@Implementation
	protected boolean setSpeed(double speed) {
		synchronized (mLock) {
			if (mKind == NONE || mReleased || speed == 0 || Double.isNaN(speed) || Math.abs(speed) > 64)
				return false;
			advance(System.currentTimeMillis());
			mSpeed = speed;
			mPlaying = true;
			mLock.notifyAll();
			return true;
		}
	}

	@Implementation
	protected double getSpeed() {
		synchronized (mLock) {
			return mSpeed;
		}
	}

	@Implementation
	protected boolean seek(DateTime time) {
		if (time == null)
			return false;
		synchronized (mLock) {
			if (mKind != RECORDED && mKind != RANGE || mReleased)
				return false;
			mPosition = time.getTime();
			mLastReal = System.currentTimeMillis();
			mAtEnd = false;
			mLock.notifyAll();
			return true;
		}
	}

	/** Brings the position up to now (playing recorded streams). Under mLock. */
	private void advance(long now) {
		if (mKind == LIVE || mKind == NONE) {
			mLastReal = now;
			return;
		}
		if (mPlaying && !mAtEnd) {
			long t = mPosition + (long) ((now - mLastReal) * mSpeed);
			long n = normalize(t, mSpeed > 0);
			if (n == NO_TIME) {
				mAtEnd = true;
				mPosition = clampEnd(t, mSpeed > 0);
			} else
				mPosition = n;
		}
		mLastReal = now;
	}

	/** The recorded time to show for t (skipping gaps in the direction of play), or NO_TIME. */
	private long normalize(long t, boolean forward) {
		long n = forward ? mDevice.nextRecorded(t) : mDevice.prevRecorded(t);
		if (n < 0)
			return NO_TIME;
		if (mKind == RANGE && (n > mTo || n < mFrom))
			return NO_TIME;
		return n;
	}

	private long clampEnd(long t, boolean forward) {
		if (forward) {
			long p = mDevice.prevRecorded(t);
			if (mKind == RANGE)
				p = Math.min(p < 0 ? mTo : p, mTo);
			return p < 0 ? mPosition : p;
		}
		long n = mDevice.nextRecorded(t);
		if (mKind == RANGE)
			n = Math.max(n < 0 ? mFrom : n, mFrom);
		return n < 0 ? mPosition : n;
	}

	private void loop() {
		long interval = Math.max(10, mDevice.intSetting("video.interval.ms", 150));
		while (true) {
			synchronized (mLock) {
				if (!isAlive())
					return;
				if (mPendingSteps == 0) {
					try {
						mLock.wait(interval);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!isAlive())
					return;
			}
			tick();
		}
	}

	private void tick() {
		long now = System.currentTimeMillis();
		long time;
		boolean audio;
		synchronized (mLock) {
			if (mKind == LIVE) {
				time = now;
				audio = true;
			} else if (mPendingSteps > 0) {
				mPendingSteps--;
				long n = normalize(mPosition + Math.max(1, mDevice.intSetting("stream.step.ms", 1000)), true);
				mLastReal = now;
				if (n == NO_TIME)
					return;
				mAtEnd = false;
				mPosition = n;
				time = n;
				audio = false;
			} else if (mPlaying) {
				if (mAtEnd) {
					// a recording may have grown (live edge) or the range may still hold more
					long n = normalize(mPosition, mSpeed > 0);
					if (n == NO_TIME) {
						mLastReal = now;
						return;
					}
					mAtEnd = false;
				}
				advance(now);
				if (mAtEnd)
					return;
				time = mPosition;
				audio = mSpeed == 1;
			} else
				return;
		}
		deliver(time, audio);
	}

	private void deliver(long time, boolean audio) {
		mFireLock.lock();
		try {
			if (!isAlive())
				return;
			int vm = mVideoMask, am = mAudioMask, active = mActive;
			MediaDispatcher disp = mDispatcher;
			ShadowMediaDispatcher sd = disp == null ? null : (ShadowMediaDispatcher) Shadow.extract(disp);
			if (sd != null && !sd.isAlive())
				sd = null;
			int channels = mPeer.channelCount();
			boolean any = false;
			for (int ch = 0; ch < channels && ch < 32; ch++) {
				if (((vm >>> ch) & 1) == 0 || mDevice.isBlank(ch))
					continue;
				DvrDevice.Frame f = mDevice.frame(ch, time, active);
				if (sd != null)
					sd.putFrame(f);
				any = true;
				mFramesDelivered++;
				NativeBaseObject.VideoArrivedEventListener l = mVideoListener;
				if (l != null) {
					try {
						l.onVideoArrived(mReal);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			if (any) {
				mTicksWithVideo++;
				mLastFrameTime = time;
				if (sd != null)
					sd.render();
			}
			if (audio) {
				int ach = -1;
				for (int ch = 0; ch < channels && ch < 32; ch++)
					if (((am >>> ch) & 1) != 0) {
						ach = ch;
						break;
					}
				if (ach >= 0) {
					byte[] pcm = tone(ach, Math.max(10, mDevice.intSetting("video.interval.ms", 150)));
					if (sd != null)
						sd.writeAudio(pcm);
					mAudioBlocksDelivered++;
					NativeBaseObject.AudioArrivedEventListener l = mAudioListener;
					if (l != null) {
						try {
							l.onAudioArrived(mReal);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}
		} finally {
			mFireLock.unlock();
		}
	}

	/** ms of 8 kHz 16-bit mono PCM (little-endian): the channel's sine tone, phase continuing. */
	private byte[] tone(int channel, long ms) {
		int samples = (int) (ms * 8);
		byte[] pcm = new byte[samples * 2];
		double step = 2 * Math.PI * DvrDevice.toneOf(channel) / 8000.0;
		for (int i = 0; i < samples; i++) {
			short s = (short) Math.round(8000 * Math.sin(mAudioPhase));
			mAudioPhase += step;
			pcm[2 * i] = (byte) (s & 0xFF);
			pcm[2 * i + 1] = (byte) ((s >> 8) & 0xFF);
		}
		mAudioPhase %= 2 * Math.PI;
		return pcm;
	}

	// ---------------------------------------------------------------------------------------
	// backup
	// ---------------------------------------------------------------------------------------

	private List<Integer> maskedChannels() {
		List<Integer> out = new ArrayList<Integer>();
		int n = mPeer == null ? 0 : mPeer.channelCount();
		int vm = mVideoMask;
		for (int ch = 0; ch < n && ch < 32; ch++)
			if (((vm >>> ch) & 1) != 0)
				out.add(ch);
		return out;
	}

	/** Duration x channels in the video mask x backup.bitrate / 8 bytes; 0 but for range streams. */
	@Implementation
	protected long calculateRequiredSpace() {
		synchronized (mLock) {
			if (mKind != RANGE || !isAlive())
				return 0;
			return mDevice.requiredSpace(mFrom, mTo, maskedChannels().size());
		}
	}

	/**
	 * Callers pass (host, folder, start stamp). Writes one file, folder/host_stamp.dvr, with a
	 * record (int channel, long time, int colour) per recorded second of the range and channel
	 * of the video mask, on a thread of its own, firing progress 0..100 and then Completed once.
	 */
	@Implementation
	protected void doBackup(String host, String folder, String stamp) {
		synchronized (mLock) {
			if (mBackupThread != null && mBackupThread.isAlive())
				return;
			final String h = host, f = folder, s = stamp;
			mBackupThread = mDevice.startThread("standin-backup", new Runnable() {
				public void run() {
					backup(h, f, s);
				}
			});
		}
	}

	private void backup(String host, String folder, String stamp) {
		if (mKind != RANGE || folder == null || !isAlive()) {
			fireError("backup failed");
			return;
		}
		List<Integer> channels = maskedChannels();
		List<Long> seconds = new ArrayList<Long>();
		for (long t = mFrom; t <= mTo; t += 1000)
			if (mDevice.isRecorded(t))
				seconds.add(t);
		String name = (host == null ? "dvr" : host).replaceAll("[^A-Za-z0-9._-]", "_") + "_"
				+ (stamp == null ? Long.toString(mFrom) : stamp.replaceAll("[^A-Za-z0-9._-]", "_")) + ".dvr";
		File dir = new File(folder);
		dir.mkdirs();
		File file = new File(dir, name);
		long stepMs = Math.max(0, mDevice.intSetting("backup.step.ms", 5));
		boolean ok = false;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeBytes("DVRB");
			out.writeInt(1);
			out.writeUTF(host == null ? "" : host);
			out.writeUTF(stamp == null ? "" : stamp);
			out.writeLong(mFrom);
			out.writeLong(mTo);
			out.writeInt(mVideoMask);
			out.writeInt(channels.size());
			out.writeInt(seconds.size());
			if (!progress(0))
				return;
			int last = 0;
			for (int i = 0; i < seconds.size(); i++) {
				long t = seconds.get(i);
				for (int ch : channels) {
					out.writeInt(ch);
					out.writeLong(t);
					out.writeInt(DvrDevice.colorOf(ch));
				}
				int pct = (int) ((i + 1) * 100L / seconds.size());
				while (last < pct) {
					last++;
					if (stepMs > 0)
						Thread.sleep(stepMs);
					if (!progress(last))
						return;
				}
			}
			if (last < 100 && !progress(100))
				return;
			ok = true;
		} catch (InterruptedException e) {
			return;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!ok)
				file.delete();
		}
		if (!ok) {
			fireError("backup failed");
			return;
		}
		mBackupFile = file;
		mDevice.noteBackupFile(file);
		mFireLock.lock();
		try {
			if (!isAlive())
				return;
			mBackupCompleted = true;
			NativeBaseObject.CompletedListener l = mCompletedListener;
			if (l != null)
				l.onCompleted(mReal, new CompletedEventArgs(false));
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			mFireLock.unlock();
		}
	}

	private boolean progress(int pct) {
		mFireLock.lock();
		try {
			if (!isAlive() || Thread.currentThread().isInterrupted())
				return false;
			mLastProgress = pct;
			NativeBaseObject.BackupProgressChangedListener l = mProgressListener;
			if (l != null)
				l.onProgressChanged(mReal, new ProgressChangedEventArgs(pct));
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return true;
		} finally {
			mFireLock.unlock();
		}
	}

	// ---------------------------------------------------------------------------------------
	// getters for tests
	// ---------------------------------------------------------------------------------------

	/** NONE, LIVE, RECORDED or RANGE. */
	public int getKind() {
		synchronized (mLock) {
			return mKind;
		}
	}

	public int getVideoMask() {
		return mVideoMask;
	}

	public int getAudioMask() {
		return mAudioMask;
	}

	public boolean isStarted() {
		synchronized (mLock) {
			return mThread != null;
		}
	}

	public boolean isPlaying() {
		synchronized (mLock) {
			return mPlaying;
		}
	}

	public double getPlaySpeed() {
		synchronized (mLock) {
			return mSpeed;
		}
	}

	/** The DVR time (epoch ms) where a recorded stream is now. */
	public long getPosition() {
		synchronized (mLock) {
			advance(System.currentTimeMillis());
			return mPosition;
		}
	}

	/** Range streams: {from, to} epoch ms. */
	public long[] getRange() {
		synchronized (mLock) {
			return new long[] { mFrom, mTo };
		}
	}

	public MediaDispatcher getDispatcher() {
		return mDispatcher;
	}

	/** Frames delivered so far (all channels). */
	public int getFramesDelivered() {
		return mFramesDelivered;
	}

	/** Audio blocks delivered so far. */
	public int getAudioBlocksDelivered() {
		return mAudioBlocksDelivered;
	}

	/** DVR time of the last delivered frames, or Long.MIN_VALUE. */
	public long getLastFrameTime() {
		return mLastFrameTime;
	}

	/** The backup file once written completely, else null. */
	public File getBackupFile() {
		return mBackupFile;
	}

	/** The last progress fired, -1 before any. */
	public int getLastProgress() {
		return mLastProgress;
	}

	public boolean isBackupCompleted() {
		return mBackupCompleted;
	}
}
