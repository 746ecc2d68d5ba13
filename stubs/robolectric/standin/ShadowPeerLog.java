/*
 * Stand-in for the native side of remote.iWatchDVR.Native.PeerSDK.Peer.LogList.PeerLog in the DVR
 * maker's SDK (libpeersdk-jni): one entry of the DvrDevice's log (LogType code, time, channel or
 * none, playable when a recording covers it and it has a channel).
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.Native.PeerSDK.Peer.LogList.PeerLog;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

@Implements(value = PeerLog.class, isInAndroidSdk = false)
public class ShadowPeerLog {

	private volatile int mType;
	private volatile long mTime;
	private volatile int mChannel = -1;
	private volatile boolean mPlayable;

	void set(int type, long time, int channel, boolean playable) {
		mType = type;
		mTime = time;
		mChannel = channel;
		mPlayable = playable;
	}

	@Implementation
	protected void nativeInit() {
	}

	@Implementation
	protected void nativeInit(PeerLog log) {
		if (log != null) {
			ShadowPeerLog s = Shadow.extract(log);
			set(s.mType, s.mTime, s.mChannel, s.mPlayable);
		}
	}

	@Implementation
	protected void nativeRelease() {
	}

	@Implementation
	protected int getType() {
		return mType;
	}

	@Implementation
	protected DateTime getTime() {
		return ShadowDateTime.of(mTime);
	}

	@Implementation
	protected boolean hasChannel() {
		return mChannel >= 0;
	}

	/** 0-based channel; -1 for an entry without channel. */
	@Implementation
	protected int getChannel() {
		return mChannel;
	}

	@Implementation
	protected boolean isPlayable() {
		return mPlayable;
	}

	/** Epoch ms of the entry. */
	public long getMillis() {
		return mTime;
	}
}
