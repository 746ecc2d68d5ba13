package remote.iWatchDVR;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;
import remote.iWatchDVR.widget.QuickAction.QuickAction;

/**
 * Marks the start and end of a backup at the playback time of the shown channel, and opens the
 * backup screen with them.
 */
public class PopupWindowBackup extends QuickAction {
	public static final String TAG = "__PopupWindowBackup__";

	public PopupWindowBackup(final PlayActivity context, int layoutID) {
		super(context, layoutID);

		TextView markIn = (TextView) mRootView.findViewById(R.id.button_backup_markIn);
		TextView markOut = (TextView) mRootView.findViewById(R.id.button_backup_markOut);
		TextView goBackup = (TextView) mRootView.findViewById(R.id.button_backup_goBackup);

		markIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				context.getPreference().setMarkStartTime(getPlayTime(context));
			}
		});
		markOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				context.getPreference().setMarkEndTime(getPlayTime(context));
			}
		});
		goBackup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				Preference p = context.getPreference();
				long start = p.getMarkStartTime();
				// Without a mark out after the mark in, the backup takes the default duration.
				long end = p.getMarkEndTime() > start ? p.getMarkEndTime() : start + BackupActivity.DEFAULT_BACKUP_DURATION;

				Intent intent = new Intent(context, BackupActivity.class);
				intent.putExtra(BackupActivity.TIMESET, new long[] { start, end });
				context.startActivity(intent);
			}
		});
	}

	/**
	 * The time of the latest frame of the first channel shown, in milliseconds; 0 before any frame.
	 */
	protected long getPlayTime(PlayActivity context) {
		int channel = context.mGLView.getVisuals().getView()[0].Channel();
		DateTime time = context.getMediaDispatcher().getVideoTimeStamp(channel);
		if (time == null)
			return 0;

		Calendar c = Calendar.getInstance();
		c.set(time.getYear(), time.getMonth() - 1, time.getDay(), time.getHour(), time.getMinute(), time.getSecond());
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
