package remote.iWatchDVR.widget.Calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import remote.iWatchDVR.R;

/**
 * Month view: a navigation row (previous, shown month, next) and a fixed grid of 6 weeks by 7 days.
 * The selected date always lies in the shown month. Month() is zero-based like Calendar.MONTH.
 */
public class CalendarView extends LinearLayout
{
	public static final String TAG = "__CalendarView__";
	
	private static final int WEEKS = 6;
	private static final int DAYS_OF_WEEK = 7;
	
	// Cell looks: plain days, days with recordings (also bold and underlined), the selected day.
	private static final int COLOR_PLAIN = 0xFFFFFFFF;
	private static final int COLOR_PLAIN_TEXT = 0xFF000000;
	private static final int COLOR_EVENT = 0xFFFFCC66;
	private static final int COLOR_EVENT_TEXT = 0xFF000000;
	private static final int COLOR_SELECTED = 0xFF1E5AC8;
	private static final int COLOR_SELECTED_TEXT = 0xFFFFFFFF;
	
	public interface OnMonthChangedListener
	{
		void onMonthChanged(CalendarView view);
	}
	
	public interface OnSelectedDayChangedListener
	{
		void onSelectedDayChanged(CalendarView view);
	}
	
	private int mYear;
	private int mMonth;
	private int mDay;
	// Index 1..31: the day of the shown month has recordings.
	private boolean[] mEventDays = new boolean[32];
	private int mFirstDayOfWeek;
	// Grid index of day 1 of the shown month.
	private int mFirstCell;
	
	private TextView mNow;
	private ViewGroup mDays;
	private TextView[] mCells = new TextView[WEEKS * DAYS_OF_WEEK];
	
