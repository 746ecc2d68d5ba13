/*
 * Java handle for a native date-time value. It can be built from calendar fields resolved against
 * a Peer, from another DateTime, or by offsetting an existing one by seconds. The field getters
 * read back from the native object. The native side is freed from finalize when the object is
 * garbage-collected.
 */
package remote.iWatchDVR.Native.PeerSDK.Type;

import remote.iWatchDVR.Native.NativeObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

public class DateTime extends NativeObject {
	public final static String TAG = "__DateTime__";

	public DateTime() {
		nativeInit();
	}

	/**
	 * Initializes from an existing DateTime instead of from calendar fields.
	 */
	public DateTime(DateTime datetime) {
		nativeInit(datetime);
	}

	/**
	 * Private, so Java code outside this class cannot use this raw long form.
	 */
	private DateTime(long nativeObject) {
		nativeInit(nativeObject);
	}

	private DateTime(long nativeObject, boolean temp) {
		nativeInit(nativeObject, true);
	}

	public DateTime(int year, int month, int day, Peer peer) {
		nativeInit(year, month, day, peer);
	}

	public DateTime(int year, int month, int day, int hour, int minute,
			int second, Peer peer) {
		nativeInit(year, month, day, hour, minute, second, peer);
	}

	protected DateTime(DateTime src, int seconds) {
		nativeInit(src, seconds);
	}

	/**
	 * Returns a new object built by the protected (src, seconds) constructor, so this instance is
	 * not modified on the Java side.
	 */
	public DateTime add(int seconds) {
		return new DateTime(this, seconds);
	}

	public native long getDST();

	public native int getDay();

	public native int getHour();

	public native int getMinute();

	public native int getMonth();

	public native int getSecond();

	public native long getTZ();

	public native long getTime();

	public native int getWeekday();

	public native int getYear();

	protected native void nativeInit();

	protected native void nativeInit(int year, int month, int day, int hour,
			int minute, int second, Peer peer);

	protected native void nativeInit(int year, int month, int day, Peer peer);

	private native void nativeInit(long nativeObject);

	private native void nativeInit(long nativeObject, boolean temp);

	protected native void nativeInit(DateTime datetime);

	protected native void nativeInit(DateTime src, int seconds);

	@Override
	protected native void nativeRelease();

	/**
	 * Releases the native object only after super.finalize() returns, which ties the native
	 * lifetime to garbage collection.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		nativeRelease();
	}

}
