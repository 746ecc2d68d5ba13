/*
 * Builds an hour, minute and second picker from the clock_time layout: the constructor gives each
 * NumberPicker its range and two-digit labels, the getters read the picked values, and setTime
 * clamps before setting, so setTime(25, -3, 70) shows 23:00:59.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * Hour (0..23), minute (0..59) and second (0..59) picker.
 */
public class ClockTime extends LinearLayout
{
	public static final String TAG = "__ClockTime__";
	
	private NumberPicker mHour;
	private NumberPicker mMin;
	private NumberPicker mSec;
	
	public ClockTime(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.clock_time, this);
		
		mHour = (NumberPicker) findViewById(R.id.clock_hour);
		mMin = (NumberPicker) findViewById(R.id.clock_min);
		mSec = (NumberPicker) findViewById(R.id.clock_sec);
		initPicker(mHour, 23);
		initPicker(mMin, 59);
		initPicker(mSec, 59);
	}
	
	public int getHour()
	{
		return mHour.getValue();
	}
	
	public int getMin()
	{
		return mMin.getValue();
	}
	
	public int getSec()
	{
		return mSec.getValue();
	}
	
	/**
	 * Out-of-range values are clamped to 0..23 and 0..59.
	 */
	public void setTime(int hour, int min, int sec)
	{
		mHour.setValue(Math.max(0, Math.min(23, hour)));
		mMin.setValue(Math.max(0, Math.min(59, min)));
		mSec.setValue(Math.max(0, Math.min(59, sec)));
	}
	
	/**
	 * Labels are cleared before the range changes and set again after it, so the label array
	 * always matches the range it is shown for: max 59 gives 60 labels, "00" to "59". Locale.US
	 * keeps the digits ASCII whatever the device language.
	 */
	private static void initPicker(NumberPicker picker, int max)
	{
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		String[] values = new String[max + 1];
		for(int i = 0; i <= max; i++)
			values[i] = String.format(Locale.US, "%02d", i);
		picker.setDisplayedValues(values);
		// Values are picked by scrolling only, so no keyboard shows for the text field.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}
}
