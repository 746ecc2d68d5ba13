/*
 * Shows the DVR log entries that match the query built by LogSearchActivity and lets the user open
 * playback for playable entries. onCreate reads the query extras, then sends PEER_GET_LOGLIST to
 * mEvent. Its handler calls GetLogList, which stores the peer's log array in mLogs and posts
 * UPDATE_LIST to mHandler. There, updateList filters the logs by type, channel and enabled time
 * bounds and builds the list adapter. Each row keeps its position in mLogs as LOGID, and getView
 * and play both look the entry up by it. The progress bar shows on first window focus and hides
 * when updateList finishes.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import remote.iWatchDVR.Native.PeerSDK.Peer.LogList.PeerLog;
import remote.iWatchDVR.Native.PeerSDK.Peer.LogList.Type.LogType;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class LogSearchResultActivity extends DisplayActivity
{
    public final static String TAG = "__LogSearchResultActivity__";

    /**
     * Row-map keys. INDEX holds the display number as a String, while LOGID (position in mLogs)
     * and CHANNEL (channel or -1) are boxed as Integer, and getView casts them back.
     */
    public final static String INDEX = "Index";
    public final static String LOGID = "Logid";
    public final static String TYPE = "Name";
    public final static String TIME = "Time";
    public final static String CHANNEL = "Channel";

    /**
     * Message code that mHandler turns into a call to updateList.
     */
    protected final static int UPDATE_LIST = 192;

    /**
     * Filtered rows in display order, appended by updateList.
     */
    private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
    /**
     * Log array from the peer; row LOGID values index into it, so it has to stay the same array
     * while the list is shown.
     */
    private PeerLog[] mLogs;

    /**
     * Query from LogSearchActivity: bounds in epoch milliseconds, applied only when the matching
     * enable flag is true.
     */
    protected long mStartTimeValue;
    protected long mEndTimeValue;
    protected boolean mStartTimeEnable;
    protected boolean mEndTimeEnable;

    /**
     * Indexed by log type value and by channel value; a log passes a filter only when the entry at
     * its own value exists and is true.
     */
    protected boolean[] mLogTypesEnable;
    protected boolean[] mChannelsEnable;

    private MySimpleAdapter mListAdapter;

    private ListView mListView;

    /**
     * Limits the progress bar display in onWindowFocusChanged to the first focus gain.
     */
    protected boolean mOnCreate = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();
        if (data != null)
        {
            // time and timeEnable are two-element arrays, with index 0 for the start and index 1
            // for the end, as built by LogSearchActivity.
            long[] time = data.getLongArrayExtra("time");
            boolean[] timeEnable = data.getBooleanArrayExtra("timeEnable");

            mStartTimeValue = time[0];
            mEndTimeValue = time[1];
            mStartTimeEnable = timeEnable[0];
            mEndTimeEnable = timeEnable[1];

            mLogTypesEnable = data.getBooleanArrayExtra("logTypesEnable");
            mChannelsEnable = data.getBooleanArrayExtra("channelsEnable");
        }

        setContentView(R.layout.page_log_search_result);
        mListView = (ListView) findViewById(R.id.logSearchResult_resultList);

        // mHandler has to exist before PEER_GET_LOGLIST is sent, because GetLogList posts
        // UPDATE_LIST to it.
        InitializeAndHandleMessage();

        // GetLogList runs from this Event's HandleMessage and hands its result back through
        // mHandler instead of touching views itself.
        mEvent = new Event(this, true)
        {
            @Override
            public void HandleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case PEER_INIT_AND_CONNECT:
                        Log.i("__Event__", "PEER_INIT_AND_CONNECT");
                        break;

                    case PEER_GET_LOGLIST:
                        Log.i("__Event__", "PEER_GET_LOGLIST");
                        GetLogList();
                        break;

                    // release all native objects
                    case PEER_NATIVEOBJECT_RELEASE:
                        PeerNativeObjectRelease();
                        break;
                }
            }
        };

        // request the log list
        mEvent.sendEmptyMessage(Event.PEER_GET_LOGLIST);
        Initialize();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mHasNotification)
        {
            mHasNotification = false;
            onNotificationConfirm(getIntent(), this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Focus can be gained many times; mOnCreate makes the progress bar show only on the first.
        if (hasFocus && !mOnCreate)
        {
            mOnCreate = true;
            // show the progress bar
            mHandler.sendEmptyMessage(PROGRESS_SHOW);
        }
    }

    private void Initialize()
    {
        Button back = (Button) findViewById(R.id.button_back);
        back.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    public void GetLogList()
    {
        // The array is stored before the post, so updateList sees it when it later runs on
        // mHandler's thread.
        mLogs = mEvent.Peer().getLogList();
        mHandler.sendEmptyMessage(UPDATE_LIST);
    }

    private HashMap<String, Object> genLogTypesItem(int index, int logid, String type, String time, int channel)
    {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put(INDEX, Integer.toString(index));
        item.put(LOGID, logid);
        item.put(TYPE, type);
        item.put(TIME, time);
        item.put(CHANNEL, channel);
        return item;
    }

    public void updateList()
    {
        int i;
        boolean ret;
        int index = 0;

        // Walks mLogs from the last element to the first, so rows appear in reverse array order;
        // index counts only the logs that pass, starting from 0.
        for (i = mLogs.length - 1; i > -1; i--)
        {
            PeerLog log = mLogs[i];

            ret = false;
            // Type filter: the log's type is compared with each position x, so a type value at or
            // beyond the array length never passes. For example, type 3 passes only if
            // mLogTypesEnable[3] is true.
            for (int x = 0; x < mLogTypesEnable.length; x++)
                if (log.getType() == x && mLogTypesEnable[x])
                {
                    ret = true;
                    break;
                }

            if (ret == false)
                continue;

            // The channel filter applies only to logs that have a channel; logs without one skip
            // it and pass.
            if (log.hasChannel())
            {
                ret = false;
                for (int x = 0; x < mChannelsEnable.length; x++)
                    if (log.getChannel() == x && mChannelsEnable[x])
                    {
                        ret = true;
                        break;
                    }
            }
            else
                ret = true;

            if (ret == false)
                continue;

            DateTime d = log.getTime();
            Calendar c = Calendar.getInstance();
            // The month is reduced by one for Calendar's 0-based months, while the display string
            // below uses the month unchanged.
            c.set(d.getYear(), d.getMonth() - 1, d.getDay(), d.getHour(), d.getMinute(), d.getSecond());
            long logTime = c.getTimeInMillis();

            // Only enabled bounds count, and both are inclusive. With only the start enabled at S,
            // a log at S passes and one at S - 1000 fails; with neither bound enabled, every log
            // passes.
            if (mEndTimeEnable && mStartTimeEnable)
                ret = (logTime <= mEndTimeValue) && (logTime >= mStartTimeValue);
            else if (mEndTimeEnable)
                ret = logTime <= mEndTimeValue;
            else if (mStartTimeEnable)
                ret = logTime >= mStartTimeValue;
            else
                ret = true;

            if (ret)
            {
                // Shown as a four-digit year with zero-padded two-digit month, day and 24-hour
                // time, built from the DateTime fields as stored.
                String time = String.format("%4d-%02d-%02d %02d:%02d:%02d", d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond());
                String type = LogType.tostring(this, log.getType());

                // LOGID records i, the position in mLogs, because the row order no longer matches
                // the array order.
                mList.add
                        (
                                genLogTypesItem
                                        (
                                                index++,
                                                i,
                                                type,
                                                time,
                                                log.hasChannel() ? log.getChannel() : -1
                                        )
                        );
            }
        }

        // The from and to arrays go to SimpleAdapter, but getView below binds every view itself.
        mListAdapter = new MySimpleAdapter
                (
                        this,
                        mList,
                        R.layout.listview_row_log,
                        new String[]{TYPE, TIME, INDEX},
                        new int[]{R.id.logSearchResult_logType, R.id.logSearchResult_logTime, 0}
                );

        mListView.setAdapter(mListAdapter);

        // hide the progress bar
        mHandler.sendEmptyMessage(PROGRESS_DISMISS);
    }

    private void InitializeAndHandleMessage()
    {
        // Created during onCreate on the main thread, so its messages run there and updateList may
        // change views.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case UPDATE_LIST:
                        Log.i(TAG, "UPDATE_LIST");
                        updateList();
                        break;

                    case PROGRESS_SHOW:
                        Log.i(TAG, "PROGRESS_SHOW");
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        break;

                    case PROGRESS_DISMISS:
                        Log.i(TAG, "PROGRESS_DISMISS");
                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        break;
                }
            }
        };
    }

    /**
     * Opens PlayActivity at the log's time and channel. M is reduced by one to a 0-based month and
     * the other fields pass through unchanged. logid is the position in mLogs, not the display
     * index.
     */
    public void play(int logid)
    {
        DateTime time = mLogs[logid].getTime();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("Y", time.getYear());
        bundle.putInt("M", time.getMonth() - 1);
        bundle.putInt("D", time.getDay());
        bundle.putInt("H", time.getHour());
        bundle.putInt("m", time.getMinute());
        bundle.putInt("S", time.getSecond());
        bundle.putInt("channel", mLogs[logid].getChannel());
        intent.putExtras(bundle);
        intent.setClass(this, PlayActivity.class);
        startActivity(intent);
    }

    /**
     * Binds each row by hand: the type text, the time followed by the display index in
     * parentheses, a channel label, and a click handler that plays the log when it is playable.
     */
    private class MySimpleAdapter extends SimpleAdapter
    {
        private List<? extends Map<String, ?>> mData;
        private Context mContext;

        public MySimpleAdapter
                (
                        Context context,
                        List<? extends Map<String, ?>> data,
                        int resource,
                        String[] from,
                        int[] to
                )
        {
            super(context, data, resource, from, to);
            mData = data;
            mContext = context;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            // A new row is inflated only when no recycled row is passed in.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (row == null)
                row = inflater.inflate(R.layout.listview_row_log, null);

            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            TextView type = (TextView) row.findViewById(R.id.logSearchResult_logType);
            type.setText(item.get(LogSearchResultActivity.TYPE).toString());

            TextView time = (TextView) row.findViewById(R.id.logSearchResult_logTime);
            // With TIME t and INDEX 4, the label reads t followed by " (4)".
            time.setText(item.get(LogSearchResultActivity.TIME) + " (" + item.get(LogSearchResultActivity.INDEX).toString() + ")");

            TextView play = (TextView) row.findViewById(R.id.logSearchResult_play);

            // Channel -1 marks a log without a channel, and then no CH label is written; otherwise
            // the label is one-based, so channel 0 shows CH1.
            int ch = (Integer) item.get(LogSearchResultActivity.CHANNEL);
            if (ch >= 0)
                play.setText("CH" + Integer.toString(ch + 1));

            // These final copies let the click listener call play with this row's position in
            // mLogs.
            final int id = (Integer) item.get(LogSearchResultActivity.LOGID);
            final PeerLog log = mLogs[id];

            if (!log.isPlayable())
            {
                play.setVisibility(View.INVISIBLE);
                row.setClickable(false);
            }
            else
            {
                play.setVisibility(View.VISIBLE);
                row.setOnClickListener
                        (
                                new OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        // The view's context is this activity, since the adapter
                                        // was built with it.
                                        LogSearchResultActivity context = (LogSearchResultActivity) v.getContext();
                                        context.play(id);
                                    }
                                }
                        );
            }

            return row;
        }
    }

    /**
     * Runs on PEER_NATIVEOBJECT_RELEASE and releases the Event.
     */
    @Override
    public void PeerNativeObjectRelease()
    {
        mEvent.release();
    }

    @Override
    public void doNotification(Intent intent)
    {
        // Same hand-off as in LogSearchActivity: the extras go to RemoteDVRActivity, tagged under
        // NSender with this screen's short class name.
        Intent newIntent = new Intent(this, RemoteDVRActivity.class);

        Bundle bundle = intent.getExtras();
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        bundle.putString("NSender", getComponentName().getShortClassName());
        newIntent.putExtras(bundle);
        startActivity(newIntent);
    }
}
