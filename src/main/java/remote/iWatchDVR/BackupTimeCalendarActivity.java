/*
 * Lets the user pick a date and a time of day for one backup time bound and returns that value to
 * the caller. onCreate reads a two-element long array extra, "TimeSet", that holds an id and a
 * millisecond time. It then sets the calendar and the clock from that time. goBack packs the id
 * with the edited date and time into the same two-element layout and returns it as an OK result.
 * Calendar listeners post messages to mHandler, which is built before the listeners are attached
 * so their first messages have a receiver. A notification delivered through a new intent is shown
 * on resume.
 */
package remote.iWatchDVR;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import remote.iWatchDVR.widget.Calendar.CalendarView;

public class BackupTimeCalendarActivity extends BaseNotificationActivity
{
	public static final String TAG = "__BackupTimeCalendarActivity__";
	
	protected CalendarView mCalendar;
	protected ClockTime mClock;
	protected long mTime;
	protected int mTimeSetId;
	Handler mHandler;
	protected static final int Calendar_SelectedDayChanged = 0x10;
	protected static final int Calendar_MonthChanged = 0x11;
	protected static final int Calendar_SetSelectedMark = 0x12;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_backup_time_calendar);
        
        mCalendar = (CalendarView)findViewById(R.id.calendar);
        mClock = (ClockTime)findViewById(R.id.clock);
        
        // This must run before InitCalendarClock, which sends messages through mHandler while
        // setting up and would hit a null handler otherwise.
        InitAndHandleMessage();
        
        // The array must have at least two elements: index 0 is the time-set id and index 1 is
        // epoch milliseconds. A missing extra or a shorter array throws here.
        long[] value = getIntent().getLongArrayExtra("TimeSet");
        mTimeSetId = (int)value[0];
        mTime = value[1];
        
        // TIMESET_START_ID titles the page as start time and TIMESET_END_ID as end time; any other
        // id keeps the layout's title.
        switch(mTimeSetId)
        {
        case BackupActivity.TIMESET_START_ID:
        	((TextView)findViewById(R.id.text_title)).setText(R.string.startTime);
        	break;
        case BackupActivity.TIMESET_END_ID:
        	((TextView)findViewById(R.id.text_title)).setText(R.string.endTime);
        	break;
        }
        
        InitCalendarClock();
        
        Button back = (Button)findViewById(R.id.button_back);
        back.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				goBack();
			}
        });
    }
	
	@Override
    public void onResume()
	{
		super.onResume();
		
        if(mHasNotification)
        {
        	mHasNotification = false;
        	onNotificationConfirm(getIntent(), this);
        }
	}
	
	@Override
	public void onBackPressed() 
	{
		goBack();
	}
	
	/**
	 * Both the back button and system back come here, so there is no cancel path and the result is
	 * always RESULT_OK. The calendar date and clock time are combined in the device's default time
	 * zone.
	 */
	protected void goBack()
	{
		Calendar c = Calendar.getInstance();
		// set() leaves the millisecond field from getInstance(), so it is cleared to whole seconds.
		c.set(mCalendar.Year(), mCalendar.Month(), mCalendar.Day(), mClock.getHour(), mClock.getMin(), mClock.getSec());
		c.set(Calendar.MILLISECOND, 0);
		
		Intent intent = new Intent();
		long[] value = new long[2];
		value[0] = mTimeSetId;
		value[1] = c.getTimeInMillis();
		intent.putExtra("TimeSet", value);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	protected void InitCalendarClock()
	{
		Calendar c = Calendar.getInstance();
		// The default time zone is used, so the calendar and clock show local date and time
		// fields.
		c.setTimeInMillis(mTime);
        
		mCalendar.SetDate(c);
        mClock.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        
		mCalendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener()
		{
			@Override
			public void onMonthChanged(CalendarView view) 
			{
				mHandler.sendEmptyMessage(Calendar_MonthChanged);
			}
		});
		// Fires the month listener once right away, for the month just set by SetDate.
		mCalendar.invokeMonthChangedListener();
		
        // The message is posted, not run inline. The handler marks whatever day the calendar has
        // selected when the message is processed, which at first is the day set by SetDate.
        mHandler.sendEmptyMessage(Calendar_SetSelectedMark);
		
		mCalendar.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener()
		{
			@Override
			public void onSelectedDayChanged(CalendarView view) 
			{
				mHandler.sendEmptyMessage(Calendar_SelectedDayChanged);
			}
		});
		mCalendar.invokeSelectedDayChangedListener();
	}
	
	protected void InitAndHandleMessage()
	{
        mHandler = new Handler()
        {
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case Calendar_SelectedDayChanged:
					System.gc();
					break;
				case Calendar_SetSelectedMark:
					// Marks the calendar's currently selected day.
					mCalendar.setDayMark(mCalendar.Year(), mCalendar.Month(), mCalendar.Day());
					break;
				default:
					break;
				}
			}
        };
	}

	@Override
	public void doNotification(Intent intent) 
	{
		// Reopens RemoteDVRActivity with the connection extras from the notification intent.
		// CLEAR_TOP together with SINGLE_TOP brings an existing instance forward and hands it the
		// intent, rather than stacking a new one. NSender carries this activity's short class
		// name, and NId falls back to -1 when the extra is absent.
		Intent _intent = new Intent(this, RemoteDVRActivity.class);
        _intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        _intent.putExtra("_id", intent.getStringExtra("_id"));
        _intent.putExtra("user", intent.getStringExtra("user"));
        _intent.putExtra("password", intent.getStringExtra("password"));
        _intent.putExtra("host", intent.getStringExtra("host"));
        _intent.putExtra("port", intent.getStringExtra("port"));
        _intent.putExtra("NSender", getComponentName().getShortClassName());
        _intent.putExtra("NId", intent.getIntExtra("NId", -1));
        startActivity(_intent);
	}
}
