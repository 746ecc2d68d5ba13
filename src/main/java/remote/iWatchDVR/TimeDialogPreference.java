/*
 * A date-and-time preference that stores one timestamp, in milliseconds, under "millis" in its own
 * SharedPreferences file named after the preference key. Both constructors load that value, or the
 * current time if none is stored. onCreateDialogView inflates the calendar and clock,
 * onBindDialogView shows the stored time in them, and onDialogClosed reads the chosen day, hour
 * and minute back, saves them and refreshes the preference.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Calendar;

import remote.iWatchDVR.widget.Calendar.CalendarView;

public class TimeDialogPreference extends DialogPreference {
	
	public static final String TAG = "__TimeDialogPreference__";
	private DialogInterface.OnClickListener mClickListener = null;
	private Clock mClock;
	private CalendarView mCalendar;
	private long mTimeInMillis = 0;
	private int mLayoutID = R.layout.dialog_backup_datetime;
	private SharedPreferences mSharedPref;
	
	public TimeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Calendar c = Calendar.getInstance();
		// The file is named by getKey(), so each key gets its own store; with no saved entry, the
		// value defaults to the moment of construction.
		mSharedPref = context.getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        mTimeInMillis = mSharedPref.getLong("millis", c.getTimeInMillis());
	}

	public TimeDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Calendar c = Calendar.getInstance();
		mSharedPref = context.getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        mTimeInMillis = mSharedPref.getLong("millis", c.getTimeInMillis());
	}

    @Override
    protected View onCreateDialogView() {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// mClock and mCalendar are only set here, so onBindDialogView and onDialogClosed rely on
    	// this having run first.
    	View v = inflater.inflate(mLayoutID, null);
    	mClock = (Clock) v.findViewById(R.id.clock);
    	mCalendar = (CalendarView) v.findViewById(R.id.calendar);
		return v;    	
    }
    
    @Override
    protected void onBindDialogView(View v) {
    	super.onBindDialogView(v);
    	Log.i(TAG, "onBindDialogView");
    	Calendar c = Calendar.getInstance();
    	// For example, a stored time of 14:05 on a day sets the calendar mark on that day and the
    	// clock to hour 14, minute 5.
    	c.setTimeInMillis(this.getTimeInMillis());
    	mCalendar.setDayMark(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    	mClock.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
    	if(restorePersistedValue)
    		Log.i(TAG, "restoreValue ^_^");
    	else
    		Log.i(TAG, "restoreValue -_-");
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
    	super.onDialogClosed(positiveResult);
    	if( positiveResult && this.shouldPersist() )
    	{
    		Log.i(TAG, "onDialogClosed: persist");
    		Calendar c = Calendar.getInstance();
    		// The calendar's Month() is passed straight back, the same way setDayMark received
    		// Calendar.MONTH, and seconds are forced to 0.
    		c.set(mCalendar.Year(), mCalendar.Month(), mCalendar.Day(), mClock.getHour(), mClock.getMin(), 0);
    		this.mTimeInMillis = c.getTimeInMillis();
    		SharedPreferences.Editor editor = mSharedPref.edit();
    		editor.putLong("millis", mTimeInMillis);
    		// The value is written before notifyChanged so the next constructor, and anything
    		// refreshed by the notification, read the new time.
    		editor.commit();
    		this.notifyChanged();
    	}
    }

    public long getTimeInMillis(){
    	return this.mTimeInMillis;
    }
    
    /**
     * Only the in-memory field changes; the stored "millis" value is left as is, so a new instance
     * reloads the last one written in onDialogClosed.
     */
    public void saveTimeInMillis(long millis)
    {
    	Log.i(TAG, "persistTimeInMillis=" + millis);
    	this.mTimeInMillis = millis;
    }
}
