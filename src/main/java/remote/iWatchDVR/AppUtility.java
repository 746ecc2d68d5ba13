package remote.iWatchDVR;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class AppUtility {

	/**
	 * Puts this app's activity in front into top[0]; false when the activity in front is not this
	 * app's.
	 */
	public static boolean getTopActivity(Context context, ComponentName[] top) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null)
			return false;

		ComponentName component = tasks.get(0).topActivity;
		if (!component.getPackageName().equals(context.getPackageName()))
			return false;

		top[0] = component;
		return true;
	}
}
