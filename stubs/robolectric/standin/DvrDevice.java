/*
 * Stand-in for the DVR device itself, the recorder that the maker's native SDK (libpeersdk-jni,
 * libP2PTunnelAPIs) talks to over the network. It is a small in-process model: login, channels,
 * recordings, log, synthetic video and audio, PTZ, relays, two-way audio, push and backup. Its
 * settings come from stubs/dvr.properties (path relative to the project root, the working
 * directory of tests); tests override them with set(key, value) and start clean with reset().
 * The SDK shadows in this package (Shadow*) do the SDK's part on top of it.
 */
package standin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import remote.iWatchDVR.GCMIntentService;
import remote.iWatchDVR.Native.PeerSDK.Peer.LogList.Type.LogType;
import remote.iWatchDVR.Native.PeerSDK.RelayPole;

public final class DvrDevice {

	/** The settings file, relative to the working directory (the project root). */
	public static final String SETTINGS_FILE = "stubs/dvr.properties";

	/** Opaque black, the picture where no frame is shown. */
	public static final int BLACK = 0xFF000000;

	/** Frame sizes of the main (active 1) and sub (active 0) stream. */
	public static final int MAIN_WIDTH = 320, MAIN_HEIGHT = 240, SUB_WIDTH = 160, SUB_HEIGHT = 120;

	/** The push service's intent action. */
	public static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	private static final Object LOCK = new Object();
	private static DvrDevice sInstance;

	// ---------------------------------------------------------------------------------------
	// instance state
	// ---------------------------------------------------------------------------------------

	private final Properties mFile = new Properties();
	private final Map<String, String> mOverrides = new ConcurrentHashMap<String, String>();
	private volatile boolean mAlive = true;
	/** The test's Application when this device was made (a new one means a new test). */
	private volatile Object mApplication;

	private final Set<Thread> mThreads = new HashSet<Thread>();
	private final AtomicLong mNextAddress = new AtomicLong(0x10000);
	private final Map<Long, ShadowPeer> mPeersByAddress = new ConcurrentHashMap<Long, ShadowPeer>();
	final List<ShadowPeer> mPeers = new CopyOnWriteArrayList<ShadowPeer>();
	final List<ShadowPeerStream> mStreams = new CopyOnWriteArrayList<ShadowPeerStream>();
	final List<ShadowMediaDispatcher> mDispatchers = new CopyOnWriteArrayList<ShadowMediaDispatcher>();

	private int mLoginCount, mFailedLoginCount, mCleanupCount;
	private final Set<Integer> mLost = new HashSet<Integer>();
	private final Set<Integer> mMotion = new HashSet<Integer>();
	private final List<LogEntry> mExtraLog = new ArrayList<LogEntry>();

	private final Map<Integer, Ptz> mPtz = new HashMap<Integer, Ptz>();

	private final boolean[] mRelayOn = new boolean[4];
	private final int[] mRelayActivations = new int[4];
	private final int[] mRelaySwitches = new int[4];
	private final long[] mRelaySerial = new long[4];

	private boolean mTalking;
	private int mTalkSessions;
	private final List<byte[]> mTalkBlocks = new ArrayList<byte[]>();

	private final Set<String> mPushIds = new LinkedHashSet<String>();
	private final List<Intent> mPushesSent = new ArrayList<Intent>();

	private final List<File> mBackupFiles = new ArrayList<File>();
	private volatile int mLastVideoMask, mLastAudioMask, mLastActive;
	private volatile int mMaskCalls;

	private final Map<Integer, Frame> mFrameCache = new ConcurrentHashMap<Integer, Frame>();

