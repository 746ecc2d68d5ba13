/*
 * Maps the integer event codes carried by recorder log entries to display text. Every code is a
 * compile-time constant, so tostring can use the codes directly as switch case labels. tostring
 * reads each label from string resources through the given Context, so the text follows the
 * device's current locale.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.LogList.Type;

import android.content.Context;

import remote.iWatchDVR.R;

/**
 * Codes run contiguously from 0 to 29. Start and stop events are separate codes rather than a flag
 * on one code, for example VLoss (2) and VLossStop (26).
 */
public class LogType {
	public static final int LogType_PowerOn = 0;
	public static final int LogType_RecordCH = 1;
	public static final int LogType_VLoss = 2;
	public static final int LogType_Sensor = 3;
	public static final int LogType_Motion = 4;
	public static final int LogType_Login = 5;
	public static final int LogType_Logout = 6;
	public static final int LogType_ConfigExport = 7;
	public static final int LogType_ConfigDefault = 8;
	public static final int LogType_ConfigImport = 9;
	public static final int LogType_LogExport = 10;
	public static final int LogType_LogClear = 11;
	public static final int LogType_ChangeDateTime = 12;
	public static final int LogType_ChangeRecordSetting = 13;
	public static final int LogType_HDDFormat = 14;
	public static final int LogType_HDDSet = 15;
	public static final int LogType_Upgrade = 16;
	public static final int LogType_Backup = 17;
	public static final int LogType_ChangeAdminPass = 18;
	public static final int LogType_NoHDD = 19;
	public static final int LogType_HDDFull = 20;
	public static final int LogType_HDDError = 21;
	public static final int LogType_MCUError = 22;
	public static final int LogType_SystemError = 23;
	public static final int LogType_WriteError = 24;
	public static final int LogType_Reboot = 25;
	public static final int LogType_VLossStop = 26;
	public static final int LogType_SensorStop = 27;
	public static final int LogType_MotionStop = 28;
	public static final int LogType_PowerOff = 29;

	/**
	 * Returns the label for value with a single switch lookup. context must be non-null for any
	 * matched code, since each matched case dereferences it; the default branch does not use it.
	 * Example: value 20 resolves R.string.hddFull. A value with no case, such as ConfigImport (9)
	 * or any negative number, yields the fixed English literal "Undefined", which is not
	 * localized.
	 */
	public static String tostring(Context context, int value) {
		switch (value) {
		case LogType_PowerOn:
			// Each call goes through getResources() again and nothing is cached, so a locale
			// change takes effect on the next call.
			return context.getResources().getString(R.string.powerOn);
		case LogType_RecordCH:
			return context.getResources().getString(R.string.error);
		case LogType_VLoss:
			return context.getResources().getString(R.string.videoLoss);
		case LogType_Sensor:
			return context.getResources().getString(R.string.sensor);
		case LogType_Motion:
			return context.getResources().getString(R.string.videoMotion);
		case LogType_Login:
			return context.getResources().getString(R.string.userLogin);
		case LogType_Logout:
			return context.getResources().getString(R.string.userLogout);
		case LogType_ConfigExport:
			return context.getResources().getString(
					R.string.exportConfiguration);
		case LogType_ConfigDefault:
			return context.getResources().getString(R.string.error);
		case LogType_LogExport:
			return context.getResources().getString(R.string.exportLogs);
		case LogType_LogClear:
			return context.getResources().getString(R.string.clearLogs);
		case LogType_ChangeDateTime:
			return context.getResources().getString(R.string.changeDateTime);
		case LogType_ChangeRecordSetting:
			return context.getResources().getString(
					R.string.chageRecordConfig);
		case LogType_NoHDD:
			return context.getResources().getString(R.string.noHdd);
		case LogType_HDDFull:
			return context.getResources().getString(R.string.hddFull);
		case LogType_HDDError:
			return context.getResources().getString(R.string.hddError);
		case LogType_MCUError:
			return context.getResources().getString(R.string.mcuError);
		case LogType_SystemError:
			return context.getResources().getString(R.string.systemError);
		case LogType_WriteError:
			return context.getResources().getString(R.string.writeError);
		case LogType_Reboot:
			return context.getResources().getString(R.string.reboot);
		case LogType_VLossStop:
			return context.getResources().getString(R.string.videoLossStop);
		case LogType_SensorStop:
			return context.getResources().getString(R.string.sensorStop);
		case LogType_MotionStop:
			return context.getResources().getString(R.string.videoMotionStop);
		case LogType_PowerOff:
			return context.getResources().getString(R.string.powerOff);

		// Catches both the codes defined above that have no case here and any int outside 0..29,
		// so this branch itself returns a non-null literal.
		default:
			return "Undefined";
		}
	}
}
