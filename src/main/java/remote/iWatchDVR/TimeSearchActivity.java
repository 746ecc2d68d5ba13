/*
 * Lets the user pick a date and time in one of two modes. In play mode it loads the peer's record
 * list on a worker thread, marks recorded days and recorded minutes, and opens PlayActivity at the
 * chosen time. In log mode it returns the chosen time to the caller as the "TimeSet" result. All
 * UI updates go through messages to mHandler. That handler must exist before TimeSearch_GetRecords
 * is sent, and the views must be found by Initialize before the worker thread touches them.
 */
package remote.iWatchDVR;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Calendar;

import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import remote.iWatchDVR.Native.PeerSDK.Type.TimeRange;
import remote.iWatchDVR.Native.PeerSDK.Type.TimeSpan;
import remote.iWatchDVR.widget.Calendar.CalendarView;

public class TimeSearchActivity extends BaseNotificationActivity {

	public static final String TAG = "__TimeSearchActivity__";
	
	///////////////////////////////////////////////////
	// Message Code
	///////////////////////////////////////////////////
	protected static final int Calendar_SelectedDayChanged = 16;
	protected static final int Calendar_MonthChanged = 17;
	protected static final int Calendar_SetTodayMark = 18;
	
	/**
	 * mType holds only one of these two values; the other codes are Handler message ids.
	 */
	protected static final int TimeSearch_Play = 160;
	protected static final int TimeSearch_LogTypes = 161;
	protected static final int TimeSearch_GetRecords = 192;
	protected static final int TimeSearch_NoRecords = 193;
	
	///////////////////////////////////////////////////
	// Member: Application
	///////////////////////////////////////////////////
	protected RemoteDVRApplication mApp;
	
	protected Peer mPeer;
	protected PeerRecordList mRecordList;
	protected TimeRange[] mRange;
	protected int[][] mDays;
	protected int mType;
	
