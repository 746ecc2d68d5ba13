/*
 * Root of native-backed objects: holds three native pointer fields, all starting at 0; mPtr and
 * mPtrAddress have getters, and mJPtr has none.
 */
package remote.iWatchDVR.Native;

public abstract class NativeObject
{
	protected long mPtr = 0;
	protected long mPtrAddress = 0;
	protected long mJPtr = 0;

	protected abstract void nativeRelease();

	public long getNative()
	{
		return mPtr;
	}
	public long getNativeAddress()
	{
		return mPtrAddress;
	}
}
