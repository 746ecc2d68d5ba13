/*
 * Lets the user build a log search on the connected DVR and then opens LogSearchResultActivity
 * with the choices as intent extras. The search uses a start time and an end time, each with an
 * enable checkbox, plus checked sets of log types and channels. Times come back from
 * TimeSearchActivity through onActivityResult, told apart by request code. Log types and channels
 * are lists of name/id maps shown through ChannelsAdapter in dialogs keyed by string resource ids.
 * The int bit fields keep the last confirmed state so Cancel can restore it. onCreate builds both
 * adapters before any dialog can open, because onCreateDialog hands them to the builders.
 */
package remote.iWatchDVR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;

public class LogSearchActivity extends DisplayActivity
{
    public final static String TAG = "__LogSearchActivity__";
    /**
     * Intent extra key under which TimeSearchActivity's result carries the chosen time in
     * milliseconds; onActivityResult reads it with a default of 0.
     */
    public final static String TIMESET = "TimeSet";
    public final static String TIMESET_TIME = "time";
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell whether the
     * returned time is the start bound or the end bound.
     */
    public final static int TIMESET_START_ID = 10;
    public final static int TIMESET_END_ID = 11;

    /**
     * Checked-channel state last confirmed with OK, as returned by getChannelsChecked; Cancel
     * pushes it back into mChannelsAdapter to undo ticks that were never confirmed.
     */
    int mChannelBits;
    /**
     * Rows for the channels dialog: position 0 is the "all" entry, then each peer channel i at id
     * 1 + i, under the keys channelName and channelId.
     */
    ArrayList<HashMap<String, Object>> mChannelsName = new ArrayList<HashMap<String, Object>>();
    private AlertDialog mChannelsDialog;
    private ChannelsAdapter mChannelsAdapter;

    /**
     * Same confirm-and-restore role as mChannelBits, for the log-types dialog.
     */
    int mLogTypesBits;
    /**
     * Rows for the log-types dialog, with ids 0 to 30 in list order, so each row's position equals
     * its id.
     */
    ArrayList<HashMap<String, Object>> mLogTypesName = new ArrayList<HashMap<String, Object>>();
    private AlertDialog mLogTypesDialog;
    private ChannelsAdapter mLogTypesAdapter;

    /**
     * Selected time bounds in epoch milliseconds; both start at the current time and are sent to
     * the result screen whether or not their checkboxes are ticked.
     */
    private long mStartTimeValue;
    private long mEndTimeValue;