	private OnMonthChangedListener mMonthChangedListener;
	private OnSelectedDayChangedListener mSelectedDayChangedListener;
	
	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.calendar_view, this);
		
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mFirstDayOfWeek = c.getFirstDayOfWeek();
		
		Button previous = (Button) findViewById(R.id.calendar_previous);
		previous.setText("<");
		previous.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				moveMonth(-1);
			}
		});
		Button next = (Button) findViewById(R.id.calendar_next);
		next.setText(">");
		next.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				moveMonth(1);
			}
		});
		
		mNow = (TextView) findViewById(R.id.calendar_now);
		mDays = (ViewGroup) findViewById(R.id.calendar_days);
		// The weekday names go in their own row just above the grid, outside calendar_days.
		addView(createWeekDayRow(context), indexOfChild(mDays));
		createCells(context);
		refresh();
	}
	
	///////////////////////////////////////////////////
	// Selected date
	///////////////////////////////////////////////////
	
	public int Year()
	{
		return mYear;
	}
	
	public int Month()
	{
		return mMonth;
	}
	
	public int Day()
	{
		return mDay;
	}
	
	/**
	 * Shows the month of c and selects its day. No listener is called.
	 */
	public void SetDate(Calendar c)
	{
		if(c == null)
		{
			Log.e(TAG, "SetDate: null calendar");
			return;
		}
		select(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Selects and marks the day, showing its month if needed. The day is clamped to the month's
	 * length. No listener is called.
	 */
	public void setDayMark(int year, int month, int day)
	{
		select(year, month, day);
	}
	
	/**
	 * Marks the days (1..31) of the shown month that have recordings; earlier marks are replaced.
	 * Null or an empty array clears the marks.
	 */
	public void setDaysEventDrawable(int[] days)
	{
		clearEvents();
		if(days != null)
		{
			int max = daysInMonth(mYear, mMonth);
			for(int i = 0; i < days.length; i++)
			{
				if(days[i] >= 1 && days[i] <= max)
					mEventDays[days[i]] = true;
			}
		}
		refresh();
	}
	
	/**
	 * True when the day is shown with recordings in the shown month.
	 */
	public boolean isDayEventMarked(int day)
	{
		return day >= 1 && day < mEventDays.length && mEventDays[day];
	}
	
	///////////////////////////////////////////////////
	// Listeners: these only store or call the listener, so any thread may use them.
	///////////////////////////////////////////////////
	
	public void setOnMonthChangedListener(OnMonthChangedListener listener)
	{
		mMonthChangedListener = listener;
	}
	
	public void setOnSelectedDayChangedListener(OnSelectedDayChangedListener listener)
	{
		mSelectedDayChangedListener = listener;
	}
	
	public void invokeMonthChangedListener()
	{
		OnMonthChangedListener listener = mMonthChangedListener;
		if(listener != null)
			listener.onMonthChanged(this);
	}
	
	public void invokeSelectedDayChangedListener()
	{
		OnSelectedDayChangedListener listener = mSelectedDayChangedListener;
		if(listener != null)
			listener.onSelectedDayChanged(this);
	}
	
	///////////////////////////////////////////////////
	// Internal
	///////////////////////////////////////////////////
	
	private void moveMonth(int delta)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mYear, mMonth, 1);
		c.add(Calendar.MONTH, delta);
		select(c.get(Calendar.YEAR), c.get(Calendar.MONTH), mDay);
		invokeMonthChangedListener();
		// The selected date moved into the new month too.
		invokeSelectedDayChangedListener();
	}
	
	private void onCellClick(int index)
	{
		int day = index - mFirstCell + 1;
		if(day < 1 || day > daysInMonth(mYear, mMonth))
			return;
		mDay = day;
		refresh();
		invokeSelectedDayChangedListener();
	}
	
	/**
	 * Normalizes year and month, clamps the day and clears the marks when the month changes.
	 */
	private void select(int year, int month, int day)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		if(day < 1 || day > max)
		{
			Log.i(TAG, "select: day " + day + " clamped to 1.." + max);
			day = Math.max(1, Math.min(max, day));
		}
		if(year != mYear || month != mMonth)
			clearEvents();
		mYear = year;
		mMonth = month;
		mDay = day;
		refresh();
	}
	
	private void clearEvents()
	{
		for(int i = 0; i < mEventDays.length; i++)
			mEventDays[i] = false;
	}
	
	private static int daysInMonth(int year, int month)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	private LinearLayout createWeekDayRow(Context context)
	{
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		SimpleDateFormat format = new SimpleDateFormat("EEE");
		Calendar c = Calendar.getInstance();
		c.clear();
		// 1 January 2023 was a Sunday, so this is the first weekday of a known week.
		c.set(2023, Calendar.JANUARY, 1 + mFirstDayOfWeek - Calendar.SUNDAY);
		for(int i = 0; i < DAYS_OF_WEEK; i++)
		{
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setText(format.format(c.getTime()));
			row.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return row;
	}
	
	private void createCells(Context context)
	{
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		View.OnClickListener click = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onCellClick((Integer) v.getTag());
			}
		};
		for(int w = 0; w < WEEKS; w++)
		{
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(HORIZONTAL);
			for(int d = 0; d < DAYS_OF_WEEK; d++)
			{
				int index = w * DAYS_OF_WEEK + d;
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, pad, 0, pad);
				cell.setTag(index);
				cell.setOnClickListener(click);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
				lp.setMargins(1, 1, 1, 1);
				row.addView(cell, lp);
				mCells[index] = cell;
			}
			mDays.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Redraws the month title and every cell from the current state.
	 */
	private void refresh()
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mYear, mMonth, 1);
		mNow.setText(new SimpleDateFormat("MMMM yyyy").format(c.getTime()));
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		mFirstCell = (c.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + DAYS_OF_WEEK) % DAYS_OF_WEEK;
		
		for(int i = 0; i < mCells.length; i++)
		{
			TextView cell = mCells[i];
			int day = i - mFirstCell + 1;
			if(day < 1 || day > max)
			{
				cell.setText("");
				cell.setBackgroundColor(Color.TRANSPARENT);
				cell.setTypeface(null, Typeface.NORMAL);
				cell.setPaintFlags(cell.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				cell.setClickable(false);
				continue;
			}
			cell.setText(String.valueOf(day));
			cell.setClickable(true);
			boolean event = mEventDays[day];
			if(event)
			{
				cell.setTypeface(null, Typeface.BOLD);
				cell.setPaintFlags(cell.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
			else
			{
				cell.setTypeface(null, Typeface.NORMAL);
				cell.setPaintFlags(cell.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}
			if(day == mDay)
			{
				cell.setBackgroundColor(COLOR_SELECTED);
				cell.setTextColor(COLOR_SELECTED_TEXT);
			}
			else if(event)
			{
				cell.setBackgroundColor(COLOR_EVENT);
				cell.setTextColor(COLOR_EVENT_TEXT);
			}
			else
			{
				cell.setBackgroundColor(COLOR_PLAIN);
				cell.setTextColor(COLOR_PLAIN_TEXT);
			}
		}
	}
}
