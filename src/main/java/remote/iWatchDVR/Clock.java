package remote.iWatchDVR;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

import remote.iWatchDVR.Native.PeerSDK.Type.TimeSpan;

/**
 * Hour (0..23) and minute (0..59) picker. Hours with any recorded minute, and the recorded minutes
 * of the shown hour, are shown with a mark, e.g. "07 *".
 */
public class Clock extends LinearLayout
{
	public static final String TAG = "__Clock__";
	
	private static final String RECORD_MARK = " *";
	
	private NumberPicker mHour;
	private NumberPicker mMin;
	// [hour][minute]: the minute of the day is recorded.
	private boolean[][] mRecorded = new boolean[24][60];
	
	public Clock(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.clock, this);
		
		mHour = (NumberPicker) findViewById(R.id.clock_hour);
		mMin = (NumberPicker) findViewById(R.id.clock_min);
		initPicker(mHour, 23);
		initPicker(mMin, 59);
		mHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				refreshMinutes();
			}
		});
		refreshHours();
		refreshMinutes();
	}
	
	public int getHour()
	{
		return mHour.getValue();
	}
	
	public int getMin()
	{
		return mMin.getValue();
	}
	
	/**
	 * Out-of-range values are clamped to 0..23 and 0..59.
	 */
	public void setTime(int hour, int min)
	{
		mHour.setValue(Math.max(0, Math.min(23, hour)));
		mMin.setValue(Math.max(0, Math.min(59, min)));
		refreshMinutes();
	}
	
	public void setNowTime()
	{
		Calendar c = Calendar.getInstance();
		setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
	
	/**
	 * Each span is one recorded minute of the day. Null or an empty array clears the marks.
	 */
	public void setRecordTime(TimeSpan[] minutes)
	{
		for(int h = 0; h < 24; h++)
			for(int m = 0; m < 60; m++)
				mRecorded[h][m] = false;
		if(minutes != null)
		{
			for(int i = 0; i < minutes.length; i++)
			{
				if(minutes[i] == null)
					continue;
				int h = minutes[i].getHours();
				int m = minutes[i].getMinutes();
				if(h < 0 || h >= 24 || m < 0 || m >= 60)
				{
					Log.i(TAG, "setRecordTime: skip " + h + ":" + m);
					continue;
				}
				mRecorded[h][m] = true;
			}
		}
		refreshHours();
		refreshMinutes();
	}
	
	/**
	 * True when the minute was marked as recorded by setRecordTime.
	 */
	public boolean isMinuteRecorded(int hour, int min)
	{
		return hour >= 0 && hour < 24 && min >= 0 && min < 60 && mRecorded[hour][min];
	}
	
	private static void initPicker(NumberPicker picker, int max)
	{
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		// Values are picked by scrolling only, so no keyboard shows for the text field.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}
	
	private void refreshHours()
	{
		String[] values = new String[24];
		for(int h = 0; h < 24; h++)
		{
			boolean recorded = false;
			for(int m = 0; m < 60 && !recorded; m++)
				recorded = mRecorded[h][m];
			values[h] = String.format(Locale.US, "%02d", h) + (recorded ? RECORD_MARK : "");
		}
		// A new array each time: the picker ignores the same array instance.
		mHour.setDisplayedValues(values);
	}
	
	private void refreshMinutes()
	{
		int h = mHour.getValue();
		String[] values = new String[60];
		for(int m = 0; m < 60; m++)
			values[m] = String.format(Locale.US, "%02d", m) + (mRecorded[h][m] ? RECORD_MARK : "");
		mMin.setDisplayedValues(values);
	}
}