	private DvrDevice() {
		File file = new File(SETTINGS_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				mFile.load(in);
			} catch (Exception e) {
				System.err.println("DvrDevice: cannot read " + file.getAbsolutePath() + ": " + e);
			}
		}
		for (int ch : intList(setting("video.loss.channels")))
			mLost.add(ch);
		for (int ch : intList(setting("video.motion.channels")))
			mMotion.add(ch);
	}

	/**
	 * The device. There is one at a time: reset() replaces it, and so does the first get() of a
	 * new test (Robolectric gives each test a new Application), so a test starts with a fresh
	 * device even without calling reset().
	 */
	public static DvrDevice get() {
		DvrDevice old = null, current;
		synchronized (LOCK) {
			Object app = RuntimeEnvironment.application;
			if (sInstance == null) {
				sInstance = new DvrDevice();
				sInstance.mApplication = app;
			} else if (app != null) {
				if (sInstance.mApplication == null)
					sInstance.mApplication = app;
				else if (sInstance.mApplication != app) {
					old = sInstance;
					sInstance = new DvrDevice();
					sInstance.mApplication = app;
				}
			}
			current = sInstance;
		}
		if (old != null)
			old.shutdown();
		return current;
	}

	/**
	 * Stops every stand-in thread, makes every SDK object made so far inert (they fire nothing
	 * more), forgets all device state and overrides and reloads the settings file.
	 */
	public static void reset() {
		DvrDevice old;
		synchronized (LOCK) {
			old = sInstance;
			sInstance = new DvrDevice();
			sInstance.mApplication = RuntimeEnvironment.application;
		}
		if (old != null)
			old.shutdown();
	}

	private void shutdown() {
		List<Thread> threads;
		synchronized (mThreads) {
			mAlive = false;
			threads = new ArrayList<Thread>(mThreads);
		}
		for (ShadowPeerStream s : mStreams)
			s.wake();
		Thread self = Thread.currentThread();
		for (Thread t : threads)
			if (t != self)
				t.interrupt();
		for (Thread t : threads) {
			if (t == self)
				continue;
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** False once reset() has replaced this device. */
	public boolean isAlive() {
		return mAlive;
	}

	// ---------------------------------------------------------------------------------------
	// settings
	// ---------------------------------------------------------------------------------------

	/** Overrides a setting; it applies to what is created or asked afterwards. */
	public void set(String key, String value) {
		if (value == null)
			mOverrides.remove(key);
		else
			mOverrides.put(key, value);
		if (key.equals("video.loss.channels") || key.equals("video.motion.channels")) {
			Set<Integer> target = key.equals("video.loss.channels") ? mLost : mMotion;
			synchronized (this) {
				target.clear();
				for (int ch : intList(value == null ? setting(key) : value))
					target.add(ch);
			}
		}
	}

	/** The value of a setting: override, else the settings file, else the built-in default. */
	public String setting(String key) {
		String v = mOverrides.get(key);
		if (v == null)
			v = mFile.getProperty(key);
		return v == null ? null : v.trim();
	}


	int intSetting(String key, int fallback) {
		try {
			return Integer.parseInt(setting(key));
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	boolean boolSetting(String key) {
		return Boolean.parseBoolean(setting(key));
	}

	static int[] intList(String value) {
		if (value == null || value.trim().isEmpty())
			return new int[0];
		String[] parts = value.split(",");
		int[] out = new int[parts.length];
		int n = 0;
		for (String p : parts) {
			try {
				out[n++] = Integer.parseInt(p.trim());
			} catch (NumberFormatException e) {
				n--;
			}
		}
		return Arrays.copyOf(out, n);
	}

	// ---------------------------------------------------------------------------------------
	// login and device identity
	// ---------------------------------------------------------------------------------------

	public String getHost() {
		return setting("login.host");
	}

	public int getPort() {
		return intSetting("login.port", 9000);
	}

	public String getUser() {
		return setting("login.user");
	}

	public String getPassword() {
		return setting("login.password");
	}

	public String getVersion() {
		return setting("device.version");
	}

	public String getUuid() {
		return setting("device.uuid");
	}

	/** True when all four match the login settings. */
	public boolean checkLogin(String host, int port, String user, String password) {
		return host != null && user != null && password != null && host.equals(getHost()) && port == getPort()
				&& user.equals(getUser()) && password.equals(getPassword());
	}

	/** The number of channels (1..32; the app's layouts support 4, 8, 9, 10, 16, 20 and 32). */
	public int getChannelCount() {
		return Math.max(1, Math.min(32, intSetting("device.channels", 16)));
	}

	/** The name of a channel: from device.channel.names, else "Camera n" (n = index + 1). */
	public String getChannelName(int index) {
		String names = setting("device.channel.names");
		if (names != null && !names.isEmpty()) {
			String[] parts = names.split(",");
			if (index >= 0 && index < parts.length && !parts[index].trim().isEmpty())
				return parts[index].trim();
		}
		return "Camera " + (index + 1);
	}

	/** All channel bits of this device, e.g. 0xFFFF for 16 channels. */
	public int allChannelsMask() {
		int n = getChannelCount();
		return n >= 32 ? -1 : (1 << n) - 1;
	}

	synchronized void noteLogin(boolean ok) {
		if (ok) {
			mLoginCount++;
			mExtraLog.add(new LogEntry(LogType.LogType_Login, System.currentTimeMillis(), -1));
		} else
			mFailedLoginCount++;
	}

	/** Successful connects so far. */
	public synchronized int getLoginCount() {
		return mLoginCount;
	}

	/** Refused connects so far. */
	public synchronized int getFailedLoginCount() {
		return mFailedLoginCount;
	}

	synchronized void noteCleanup() {
		mCleanupCount++;
	}

	/** Calls of the SDK's static Peer.cleanup(). */
	public synchronized int getCleanupCount() {
		return mCleanupCount;
	}

	/** True while some live (not released) Peer is connected. */
	public boolean isConnected() {
		for (ShadowPeer p : mPeers)
			if (p.isConnected())
				return true;
		return false;
	}

	/** The live (not released) Peers' shadows. */
	public List<ShadowPeer> getPeers() {
		return new ArrayList<ShadowPeer>(mPeers);
	}

	/** The live (not released) streams' shadows. */
	public List<ShadowPeerStream> getStreams() {
		return new ArrayList<ShadowPeerStream>(mStreams);
	}

	/** The live (not released) dispatchers' shadows. */
	public List<ShadowMediaDispatcher> getDispatchers() {
		return new ArrayList<ShadowMediaDispatcher>(mDispatchers);
	}

	long register(ShadowPeer peer) {
		long address = mNextAddress.getAndAdd(0x100);
		mPeersByAddress.put(address, peer);
		mPeers.add(peer);
		return address;
	}

	void unregister(ShadowPeer peer) {
		mPeers.remove(peer);
	}

	ShadowPeer peerAt(long address) {
		return mPeersByAddress.get(address);
	}

	// ---------------------------------------------------------------------------------------
	// channel status and events
	// ---------------------------------------------------------------------------------------

	/** Whether a channel reports video loss now. */
	public synchronized boolean isLoss(int channel) {
		return mLost.contains(channel) && channel < getChannelCount();
	}

	/** Whether a channel reports motion now. */
	public synchronized boolean isMotion(int channel) {
		return mMotion.contains(channel) && channel < getChannelCount();
	}

	synchronized int[] lostChannels() {
		return sorted(mLost);
	}

	synchronized int[] motionChannels() {
		return sorted(mMotion);
	}

	private int[] sorted(Set<Integer> set) {
		int n = getChannelCount();
		List<Integer> list = new ArrayList<Integer>();
		for (int ch : set)
			if (ch >= 0 && ch < n)
				list.add(ch);
		Collections.sort(list);
		int[] out = new int[list.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = list.get(i);
		return out;
	}

	/** Whether a channel sends no video (a lost channel, when video.loss.blank is true). */
	public boolean isBlank(int channel) {
		return boolSetting("video.loss.blank") && isLoss(channel);
	}

	/**
	 * Changes a channel's video loss and reports it to every connected Peer's listener (on a
	 * stand-in thread; this returns after the listeners ran), and logs it.
	 */
	public void setVideoLoss(final int channel, final boolean lost) {
		synchronized (this) {
			if (lost ? !mLost.add(channel) : !mLost.remove(channel))
				return;
			mExtraLog.add(new LogEntry(lost ? LogType.LogType_VLoss : LogType.LogType_VLossStop,
					System.currentTimeMillis(), channel));
		}
		runAndWait("standin-vloss", new Runnable() {
			public void run() {
				int[] one = { channel };
				for (ShadowPeer p : mPeers)
					p.fireVideoLoss(lost ? one : new int[0], lost ? new int[0] : one);
			}
		});
	}

	/** Like setVideoLoss, for motion. */
	public void setMotion(final int channel, final boolean motion) {
		synchronized (this) {
			if (motion ? !mMotion.add(channel) : !mMotion.remove(channel))
				return;
			mExtraLog.add(new LogEntry(motion ? LogType.LogType_Motion : LogType.LogType_MotionStop,
					System.currentTimeMillis(), channel));
		}
		runAndWait("standin-motion", new Runnable() {
			public void run() {
				int[] one = { channel };
				for (ShadowPeer p : mPeers)
					p.fireVideoMotion(motion ? one : new int[0], motion ? new int[0] : one);
			}
		});
	}

	/**
	 * The network drops: every live Peer and stream fires its ErrorOccurred listener with
	 * (false, "connection lost") on a stand-in thread (this returns after they ran); the Peers are
	 * disconnected and streams deliver nothing more.
	 */
	public void dropConnection() {
		runAndWait("standin-drop", new Runnable() {
			public void run() {
				for (ShadowPeerStream s : mStreams)
					s.fireError("connection lost");
				for (ShadowPeer p : mPeers)
					p.drop("connection lost");
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// threads
	// ---------------------------------------------------------------------------------------

	/** Starts a tracked daemon thread (none once the device was reset). */
	Thread startThread(String name, final Runnable body) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					body.run();
				} catch (Throwable e) {
					if (mAlive)
						e.printStackTrace();
				} finally {
					synchronized (mThreads) {
						mThreads.remove(Thread.currentThread());
					}
				}
			}
		}, name);
		t.setDaemon(true);
		synchronized (mThreads) {
			if (!mAlive)
				return null;
			mThreads.add(t);
		}
		t.start();
		return t;
	}

	/** Runs body on a tracked thread after delayMs, unless the device was reset meanwhile. */
	Thread schedule(final long delayMs, final Runnable body) {
		return startThread("standin-timer", new Runnable() {
			public void run() {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					return;
				}
				if (mAlive)
					body.run();
			}
		});
	}

	void runAndWait(String name, Runnable body) {
		Thread t = startThread(name, body);
		if (t == null)
			return;
		try {
			t.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Number of stand-in threads running now. */
	public int getThreadCount() {
		synchronized (mThreads) {
			return mThreads.size();
		}
	}

	// ---------------------------------------------------------------------------------------
	// recordings
	// ---------------------------------------------------------------------------------------

	private static long midnight(long time, int addDays) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, addDays);
		return c.getTimeInMillis();
	}

	private static long at(long dayStart, int minuteOfDay, int second) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dayStart);
		c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
		c.set(Calendar.MINUTE, minuteOfDay % 60);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The daily gap as {first minute, end minute} of the day, or null for none. */
	private int[] gap() {
		String g = setting("record.gap");
		if (g == null || g.isEmpty())
			return null;
		try {
			String[] p = g.split("-");
			int a = minutes(p[0]), b = minutes(p[1]);
			return b > a ? new int[] { a, b } : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0].trim()) * 60 + (p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
	}

	/** When recording began: midnight, record.days days before today. */
	public long getRecordStart() {
		return midnight(System.currentTimeMillis(), -Math.max(0, intSetting("record.days", 3)));
	}

	/**
	 * The recorded ranges {begin, end} (epoch ms, ascending, end inclusive) as of now: continuous
	 * from getRecordStart() until now, but for the daily gap (record.gap, e.g. 12:00-13:00).
	 * Every channel records the same ranges.
	 */
	public long[][] getRecordRanges() {
		long now = System.currentTimeMillis();
		long start = getRecordStart();
		int[] gap = gap();
		List<long[]> out = new ArrayList<long[]>();
		long begin = start;
		for (long day = start; day <= now; day = midnight(day, 1)) {
			if (gap == null)
				continue;
			long gs = at(day, gap[0], 0), ge = at(day, gap[1], 0);
			if (gs >= now)
				break;
			if (gs > begin)
				out.add(new long[] { begin, gs - 1 });
			begin = ge;
		}
		if (begin < now)
			out.add(new long[] { begin, now });
		return out.toArray(new long[out.size()][]);
	}

	/** Whether the time is recorded. */
	public boolean isRecorded(long time) {
		for (long[] r : getRecordRanges())
			if (time >= r[0] && time <= r[1])
				return true;
		return false;
	}

	/** The first recorded time at or after time, or -1. */
	long nextRecorded(long time) {
		for (long[] r : getRecordRanges()) {
			if (time <= r[1])
				return Math.max(time, r[0]);
		}
		return -1;
	}

	/** The last recorded time at or before time, or -1. */
	long prevRecorded(long time) {
		long[][] ranges = getRecordRanges();
		for (int i = ranges.length - 1; i >= 0; i--) {
			if (time >= ranges[i][0])
				return Math.min(time, ranges[i][1]);
		}
		return -1;
	}

	// ---------------------------------------------------------------------------------------
	// log
	// ---------------------------------------------------------------------------------------

	/** One log entry of the device. */
	public static final class LogEntry {
		/** LogType code 0..29. */
		public final int type;
		/** Epoch ms. */
		public final long time;
		/** 0-based channel, or -1 for an entry without channel. */
		public final int channel;

		LogEntry(int type, long time, int channel) {
			this.type = type;
			this.time = time;
			this.channel = channel;
		}

		public boolean hasChannel() {
			return channel >= 0;
		}

		@Override
		public String toString() {
			return "LogEntry(type=" + type + ", time=" + time + ", channel=" + channel + ")";
		}
	}

	/**
	 * The device log as of now, in time order. The day before recording began (no recording, so
	 * nothing there is playable): 21:00 login, 21:05 motion ch0, 21:05:30 motion stop ch0, 21:10
	 * sensor ch1, 21:30 power off. The first recorded day begins with a power on at 00:00. Every
	 * recorded day (today only up to now): 08:00 login; 09:00 + 2*c minutes motion of channel c
	 * and 30 s later its motion stop (every channel); 10:00 + 5*c minutes sensor of channels 0..3
	 * and 60 s later sensor stop; 11:00 video loss of each lost channel and 20 s later video loss
	 * stop; 12:30 motion ch0 and 12:40 sensor ch1 (inside the default gap, so not playable);
	 * 17:00 logout; 18:00 record setting change. Plus a login per successful connect, one entry
	 * per setVideoLoss/setMotion change, and a sensor entry per raiseAlarm.
	 */
	public List<LogEntry> getLogEntries() {
		long now = System.currentTimeMillis();
		int channels = getChannelCount();
		long start = getRecordStart();
		List<LogEntry> out = new ArrayList<LogEntry>();

		long before = midnight(start, -1);
		out.add(new LogEntry(LogType.LogType_Login, at(before, 21 * 60, 0), -1));
		out.add(new LogEntry(LogType.LogType_Motion, at(before, 21 * 60 + 5, 0), 0));
		out.add(new LogEntry(LogType.LogType_MotionStop, at(before, 21 * 60 + 5, 30), 0));
		out.add(new LogEntry(LogType.LogType_Sensor, at(before, 21 * 60 + 10, 0), Math.min(1, channels - 1)));
		out.add(new LogEntry(LogType.LogType_PowerOff, at(before, 21 * 60 + 30, 0), -1));
		out.add(new LogEntry(LogType.LogType_PowerOn, start, -1));

		int[] lost = lostChannels();
		for (long day = start; day <= now; day = midnight(day, 1)) {
			out.add(new LogEntry(LogType.LogType_Login, at(day, 8 * 60, 0), -1));
			for (int c = 0; c < channels; c++) {
				out.add(new LogEntry(LogType.LogType_Motion, at(day, 9 * 60 + 2 * c, 0), c));
				out.add(new LogEntry(LogType.LogType_MotionStop, at(day, 9 * 60 + 2 * c, 30), c));
			}
			for (int c = 0; c < Math.min(4, channels); c++) {
				out.add(new LogEntry(LogType.LogType_Sensor, at(day, 10 * 60 + 5 * c, 0), c));
				out.add(new LogEntry(LogType.LogType_SensorStop, at(day, 10 * 60 + 5 * c + 1, 0), c));
			}
			for (int c : lost) {
				out.add(new LogEntry(LogType.LogType_VLoss, at(day, 11 * 60, 0), c));
				out.add(new LogEntry(LogType.LogType_VLossStop, at(day, 11 * 60, 20), c));
			}
			out.add(new LogEntry(LogType.LogType_Motion, at(day, 12 * 60 + 30, 0), 0));
			out.add(new LogEntry(LogType.LogType_Sensor, at(day, 12 * 60 + 40, 0), Math.min(1, channels - 1)));
			out.add(new LogEntry(LogType.LogType_Logout, at(day, 17 * 60, 0), -1));
			out.add(new LogEntry(LogType.LogType_ChangeRecordSetting, at(day, 18 * 60, 0), -1));
		}
		synchronized (this) {
			out.addAll(mExtraLog);
		}
		List<LogEntry> result = new ArrayList<LogEntry>();
		for (LogEntry e : out)
			if (e.time <= now)
				result.add(e);
		Collections.sort(result, (a, b) -> Long.compare(a.time, b.time));
		return result;
	}

	/** Playable: it has a channel and a recording covers its time. */
	public boolean isPlayable(LogEntry e) {
		return e.hasChannel() && isRecorded(e.time);
	}

	// ---------------------------------------------------------------------------------------
	// video and audio
	// ---------------------------------------------------------------------------------------

	/**
	 * One decoded picture of a channel at a DVR time. The top three quarters are plain
	 * colorOf(channel); the bottom quarter is that colour but for a dark band (the colour at a
	 * quarter of its brightness) one tenth of the width wide, starting at x = (s % 10) * width /
	 * 10 where s is the second of the frame's time.
	 */
	public static final class Frame {
		public final int channel;
		/** DVR time, epoch ms. */
		public final long time;
		public final int width, height;
		final int[] pixels;

		Frame(int channel, long time, int width, int height, int[] pixels) {
			this.channel = channel;
			this.time = time;
			this.width = width;
			this.height = height;
			this.pixels = pixels;
		}

		public int getPixel(int x, int y) {
			return pixels[y * width + x];
		}
	}

	/** The plain colour of a channel (opaque ARGB), distinct for channels 0..31. */
	public static int colorOf(int channel) {
		int c = ((channel % 32) + 32) % 32;
		float hue = ((c % 16) * 7 % 16) * 22.5f;
		float value = c < 16 ? 1.0f : 0.6f;
		return hsv(hue, 1.0f, value);
	}

	/** The colour of the dark band in a channel's frames. */
	public static int bandColorOf(int channel) {
		int c = colorOf(channel);
		int r = ((c >> 16) & 0xFF) / 4, g = ((c >> 8) & 0xFF) / 4, b = (c & 0xFF) / 4;
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/** Which tenth of the width holds the dark band for a frame at this time. */
	public static int bandOf(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.SECOND) % 10;
	}

	private static int hsv(float h, float s, float v) {
		float c = v * s;
		float x = c * (1 - Math.abs((h / 60f) % 2 - 1));
		float m = v - c;
		float r, g, b;
		if (h < 60) { r = c; g = x; b = 0; }
		else if (h < 120) { r = x; g = c; b = 0; }
		else if (h < 180) { r = 0; g = c; b = x; }
		else if (h < 240) { r = 0; g = x; b = c; }
		else if (h < 300) { r = x; g = 0; b = c; }
		else { r = c; g = 0; b = x; }
		int ri = Math.round((r + m) * 255), gi = Math.round((g + m) * 255), bi = Math.round((b + m) * 255);
		return 0xFF000000 | (ri << 16) | (gi << 8) | bi;
	}

	/** The frame of a channel at a DVR time, main (active 1) or sub (active 0) size. */
	public Frame frame(int channel, long time, int active) {
		int w = active == 1 ? MAIN_WIDTH : SUB_WIDTH, h = active == 1 ? MAIN_HEIGHT : SUB_HEIGHT;
		int band = bandOf(time);
		int cacheKey = channel * 2 + (active == 1 ? 1 : 0);
		Frame cached = mFrameCache.get(cacheKey);
		int[] pixels;
		if (cached != null && cached.width == w && bandOf(cached.time) == band) {
			pixels = cached.pixels;
		} else {
			pixels = new int[w * h];
			int color = colorOf(channel), dark = bandColorOf(channel);
			Arrays.fill(pixels, color);
			int x0 = band * w / 10, x1 = (band + 1) * w / 10;
			for (int y = h * 3 / 4; y < h; y++)
				for (int x = x0; x < x1; x++)
					pixels[y * w + x] = dark;
		}
		Frame f = new Frame(channel, time, w, h, pixels);
		mFrameCache.put(cacheKey, f);
		return f;
	}

	/** The audio tone of a channel: 400 + 100 * channel Hz. */
	public static double toneOf(int channel) {
		return 400 + 100 * channel;
	}

	void noteMask(int video, int audio) {
		mLastVideoMask = video;
		mLastAudioMask = audio;
		mMaskCalls++;
	}

	void noteActive(int active) {
		mLastActive = active;
	}

	/** The video mask of the last setChannelMask call of any stream. */
	public int getLastVideoMask() {
		return mLastVideoMask;
	}

	/** The audio mask of the last setChannelMask call of any stream. */
	public int getLastAudioMask() {
		return mLastAudioMask;
	}

	/** setChannelMask calls of all streams. */
	public int getMaskCalls() {
		return mMaskCalls;
	}

	/** The value of the last setActive call of any stream (0 sub, 1 main). */
	public int getLastActive() {
		return mLastActive;
	}

	// ---------------------------------------------------------------------------------------
	// PTZ
	// ---------------------------------------------------------------------------------------

	/** PTZ state of one camera; positions advance by the motion times ptz.speed per second. */
	private static final class Ptz {
		final double[] pos = new double[5]; // pan, tilt, zoom, iris, focus
		final double[] motion = new double[5];
		long last = System.currentTimeMillis();
		final Map<Integer, double[]> presets = new HashMap<Integer, double[]>();
		String lastCommand = "";
		int commands;

		void advance(double speed) {
			long now = System.currentTimeMillis();
			double dt = (now - last) / 1000.0;
			last = now;
			for (int i = 0; i < 5; i++)
				pos[i] += motion[i] * speed * dt;
		}
	}

	/** Whether the channel's camera is a PTZ camera (ptz.channels). */
	public boolean isPtzChannel(int channel) {
		if (channel < 0 || channel >= getChannelCount())
			return false;
		for (int c : intList(setting("ptz.channels")))
			if (c == channel)
				return true;
		return false;
	}

	/** Number of presets of a PTZ camera (ptz.presets), 0 for other channels. */
	public int getPresetCount(int channel) {
		return isPtzChannel(channel) ? Math.max(0, intSetting("ptz.presets", 8)) : 0;
	}

	/** Number of the first preset (ptz.presets.first); the others follow it. */
	public int getFirstPreset() {
		return intSetting("ptz.presets.first", 0);
	}

	private Ptz ptz(int channel) {
		Ptz p = mPtz.get(channel);
		if (p == null)
			mPtz.put(channel, p = new Ptz());
		double speed;
		try {
			speed = Double.parseDouble(setting("ptz.speed"));
		} catch (RuntimeException e) {
			speed = 10;
		}
		p.advance(speed);
		return p;
	}

	/**
	 * A PTZ command on a channel: kind 0..4 = pan/tilt (a and b), zoom, iris, focus (a). Each
	 * sets that motion (others keep theirs) and moves the position one step of a (and b) at once.
	 * Returns 0, or -1 when the channel has no PTZ.
	 */
	synchronized int ptzMotion(int channel, int kind, double a, double b, String command) {
		if (!isPtzChannel(channel))
			return -1;
		Ptz p = ptz(channel);
		if (kind == 0) {
			p.motion[0] = a;
			p.motion[1] = b;
			p.pos[0] += a;
			p.pos[1] += b;
		} else {
			p.motion[kind + 1] = a;
			p.pos[kind + 1] += a;
		}
		p.lastCommand = command;
		p.commands++;
		return 0;
	}

	synchronized int ptzStop(int channel) {
		if (!isPtzChannel(channel))
			return -1;
		Ptz p = ptz(channel);
		Arrays.fill(p.motion, 0);
		p.lastCommand = "stop";
		p.commands++;
		return 0;
	}

	synchronized int ptzSetPreset(int channel, int preset) {
		if (preset < getFirstPreset() || preset >= getFirstPreset() + getPresetCount(channel))
			return -1;
		Ptz p = ptz(channel);
		p.presets.put(preset, p.pos.clone());
		p.lastCommand = "setPreset(" + preset + ")";
		p.commands++;
		return 0;
	}

	synchronized int ptzGoPreset(int channel, int preset) {
		if (preset < getFirstPreset() || preset >= getFirstPreset() + getPresetCount(channel))
			return -1;
		Ptz p = ptz(channel);
		double[] stored = p.presets.get(preset);
		if (stored == null)
			return -1;
		Arrays.fill(p.motion, 0);
		System.arraycopy(stored, 0, p.pos, 0, 5);
		p.lastCommand = "goPreset(" + preset + ")";
		p.commands++;
		return 0;
	}

	/** The camera's position {pan, tilt, zoom, iris, focus} now (all 0 at first). */
	public synchronized double[] getPtzPosition(int channel) {
		return ptz(channel).pos.clone();
	}

	/** The camera's motion {pan, tilt, zoom, iris, focus}; all 0 when stopped. */
	public synchronized double[] getPtzMotion(int channel) {
		return ptz(channel).motion.clone();
	}

	/** Whether the camera moves (any motion not 0). */
	public synchronized boolean isPtzMoving(int channel) {
		for (double m : ptz(channel).motion)
			if (m != 0)
				return true;
		return false;
	}

	/** A stored preset position {pan, tilt, zoom, iris, focus}, or null. */
	public synchronized double[] getPtzPreset(int channel, int preset) {
		double[] p = ptz(channel).presets.get(preset);
		return p == null ? null : p.clone();
	}

	/**
	 * The last accepted PTZ command of a channel: "move(x,y)", "zoom(v)", "iris(v)", "focus(v)",
	 * "stop", "setPreset(n)", "goPreset(n)", or "" for none.
	 */
	public synchronized String getPtzLastCommand(int channel) {
		return ptz(channel).lastCommand;
	}

	/** Accepted PTZ commands of a channel. */
	public synchronized int getPtzCommandCount(int channel) {
		return ptz(channel).commands;
	}

	// ---------------------------------------------------------------------------------------
	// relays
	// ---------------------------------------------------------------------------------------

	/** Number of relays (relay.count, 0..4). */
	public int getRelayCount() {
		return Math.max(0, Math.min(4, intSetting("relay.count", 2)));
	}

	/** A relay's pole (RelayPole code) from relay.poles; the last one given repeats. */
	public int getRelayPole(int relay) {
		int[] poles = intList(setting("relay.poles"));
		if (poles.length == 0)
			return RelayPole.Legacy;
		return poles[Math.min(relay, poles.length - 1)];
	}

	/** The relay permission (permission.relay). */
	public boolean hasRelayPermission() {
		return boolSetting("permission.relay");
	}

	/** Turns the relay on and off again after seconds; false without relay permission. */
	boolean relayActivate(final int relay, int seconds) {
		if (relay < 0 || relay >= getRelayCount() || !hasRelayPermission() || seconds <= 0)
			return false;
		final long serial;
		synchronized (this) {
			mRelayOn[relay] = true;
			mRelayActivations[relay]++;
			serial = ++mRelaySerial[relay];
		}
		schedule(seconds * 1000L, new Runnable() {
			public void run() {
				synchronized (DvrDevice.this) {
					if (mRelaySerial[relay] == serial)
						mRelayOn[relay] = false;
				}
			}
		});
		return true;
	}

	/** NO (2) opens (off), NC (3) closes (on), Auto (1) flips; false for a Legacy relay. */
	synchronized boolean relaySwitch(int relay, int value) {
		if (relay < 0 || relay >= getRelayCount() || !hasRelayPermission())
			return false;
		if (getRelayPole(relay) == RelayPole.Legacy)
			return false;
		switch (value) {
		case RelayPole.NO:
			mRelayOn[relay] = false;
			break;
		case RelayPole.NC:
			mRelayOn[relay] = true;
			break;
		case RelayPole.Auto:
			mRelayOn[relay] = !mRelayOn[relay];
			break;
		default:
			return false;
		}
		mRelaySerial[relay]++;
		mRelaySwitches[relay]++;
		return true;
	}

	/** Whether a relay is on (closed). */
	public synchronized boolean isRelayOn(int relay) {
		return relay >= 0 && relay < 4 && mRelayOn[relay];
	}

	/** Accepted activate() calls of a relay. */
	public synchronized int getRelayActivations(int relay) {
		return mRelayActivations[relay];
	}

	/** Accepted doSwitch() calls of a relay. */
	public synchronized int getRelaySwitches(int relay) {
		return mRelaySwitches[relay];
	}

	// ---------------------------------------------------------------------------------------
	// two-way audio
	// ---------------------------------------------------------------------------------------

	public boolean isTwowaySupported() {
		return boolSetting("twoway.supported");
	}

	synchronized void talkBegin() {
		mTalking = true;
		mTalkSessions++;
	}

	synchronized void talkEnd() {
		mTalking = false;
	}

	synchronized boolean talkReceive(byte[] block) {
		if (!mTalking)
			return false;
		mTalkBlocks.add(block);
		return true;
	}

	/** Whether a talk session is open. */
	public synchronized boolean isTalking() {
		return mTalking;
	}

	/** Talk sessions begun so far. */
	public synchronized int getTalkSessions() {
		return mTalkSessions;
	}

	/** The ADPCM blocks received while a talk session was open, in order (copies). */
	public synchronized List<byte[]> getTalkBlocks() {
		return new ArrayList<byte[]>(mTalkBlocks);
	}

	// ---------------------------------------------------------------------------------------
	// push notifications
	// ---------------------------------------------------------------------------------------

	public boolean isPushSupported() {
		return boolSetting("push.supported");
	}

	synchronized boolean pushRegister(String id) {
		if (id == null || id.isEmpty() || !isPushSupported())
			return false;
		mPushIds.add(id);
		return true;
	}

	synchronized boolean pushUnregister(String id) {
		if (id == null || id.isEmpty() || !isPushSupported())
			return false;
		mPushIds.remove(id);
		return true;
	}

	synchronized boolean pushIsRegistered(String id) {
		return id != null && !id.isEmpty() && mPushIds.contains(id);
	}

	/** The registered push ids. */
	public synchronized Set<String> getPushIds() {
		return new LinkedHashSet<String>(mPushIds);
	}

	/**
	 * An alarm on the device: logs a sensor entry, builds for each registered id an intent
	 * (action PUSH_ACTION; String extras uuid, alert, channel, time (epoch ms, now), type (2 live,
	 * 3 playback)), and delivers it, as the push service would, to GCMIntentService for the id
	 * that is this install's registration id. Call it on the test's (main) thread. Returns the
	 * number of pushes delivered.
	 */
	public int raiseAlarm(int channel, int watchType, String text) {
		long now = System.currentTimeMillis();
		List<String> ids;
		synchronized (this) {
			mExtraLog.add(new LogEntry(LogType.LogType_Sensor, now, channel));
			ids = new ArrayList<String>(mPushIds);
		}
		Context app = RuntimeEnvironment.getApplication();
		String mine = GCMRegistrar.getRegistrationId(app);
		int delivered = 0;
		for (String id : ids) {
			Intent intent = new Intent(PUSH_ACTION);
			intent.setPackage(app.getPackageName());
			intent.putExtra("uuid", getUuid());
			intent.putExtra("alert", text);
			intent.putExtra("channel", Integer.toString(channel));
			intent.putExtra("time", Long.toString(now));
			intent.putExtra("type", Integer.toString(watchType));
			synchronized (this) {
				mPushesSent.add(intent);
			}
			if (id.equals(mine)) {
				Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
				delivered++;
			}
		}
		return delivered;
	}

	/** Every push intent built by raiseAlarm (delivered or not). */
	public synchronized List<Intent> getPushesSent() {
		return new ArrayList<Intent>(mPushesSent);
	}

	// ---------------------------------------------------------------------------------------
	// backup
	// ---------------------------------------------------------------------------------------

	public boolean hasBackupPermission() {
		return boolSetting("permission.backup");
	}

	/** backup.bitrate: bits per second per channel. */
	public long getBackupBitrate() {
		return Math.max(0, intSetting("backup.bitrate", 64000));
	}

	/** Bytes needed for a backup: duration (s) x channels x bitrate / 8. */
	public long requiredSpace(long from, long to, int channels) {
		if (to <= from)
			return 0;
		return (to - from) / 1000 * channels * getBackupBitrate() / 8;
	}

	synchronized void noteBackupFile(File file) {
		mBackupFiles.add(file);
	}

	/** The backup files written completely so far. */
	public synchronized List<File> getBackupFiles() {
		return new ArrayList<File>(mBackupFiles);
	}
}