	protected CalendarView mCalendar;
	protected Clock mClock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_time_search);
		this.mApp = (RemoteDVRApplication) this.getApplication();
		
		Intent intent = this.getIntent();
		int type = intent.getIntExtra("type", TimeSearch_Play);
		// A missing extra means play mode, and any value other than TimeSearch_Play becomes log
		// mode.
		this.mType = (type == TimeSearch_Play) ? TimeSearch_Play : TimeSearch_LogTypes;
		
		findViewById(R.id.button_play).setVisibility( (mType == TimeSearch_Play) ? View.VISIBLE : View.INVISIBLE);
		
		this.mPeer = this.mApp.getPeer();
		if(this.mPeer == null)
			Log.e(TAG, "get app peer =_=");
		else
		{
			// The handler is built first because the message sent next, and every listener set
			// later, post to it.
			this.InitializeAndHandleMessage();
			this.Initialize();
			this.mHandler.sendEmptyMessage(TimeSearch_GetRecords);
		}
	}

	protected void onResume()
	{
		super.onResume();
		// The flag from the base class is cleared before handling, so a pending notification is
		// acted on only once per resume.
		if(this.mHasNotification)
		{
			this.mHasNotification = false;
			this.onNotificationConfirm(this.getIntent(), this);
        }
	}
	
	public void onDestroy()
    {
		// Only play mode creates a record list, so only then is there one to release.
		if(this.mType == TimeSearch_Play && this.mRecordList != null)
			this.mRecordList.release();
        super.onDestroy();
    }
	
	private void Initialize()
	{
		this.mCalendar = (CalendarView) findViewById(R.id.calendar);
		this.mClock = (Clock) findViewById(R.id.clock);

		Button back = (Button) this.findViewById(R.id.button_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// In log mode, going back returns the chosen date and time to the caller; in play
				// mode it just closes the screen.
				if(mType == TimeSearch_LogTypes)
				{
					Intent intent = new Intent();
		    		Calendar c = Calendar.getInstance();
		    		c.set(mCalendar.Year(), mCalendar.Month(), mCalendar.Day(), mClock.getHour(), mClock.getMin());
		    		intent.putExtra("TimeSet", c.getTimeInMillis());
					intent.setClass(v.getContext(), LogSearchActivity.class);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		
		Button play = (Button) this.findViewById(R.id.button_play);
		play.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(v.getContext(), PlayActivity.class);
				Bundle bundle = new Bundle();
				// The month goes out as CalendarView's Month() value, unchanged; seconds and
				// channel are always 0.
				bundle.putInt("Y", mCalendar.Year());
				bundle.putInt("M", mCalendar.Month());
				bundle.putInt("D", mCalendar.Day());
				bundle.putInt("H", mClock.getHour());
				bundle.putInt("m", mClock.getMin());
				bundle.putInt("S", 0);
				bundle.putInt("channel", 0);
				intent.putExtras(bundle);
				TimeSearchActivity.this.startActivity(intent);
			}
		});
	}

	private void GetRecords()
	{
		// Fetched on the calling thread and captured as final so the worker thread can use it.
		final Preference pref = this.mApp.getPreference();
		new Thread()
		{
			public void run()
			{
				// The worker never touches views itself; it posts messages that are handled on the
				// handler's thread.
				TimeSearchActivity.this.mHandler.sendEmptyMessage(PROGRESS_SHOW);
				boolean hasRecords = false;
				if(mType == TimeSearch_Play){
					mRecordList = new PeerRecordList();
	        		mPeer.createRecordList(mRecordList);
	        		TimeRange[] range = mRecordList.getList();
	    			if(range.length != 0)
	    			{
	    				// The end time of the last range in the list becomes the preference's time
	    				// boundary; an empty list leaves hasRecords false.
	    				pref.setTimeBoundary(range[range.length - 1].getEnd().getTime());
		        		hasRecords = true;
	    			}
	        	}
				// Runs in both modes after loading, so the calendar listeners are only set once
				// mRecordList is ready.
				InitCalendarClock();
				TimeSearchActivity.this.mHandler.sendEmptyMessage(PROGRESS_DISMISS);
				if(!hasRecords && mType == TimeSearch_Play)
				{
					TimeSearchActivity.this.mHandler.sendEmptyMessage(TimeSearch_NoRecords);
				}   
			}
		}.start();
	}
	
	private void InitCalendarClock(){
		mCalendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener() {
			
			public void onMonthChanged(CalendarView calendar) {
				mHandler.sendEmptyMessage(Calendar_MonthChanged);
			}
		});
		// Run right after registration so the current month and selected day are handled once
		// without waiting for user input.
		mCalendar.invokeMonthChangedListener();
		mHandler.sendEmptyMessage(Calendar_SetTodayMark);
		
		mCalendar.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener() {
			
			public void onSelectedDayChanged(CalendarView calendar) {
				mHandler.sendEmptyMessage(Calendar_SelectedDayChanged);
			}
		});
		mCalendar.invokeSelectedDayChangedListener();
	}
	
	Handler mHandler;
    private void InitializeAndHandleMessage()
	{
        this.mHandler = new Handler()
        {
        	public void handleMessage(Message msg)
        	{
        		switch(msg.what)
        		{
        		case Calendar_SelectedDayChanged:
        			if(mType == TimeSearch_Play){
	        			// The record list is given the month one higher than CalendarView's
	        			// Month(), so a Month() of 0 is sent as 1.
	        			TimeSpan[] span = mRecordList.getRecordedMinutesOfDay(
	        					mCalendar.Year(), 
	        					mCalendar.Month() + 1,
	    						mCalendar.Day());
	        			mClock.setRecordTime(span);
        			}
        			// This runs in both modes; only play mode first draws the recorded spans.
        			mClock.setNowTime();
        			System.gc();
        			break;
        		case Calendar_MonthChanged:
        			// Because mType is always Play or LogTypes, this branch only runs in play
        			// mode, where mRecordList exists. If days is null, the existing marks are left
        			// as they are.
        			if(mType != TimeSearch_LogTypes)
        			{
        				int[] days = mRecordList.getRecordedDaysOfMonth(
    		        			mCalendar.Year(), 
    		        			mCalendar.Month() + 1);
	    				if(days != null)
	    					mCalendar.setDaysEventDrawable(days);
        			}
        			break;
        		case Calendar_SetTodayMark:
        			// This marks whichever date the calendar currently holds.
        			mCalendar.setDayMark(mCalendar.Year(), mCalendar.Month(), mCalendar.Day());
        			break;
        		case PROGRESS_SHOW:
    				Log.i(TAG, "PROGRESS_SHOW");
    				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    				break;
    			case PROGRESS_DISMISS:
    				Log.i(TAG, "PROGRESS_DISSMISS");
    				findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    				break;
        		case TimeSearch_GetRecords:
        			Log.i(TAG, "TimeSearch_GetRecords");
        			GetRecords();
    				break;
        		case TimeSearch_NoRecords:
        			Log.i(TAG, "TimeSearch_NoRecords");
        			Toast.makeText(mApp, "No Records", Toast.LENGTH_LONG).show();
        			// No break here: control falls into default, which only breaks.
        			findViewById(R.id.button_play).setEnabled(false);
        		default:
                    break;
        		}
        	}
        };
    }
    
    /**
     * Sends the notification's extras on to RemoteDVRActivity, adding the short name of this
     * screen as "NSender". CLEAR_TOP with SINGLE_TOP reuses a running instance and closes the
     * screens above it.
     */
    public void doNotification(Intent intent)
    {
    	Intent notify = new Intent(this, RemoteDVRActivity.class);
    	Bundle data = intent.getExtras();
    	notify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
		| Intent.FLAG_ACTIVITY_SINGLE_TOP );
    	data.putString("NSender", this.getComponentName().getShortClassName());
    	notify.putExtras(data);
		startActivity(notify);
    }
	
}