    private TextView mStartTime;
    private TextView mEndTime;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_log_search);

        // InitializeChannels reads the channel list from the application's Peer, so that peer has
        // to be available when this screen is created.
        InitializeEvent();
        InitializeChannels();

        // Both bounds default to now, and the labels show that value until TimeSearchActivity
        // returns one.
        Calendar c = Calendar.getInstance();
        mStartTimeValue = c.getTimeInMillis();
        mEndTimeValue = c.getTimeInMillis();

        mStartTime = (TextView) findViewById(R.id.logsearch_startTime);
        mEndTime = (TextView) findViewById(R.id.logsearch_endTime);

        mStartTime.setText(TimeInMillisToString(mStartTimeValue));
        mEndTime.setText(TimeInMillisToString(mEndTimeValue));

        // Initialize wires the listeners last, after both adapters exist, because the search
        // button and the dialogs read from those adapters.
        InitializeLogTypes();
        Initialize();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is cleared before handling, so a pending notification is confirmed once even if
        // onResume runs again.
        if (mHasNotification)
        {
            mHasNotification = false;
            onNotificationConfirm(getIntent(), this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog ids are string resource ids, matching the showDialog calls in Initialize; any
        // other id returns null. The Activity keeps a managed dialog after its first creation, so
        // each builder runs once per id.
        Dialog dialog = null;
        switch (id)
        {
            case R.string.channels:
                // No item listener is given to setAdapter, so row taps neither close the dialog
                // nor reach it; the checked state lives in the adapter.
                mChannelsDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.channels)
                        .setAdapter(mChannelsAdapter, null)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // OK commits the change: the adapter's current checks become the
                                // confirmed bits.
                                mChannelBits = mChannelsAdapter.getChannelsChecked();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // Cancel reverts the adapter to the last confirmed bits, so the
                                // array that the search button reads reverts as well.
                                mChannelsAdapter.setChannelsChecked(mChannelBits);
                            }
                        })
                        .create();
                dialog = mChannelsDialog;
                break;

            case R.string.logTypes:
                // Same OK/Cancel pattern as the channels dialog, applied to mLogTypesAdapter and
                // mLogTypesBits.
                mLogTypesDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.logTypes)
                        .setAdapter(mLogTypesAdapter, null)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                mLogTypesBits = mLogTypesAdapter.getChannelsChecked();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                mLogTypesAdapter.setChannelsChecked(mLogTypesBits);
                            }
                        })
                        .create();
                dialog = mLogTypesDialog;
                break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            // A missing extra yields 0, which is the epoch start.
            long time = data.getLongExtra(TIMESET, 0);
            // Any other request code, and any result other than RESULT_OK, leaves both bounds
            // unchanged.
            switch (requestCode)
            {
                case TIMESET_START_ID:
                    Log.i(TAG, "TIMESET_START");
                    mStartTimeValue = time;
                    ((TextView) findViewById(R.id.logsearch_startTime)).setText(TimeInMillisToString(mStartTimeValue));
                    break;

                case TIMESET_END_ID:
                    Log.i(TAG, "TIMESET_END");
                    mEndTimeValue = time;
                    ((TextView) findViewById(R.id.logsearch_endTime)).setText(TimeInMillisToString(mEndTimeValue));
                    break;
            }
        }
    }

    private void Initialize()
    {
        ViewGroup tmp = (ViewGroup) findViewById(R.id.logsearch_startTime_row);
        tmp.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // Both time rows open the picker in the same mode; only the request code differs,
                // and that code decides which bound the result updates.
                intent.putExtra("type", TimeSearchActivity.TimeSearch_LogTypes);
                intent.setClass(v.getContext(), TimeSearchActivity.class);
                ((Activity) v.getContext()).startActivityForResult(intent, TIMESET_START_ID);
            }
        });

        tmp = (ViewGroup) findViewById(R.id.logsearch_endTime_row);
        tmp.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.putExtra("type", TimeSearchActivity.TimeSearch_LogTypes);
                intent.setClass(v.getContext(), TimeSearchActivity.class);
                ((Activity) v.getContext()).startActivityForResult(intent, TIMESET_END_ID);
            }
        });

        ViewGroup channels = (ViewGroup) findViewById(R.id.logsearch_channels_row);
        channels.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Shows the dialog that onCreateDialog builds for this id.
                showDialog(R.string.channels);
            }
        });

        ViewGroup logtypes = (ViewGroup) findViewById(R.id.logsearch_logtypes_row);
        logtypes.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(R.string.logTypes);
            }
        });

        Button search = (Button) findViewById(R.id.button_logsearch_search);
        search.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), LogSearchResultActivity.class);

                // Index 0 is the start bound and index 1 the end bound; timeEnable uses the same
                // order, and LogSearchResultActivity reads both arrays that way.
                long[] time = new long[2];
                time[0] = mStartTimeValue;
                time[1] = mEndTimeValue;

                boolean[] timeEnable = new boolean[2];
                timeEnable[0] = ((CheckBox) findViewById(R.id.logsearch_startTime_enable)).isChecked();
                timeEnable[1] = ((CheckBox) findViewById(R.id.logsearch_endTime_enable)).isChecked();

                // Each checked array is copied element by element into a new array of the same
                // length, so the extras never share an array with the adapter. Positions line up
                // with the dialog rows, and position 0 is the "all" row in both lists.
                boolean[] tmp = mLogTypesAdapter.getChannelsCheckedArray();
                boolean[] logTypesEnable = new boolean[tmp.length];
                for (int i = 0; i < logTypesEnable.length; i++)
                    logTypesEnable[i] = tmp[i];

                tmp = mChannelsAdapter.getChannelsCheckedArray();
                boolean[] channelsEnable = new boolean[tmp.length];
                for (int i = 0; i < channelsEnable.length; i++)
                    channelsEnable[i] = tmp[i];

                // These keys must match the ones LogSearchResultActivity reads in its onCreate.
                intent.putExtra("time", time);
                intent.putExtra("timeEnable", timeEnable);
                intent.putExtra("logTypesEnable", logTypesEnable);
                intent.putExtra("channelsEnable", channelsEnable);

                v.getContext().startActivity(intent);
            }
        });

        Button back = (Button) findViewById(R.id.button_back);
        back.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void InitializeEvent()
    {
        // This Event acts on no message, because its switch has no cases.
        mEvent = new Event(this, true)
        {
            @Override
            public void HandleMessage(Message msg)
            {
                switch (msg.what)
                {
                }
            }
        };
    }

    /**
     * Builds one row map whose keys, channelName and channelId, are the from-keys both
     * ChannelsAdapter instances bind. This overload resolves the label from a string resource id.
     */
    private HashMap<String, Object> genLogTypesItem(int id, int res)
    {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("channelName", getResources().getString(res));
        item.put("channelId", id);
        return item;
    }

    /**
     * Same as the overload above, but takes a name that is already resolved; it is used for peer
     * channel names and for labels fetched with getString.
     */
    private HashMap<String, Object> genLogTypesItem(int id, String name)
    {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("channelName", name);
        item.put("channelId", id);
        return item;
    }

    /**
     * Adds 31 log-type rows with ids 0 to 30 in ascending order, so a row's position equals its
     * id. LogSearchResultActivity relies on that position when it compares logTypesEnable[x] with
     * a log's type.
     */
    private void InitializeLogTypes()
    {
        mLogTypesName.add(genLogTypesItem(0, R.string.allLogTypes));
        mLogTypesName.add(genLogTypesItem(1, R.string.powerOn));
        mLogTypesName.add(genLogTypesItem(2, R.string.channelRecord));
        mLogTypesName.add(genLogTypesItem(3, R.string.videoLoss));
        mLogTypesName.add(genLogTypesItem(4, R.string.sensor));
        mLogTypesName.add(genLogTypesItem(5, R.string.videoMotion));
        mLogTypesName.add(genLogTypesItem(6, R.string.userLogin));
        mLogTypesName.add(genLogTypesItem(7, R.string.userLogout));
        mLogTypesName.add(genLogTypesItem(8, R.string.exportConfiguration));
        mLogTypesName.add(genLogTypesItem(9, R.string.resetConfiguration));
        mLogTypesName.add(genLogTypesItem(10, R.string.importConfiguration));
        mLogTypesName.add(genLogTypesItem(11, R.string.exportLogs));
        mLogTypesName.add(genLogTypesItem(12, R.string.clearLogs));
        mLogTypesName.add(genLogTypesItem(13, R.string.changeDateTime));
        mLogTypesName.add(genLogTypesItem(14, R.string.chageRecordConfig));
        mLogTypesName.add(genLogTypesItem(15, R.string.hddFormat));
        mLogTypesName.add(genLogTypesItem(16, getResources().getString(R.string.setHddRecordFlag)));
        mLogTypesName.add(genLogTypesItem(17, getResources().getString(R.string.systemUpgrade)));
        mLogTypesName.add(genLogTypesItem(18, getResources().getString(R.string.backup)));
        mLogTypesName.add(genLogTypesItem(19, getResources().getString(R.string.setAdminPassword)));
        mLogTypesName.add(genLogTypesItem(20, getResources().getString(R.string.noHdd)));
        mLogTypesName.add(genLogTypesItem(21, getResources().getString(R.string.hddFull)));
        mLogTypesName.add(genLogTypesItem(22, getResources().getString(R.string.hddError)));
        mLogTypesName.add(genLogTypesItem(23, getResources().getString(R.string.mcuError)));
        mLogTypesName.add(genLogTypesItem(24, getResources().getString(R.string.systemError)));
        mLogTypesName.add(genLogTypesItem(25, getResources().getString(R.string.writeError)));
        mLogTypesName.add(genLogTypesItem(26, getResources().getString(R.string.reboot)));
        mLogTypesName.add(genLogTypesItem(27, getResources().getString(R.string.videoLossStop)));
        mLogTypesName.add(genLogTypesItem(28, getResources().getString(R.string.sensorStop)));
        mLogTypesName.add(genLogTypesItem(29, getResources().getString(R.string.videoMotionStop)));
        mLogTypesName.add(genLogTypesItem(30, getResources().getString(R.string.powerOff)));

        // The to-array pairs channelId with view id 0 rather than a real view; only channelName is
        // given a view.
        mLogTypesAdapter = new ChannelsAdapter
                (
                        this,
                        mLogTypesName,
                        R.layout.listview_row_backup_channels,
                        new String[]{"channelName", "channelId"},
                        new int[]{R.id.backup_channels_name, 0}
                );

        // The first confirmed bits are whatever check state the new adapter starts with.
        mLogTypesBits = mLogTypesAdapter.getChannelsChecked();
    }

    private void InitializeChannels()
    {
        mChannelsName.add(genLogTypesItem(0, getResources().getString(R.string.all)));
        // If the peer reports no channels, the list holds only the "all" row.
        PeerChannel[] channels = ((RemoteDVRApplication) getApplication()).getPeer().getChannels();
        // With four channels, this adds ids 1 to 4 after the "all" row at id 0.
        for (int i = 0; i < channels.length; i++)
            mChannelsName.add(genLogTypesItem(1 + i, channels[i].getName()));

        mChannelsAdapter = new ChannelsAdapter
                (
                        this,
                        mChannelsName,
                        R.layout.listview_row_backup_channels,
                        new String[]{"channelName", "channelId"},
                        new int[]{R.id.backup_channels_name, 0}
                );

        mChannelBits = mChannelsAdapter.getChannelsChecked();
    }

    /**
     * Formats milliseconds as a year-month-day date with 24-hour time in the device's default time
     * zone. A new SimpleDateFormat is created on every call, so no formatter instance is shared.
     */
    protected String TimeInMillisToString(long timeInMillis)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // java.sql.Date extends java.util.Date and keeps the full millisecond value, so the
        // formatter prints the time of day as well as the date.
        Date date = new Date(timeInMillis);
        return df.format(date);
    }

    @Override
    public void doNotification(Intent intent)
    {
        // Forwards the notification's extras to RemoteDVRActivity, tagged with this screen's short
        // class name under NSender. CLEAR_TOP with SINGLE_TOP finishes any activities above an
        // existing RemoteDVRActivity and hands the intent to that instance instead of creating a
        // new one.
        Intent newIntent = new Intent(this, RemoteDVRActivity.class);

        Bundle bundle = intent.getExtras();
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        bundle.putString("NSender", getComponentName().getShortClassName());
        newIntent.putExtras(bundle);
        startActivity(newIntent);
    }
}
