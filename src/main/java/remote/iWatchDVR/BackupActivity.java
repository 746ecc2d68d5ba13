/*
 * Lets the user choose a recorded time window and a set of channels on the connected recorder,
 * estimate the storage they need, and download them to external storage. The start and end times
 * come from the launching intent and from a calendar screen through onActivityResult. The seek bar
 * holds the duration in whole minutes and sets the end time. Calculate posts to mEvent, which
 * builds a PeerStream for the window and channel mask and asks it for the size, and download then
 * reuses that same stream. The work steps and the native stream callbacks post codes to mHandler,
 * which updates the views, and the stream is released after each completed download and on
 * destroy.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.NativeBaseObject.BackupProgressChangedListener;
import remote.iWatchDVR.Native.NativeBaseObject.CompletedListener;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ProgressChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class BackupActivity extends DisplayActivity implements OnSeekBarChangeListener
{
    public static final String TAG = "__BackupActivity__";
    /**
     * Set to "<external storage>/<app name>" only when storage is mounted, and handed to
     * PeerStream.doBackup as the target folder.
     */
    String                     mDefaultDataDirectoryPath;
    public final static long   DEFAULT_BACKUP_DURATION = 600000L;    //10 minutes
    public final static long   MAX_BACKUP_DURATION     = 1800000L;   //30 minutes

    private TextView           mDuration;
    private SeekBar            mSeekBar;
    private TextView           mStartTime;
    private TextView           mEndTime;
    private TextView           mSystemFreeSpace;
    private TextView           mRequiredSpace;
    /**
     * Used only to clamp a local value in onProgressChanged, and that value is never shown or
     * stored.
     */
    private int                mSeekBarMaxValue  = 30;
    private int                mSeekBarMinValue  = 0;
    private int                mInterval         = 1;
    /**
     * Starts at -1 so the free-space test in REQUIRED_SPACE_SET fails until onCreate reads the
     * real figure.
     */
    private long               mSystemFreeSpaceValue = -1L;
    /**
     * Starts at -1 and is written by doCalculate on a successful calculation, so download stays
     * hidden until then.
     */
    private long               mRequiredSpaceValue   = -1L;

    private ViewGroup          mStartTimeRow;
    private ViewGroup          mEndTimeRow;
    private ViewGroup          mChannelsRow;
    /**
     * Intent extra key for a long[]. From the launcher it holds {start, end}, and to or from the
     * calendar screen it holds {TIMESET_START_ID or TIMESET_END_ID, time}.
     */
    public  static final String TIMESET                = "TimeSet";
    public  static final String TIMESET_TIME           = "time";
    public  static final String TIMESET_START          = "backup.startTime";
    public  static final String TIMESET_END            = "backup.endTime";
    public  static final int    TIMESET_START_ID       = 10;
    public  static final int    TIMESET_END_ID         = 11;

    private long               mStartTimeValue;
    private long               mEndTimeValue;
    ArrayList<HashMap<String, Object>>
                               mChannelsName     = new ArrayList<HashMap<String, Object>>();
    AlertDialog                mChannelsDialog;
    ChannelsAdapter            mChannelsAdapter;
    /**
     * -1 sets every bit. mChannelBits keeps that value until the channels dialog is confirmed, and
     * it is passed as the mask to setChannelMask.
     */
    int                        mChannelBitsConfig = -1;
    int                        mChannelBits       = -1;
    PeerStream                 mStream            = null;
    boolean                    mInitDone          = false;
    boolean                    mBackupDone        = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_backup);

        // The preference object supplies the recorder's latest recorded time, getTimeBoundary,
        // which caps the end time here and is checked again on calculate.
        RemoteDVRApplication        app   = (RemoteDVRApplication)getApplication();
        mPreference = app.getPreference();
        
        // The codes come from the calculate button, the download button and onDestroy.
        mEvent = new Event(BackupActivity.this, true)
        {
            @Override
            public void HandleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case PEERSTREAM_BACKUP_DOWNLOAD:
                        Log.i("__Event__", "PEERSTREAM_BACKUP_DOWNLOAD");
                        doBackup();
                        break;

                    case PEER_NATIVEOBJECT_RELEASE:
                        Log.i("__Event__", "PEER_NATIVEOBJECT_RELEASE");
                        PeerNativeObjectRelease();
                        break;

                    case PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE:
                        Log.i("__Event__", "PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE");
                        doCalculate();
                        break;
                }
            }
        };

        // The three rows open the start picker, the end picker and the channels dialog, and
        // Initialize wires them.
        mStartTimeRow    = (ViewGroup)findViewById(R.id.backup_startTime_row);
        mEndTimeRow      = (ViewGroup)findViewById(R.id.backup_endTime_row);
        mChannelsRow     = (ViewGroup)findViewById(R.id.backup_channels_row);
        mStartTime       = (TextView)findViewById(R.id.backup_startTime);
        mEndTime         = (TextView)findViewById(R.id.backup_endTime);
        mSeekBar         = (SeekBar)findViewById(R.id.backup_seekbar);
        mDuration        = (TextView)findViewById(R.id.backup_duration);
        mSystemFreeSpace = (TextView)findViewById(R.id.backup_systemFreeSapce);
        mRequiredSpace   = (TextView)findViewById(R.id.backup_requiredSpace);
       
        mSeekBar = (SeekBar)findViewById(R.id.backup_seekbar);
        // The listener is attached before setProgress on the following lines, so the initial
        // progress already runs through onProgressChanged and rewrites the end time.
        mSeekBar.setOnSeekBarChangeListener(this);

        // The free space is read once, here; a later change on the device is not seen until the
        // activity is created again.
        mSystemFreeSpaceValue = getStorageSize();
        mSystemFreeSpace.setText(Float.toString(getStorageSizeInMb(mSystemFreeSpaceValue)));

        final Intent  intent  = getIntent();
        // The intent must carry a long[] of at least two entries under TIMESET, or the indexing
        // below throws.
        long[]        timeSet = intent.getLongArrayExtra(TIMESET);

        mStartTimeValue       = timeSet[0];
        // The end time is capped at the recorder's time boundary, so a request past the last
        // recording starts at that boundary instead.
        mEndTimeValue         = (timeSet[1] > mPreference.getTimeBoundary() ? mPreference.getTimeBoundary() : timeSet[1]);

        // setProgress calls onProgressChanged only when the value changes, and that rewrites the
        // end time as start plus whole minutes. For example, a start of 10:00:00 and an end of
        // 10:12:30 give 750000 ms, which is 12 minutes, so the end shown becomes 10:12:00.
        mSeekBar.setProgress(MillisToMinute(mEndTimeValue - mStartTimeValue));
        mStartTime.setText(TimeInMillisToString(mStartTimeValue));
        mEndTime.setText(TimeInMillisToString(mEndTimeValue));

        // The order matters: mHandler must exist before any button can trigger a calculation, and
        // the channel adapter must exist before Initialize lets the channels row open the dialog.
        InitializeAndHandleMessage();
        InitializeBackupFilesDir();
        InitializeChannels();
        Initialize();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Each resume returns to the "calculate first" state, because the estimate may be stale.
        findViewById(R.id.backup_calculate).setVisibility(View.VISIBLE);
        findViewById(R.id.backup_download).setVisibility(View.INVISIBLE);
	    findViewById(R.id.backup_progressbar).setVisibility(View.INVISIBLE);
		
		// mHasNotification and onNotificationConfirm belong to the superclass. A pending
		// notification is handled once, and the flag is cleared first.
		if (mHasNotification)
		{
			mHasNotification = false;
			
			onNotificationConfirm(getIntent(),this);
		}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Release goes through mEvent as PEER_NATIVEOBJECT_RELEASE, which frees the stream and then
        // mEvent itself.
        Message msg = Message.obtain();
        msg.what = Event.PEER_NATIVEOBJECT_RELEASE;
        mEvent.sendMessage(msg);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Every dialog id builds this same channels dialog. The adapter holds the checkbox state
        // while the dialog is open.
        mChannelsDialog =
                new AlertDialog.Builder(this).setTitle(R.string.channels)
                                             .setAdapter(mChannelsAdapter, null)
                                             .setNeutralButton(R.string.ok,
                                                     new DialogInterface.OnClickListener()
                                                     {
                                                         @Override
                                                         public void onClick(DialogInterface dialog, int which)
                                                         {
                                                             dialog.dismiss();
                                                             // Confirming copies the checked channels into
                                                             // mChannelBits and forces a fresh calculation,
                                                             // because the required space depends on which
                                                             // channels are chosen.
                                                             mChannelBits =  mChannelsAdapter.getChannelsChecked();
                                                             findViewById(R.id.backup_download).setVisibility(View.INVISIBLE);
                                                             findViewById(R.id.backup_calculate).setVisibility(View.VISIBLE);
                                                         }
                                                     }
                                              )
                                              .setNegativeButton(R.string.cancel,
                                                       new DialogInterface.OnClickListener()
                                                       {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which)
                                                           {
                                                               dialog.dismiss();
                                                               // Cancelling puts the checkboxes back to the last
                                                               // confirmed mask, so unconfirmed clicks are thrown
                                                               // away.
                                                               mChannelsAdapter.setChannelsChecked(mChannelBits);
                                                           }
                                              }
                                               )
                                              .create();
        return mChannelsDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A null intent means the calendar screen returned no choice, so both times stay as they
        // were.
        if (data == null)
        {
            Log.w(TAG, "onActivityResult: intent is null");
            return;
        }

        long[] value         = data.getLongArrayExtra(TIMESET);

        // value[0] names which time was picked, and value[1] holds the new time in milliseconds.
        switch ((int)value[0])
        {
            case TIMESET_START_ID:
                Log.i(TAG, "TIMESET_START_ID="+TimeInMillisToString(mStartTimeValue));
                mStartTimeValue = value[1];
                mStartTime.setText(TimeInMillisToString(mStartTimeValue));
                long diff = mEndTimeValue - mStartTimeValue;
    
                int progress;

                // A start placed after the end gets the full maximum duration, so the seek bar
                // then moves the end past the new start.
                if (diff < 0)
                {
                    progress = MillisToMinute(MAX_BACKUP_DURATION);
                }
                else if (diff > MAX_BACKUP_DURATION)
                {
                    progress = MillisToMinute(MAX_BACKUP_DURATION);
                }
                else
                {
                    progress = MillisToMinute(diff);
                }
                
                // setProgress does not call the listener when the value is unchanged, so the view
                // is refreshed directly to show the new start.
                if (progress == mSeekBar.getProgress())
                {
                    updateSeekBarAndEndTime(progress);
                }
                else
                {
                    mSeekBar.setProgress(progress);
                }
                
                break;
            case TIMESET_END_ID:
                Log.i(TAG, "TIMESET_END_ID="+TimeInMillisToString(mStartTimeValue));
                
                mEndTimeValue   = value[1];
                mEndTime.setText(TimeInMillisToString(mEndTimeValue));
                diff = value[1] - mStartTimeValue;
                progress = 0;

                // An end before the start gives a duration of 0. The listener then sets the end
                // equal to the start, overwriting the value just picked.
                if (diff < 0)
                {
                    progress = 0;
                }
                else if (diff > MAX_BACKUP_DURATION)
                {
                    progress = MillisToMinute(MAX_BACKUP_DURATION);
                }
                else
                {
                    progress = MillisToMinute(diff);
                }

                if (progress == mSeekBar.getProgress())
                {
                    updateSeekBarAndEndTime(progress);
                }
                else
                {
                    mSeekBar.setProgress(progress);
                }
                
                break;
        }
    }

    private void InitializeBackupFilesDir()
    {
        // The folder is created only when external storage is mounted. mkdir makes only the last
        // level, which sits directly under the storage root.
        if (isStorageMount())
        {
            File   storage = Environment.getExternalStorageDirectory();
            mDefaultDataDirectoryPath = storage.getPath() + "/" + getResources().getString(R.string.appName);
            File   file    = new File(mDefaultDataDirectoryPath);

            if (!file.exists())
            {
                file.mkdir();
            }
        }
        else if (mDefaultDataDirectoryPath == null)
        {
            findViewById(R.id.backup_calculate).setVisibility(View.INVISIBLE);
            Toast.makeText(BackupActivity.this,
                           R.string.noStorage,
                           Toast.LENGTH_LONG
                          ).show();
        }
    }

    private void InitializeChannels()
    {
        HashMap<String, Object> all = new HashMap<String, Object>();
        all.put("channelName", "All");
        all.put("channelId", 0);

        mChannelsName.add(all);

        // The channel list is read from the application's connected peer, so a peer must be set
        // before this activity starts.
        PeerChannel[] channels = ((RemoteDVRApplication)getApplication()).getPeer().getChannels();

        for (int i = 0; i < channels.length; i++)
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("channelName", channels[i].getName());
            map.put("channelId", i+1);

            mChannelsName.add(map);
        }
        
        mChannelsAdapter = new ChannelsAdapter(this,
                                               mChannelsName,
                                               R.layout.listview_row_backup_channels,
                                               new String[] {"channelName", "channelId"},
                                               new int[] {R.id.backup_channels_name, 0}
                                              );

    }
    
    /**
     * Sets bit i for each true entry. For example, {true, false, true} gives 1 | 4 = 5.
     */
    public int getChannelBits(boolean[] channels)
    {
        int chbits = 0;
        
        for (int i=0;i < channels.length; i++)
        {
            if (channels[i])
            {
                chbits = chbits | (1 << i);
            }
        }

        return chbits;
    }

    private void Initialize()
    {
        mStartTimeRow.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent    intent  = new Intent();
                    long[]    value   = {TIMESET_START_ID, mStartTimeValue};
                    
                    intent.putExtra(TIMESET, value);
                    intent.setClass(v.getContext(), BackupTimeCalendarActivity.class);
                    // Both time rows open the same calendar screen with request code 1. The id in
                    // the extra, not the request code, tells the two results apart in
                    // onActivityResult.
                    BackupActivity.this.startActivityForResult(intent, 1);
                }
            }
        );

        mEndTimeRow.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent    intent  = new Intent();
                    long[]    value   = {TIMESET_END_ID, mEndTimeValue};

                    intent.putExtra(TIMESET, value);
                    intent.setClass(v.getContext(), BackupTimeCalendarActivity.class);
                    BackupActivity.this.startActivityForResult(intent, 1);
                }
            }
        );
        
        mChannelsRow.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        BackupActivity.this.showDialog(R.layout.listview_row_backup_channels);
                    }
                }
            );
        
        Button down = (Button)findViewById(R.id.backup_download);
        down.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Message msg = Message.obtain();
                    msg.what = Event.PEERSTREAM_BACKUP_DOWNLOAD;
                    // This only posts to mEvent. doBackup then uses the stream that the last
                    // calculation created.
                    mEvent.sendMessage(msg);
                }
            }
        );

        Button calculate = (Button)findViewById(R.id.backup_calculate);
        calculate.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // This repeats the cap from onCreate, because the pickers and the seek bar
                        // can move the end past the boundary after that.
                        if (mEndTimeValue > mPreference.getTimeBoundary())
                        {
                            Toast.makeText(v.getContext(),
                                    R.string.exceedRecordTime,
                                    Toast.LENGTH_LONG
                                   ).show();
                        }
                        else
                        {
                            Message msg = Message.obtain();
                            msg.what = Event.PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE;
                            mEvent.sendMessage(msg);
                        }
                    }
                }
            );

        Button back = (Button)findViewById(R.id.button_back);
        back.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            }
        );
    }

    /**
     * The spinner is hidden even when the stream cannot be created, because PROGRESS_DISMISS is
     * sent on every path.
     */
    public void doCalculate()
    {
        // Calculation runs through mEvent, while these codes go to mHandler, which is bound to the
        // thread that built it in onCreate, so the spinner and the text change there.
        mHandler.sendEmptyMessage(PROGRESS_SHOW);

        if (PeerNativeObjectInitialize(true))
        {
            // mStream was created for the current start, end and channel mask. If any of these
            // changes, the estimate must be recalculated, which the view handlers enforce by
            // showing calculate again.
            mRequiredSpaceValue = mStream.calculateRequiredSpace();
            mHandler.sendEmptyMessage(REQUIRED_SPACE_SET);
        }

        mHandler.sendEmptyMessage(PROGRESS_DISMISS);
    }

    public void doBackup()
    {
    	mHandler.sendEmptyMessage(DOWNLOAD_START);
        // The start time in year, month, day, underscore, hour, minute, second form is passed to
        // doBackup along with the host and the folder.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        mStream.doBackup(mPreference.getHost(), mDefaultDataDirectoryPath, df.format(new Date(mStartTimeValue)));
    }

    protected void updateFunction(boolean enable)
    {
        // The same six controls are turned off at download start and on again at completion, so
        // the window cannot change during a transfer.
        findViewById(R.id.backup_startTime_row).setEnabled(enable);
        findViewById(R.id.backup_endTime_row).setEnabled(enable);
        findViewById(R.id.backup_seekbar).setEnabled(enable);
        findViewById(R.id.backup_channels_row).setEnabled(enable);
        findViewById(R.id.backup_calculate).setEnabled(enable);
        findViewById(R.id.backup_download).setEnabled(enable);
    }

    protected void downloadStart()
    {
        ProgressBar bar = (ProgressBar)findViewById(R.id.downloadProgressBar);
        // The bar and its number are reset to 0 before the container is shown, so figures from a
        // previous download are not shown again.
        bar.setProgress(0);
        ((TextView)findViewById(R.id.downloadProgress)).setText(Integer.toString(0));
        findViewById(R.id.downloadProgressBarContainer).setVisibility(View.VISIBLE);
        
        updateFunction(false);
    }

    /**
     * The stream is released here, so the next download needs a new calculation to create one:
     * calculate shows again and download hides.
     */
    protected void downloadCompleted()
    {
    	// Set on completion and cleared again when PeerNativeObjectInitialize builds the next
    	// stream.
    	mBackupDone = true;
        PeerStreamRelease();
        Toast.makeText(BackupActivity.this,
                       R.string.downloadDone,
                       Toast.LENGTH_LONG
                      ).show();
        findViewById(R.id.downloadProgressBarContainer).setVisibility(View.INVISIBLE);
        findViewById(R.id.backup_calculate).setVisibility(View.VISIBLE);
        findViewById(R.id.backup_download).setVisibility(View.INVISIBLE);
        
        updateFunction(true);
    }

    protected void downloadProgressUpdated(int value)
    {
        ProgressBar bar = (ProgressBar)findViewById(R.id.downloadProgressBar);
        bar.setProgress(value);
        ((TextView)findViewById(R.id.downloadProgress)).setText(Integer.toString(value));
    }

    protected void downloadError()
    {
    	((RemoteDVRApplication)getApplication()).OnErrorOccurred();
    }

    protected void noBackupPermission()
    {
    	Toast.makeText(BackupActivity.this,
    	               "No Backup Permission",
    	               Toast.LENGTH_LONG
    	              ).show();
    }
    
    private void updateSeekBarAndEndTime(int progress)
    {
        mDuration.setText(Integer.toString(progress));
        // The end is recomputed as start plus whole minutes. For example, progress 12 gives start
        // + 720000 ms.
        long endTimeInMillis = mStartTimeValue + MinuteToMillis(progress);

        // The stored end is replaced only when it lies more than 30 minutes from the start, in
        // either direction; otherwise the picked end is kept and only shown again.
        if ((mStartTimeValue - mEndTimeValue > MAX_BACKUP_DURATION) || (mEndTimeValue - mStartTimeValue > MAX_BACKUP_DURATION))
        {
            mEndTimeValue = endTimeInMillis;
        }

        mEndTime.setText(TimeInMillisToString(mEndTimeValue));
    }

    //
    //interface OnSeekBarChangeListener
    //
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        int newValue = progress + mSeekBarMinValue;

        if (newValue > mSeekBarMaxValue)
        {
            newValue = mSeekBarMaxValue;
        }
        else if (newValue < mSeekBarMinValue)
        {
            newValue = mSeekBarMinValue;
        }
        else if (mInterval != 1 && newValue % mInterval != 0)
        {
            newValue = Math.round(((float)newValue) / mInterval) * mInterval;
        }

        
        // The progress, taken as whole minutes, is shown as the duration and sets the end. For
        // example, progress 25 moves the end to start + 1500000 ms.
        mDuration.setText(Integer.toString(progress));
        mEndTimeValue = mStartTimeValue + MinuteToMillis(progress);
        mEndTime.setText(TimeInMillisToString(mEndTimeValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Moving the duration makes any earlier estimate stale, so the download button hides until
        // calculate is pressed again.
        findViewById(R.id.backup_calculate).setVisibility(View.VISIBLE);
        findViewById(R.id.backup_download).setVisibility(View.INVISIBLE);
    }

    protected String TimeInMillisToString(long millis)
    {
        // A new formatter is built on each call, using the default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(millis);
        return df.format(date);
    }

    protected int MillisToMinute(long value)
    {
        // Integer division truncates. For example, 119999 ms gives 1 minute, and a negative
        // difference gives 0 or a negative count.
        return (int)(value/60000L);
    }

    protected long MinuteToMillis(int value)
    {
        return (value * 60 * 1000);
    }

    protected boolean isStorageMount()
    {
        // Any state other than MEDIA_MOUNTED, including read-only, counts as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    protected long getStorageSize()
    {
        long    size = 0;

        if (isStorageMount())
        {
            // Free bytes are available blocks times block size. For example, 1000 blocks of 4096
            // bytes give 4096000 bytes, or about 3.9 MB on screen. The result is 0 when storage is
            // not mounted.
            StatFs  stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            long    availableBlocks = stat.getAvailableBlocks();
            long    blockSize       = stat.getBlockSize();
            size = availableBlocks * blockSize;
        }

        return size;
    }

    protected float getStorageSizeInGb(long size)
    {
        return (size / 1024f / 1024f / 1024f);
    }

    protected float getStorageSizeInMb(long size)
    {
        // Uses 1024-based units, so 1048576 bytes give 1.0.
        return (size / 1024f / 1024f);
    }

    protected float getStorageSizeInKb(long size)
    {
        return (size / 1024f);
    }

    protected  String getStringFormatStorageSize(long size)
    {
        float   KB = 1024f;
        float   MB = KB * 1024f;
        float   GB = MB * 1024f;
        String    s;

        // Picks the largest unit below the size. For example, 1536 gives "1.5 KB", 2097152 gives
        // "2.0 MB", and sizes of 1024 GB or more give "--". A negative value such as the initial
        // -1 falls into the bytes branch as "-1 bytes".
        if ( size < KB )
        {
            s = Long.toString(size) + " bytes";
        }
        else if ( size < MB )
        {
            s = Float.toString(size/KB) + " KB";
        }
        else if ( size < GB )
        {
            s = Float.toString(size/MB) + " MB";
        }
        else if ( size < (GB * 1024f) )
        {
            s = Float.toString(size/GB) + " GB";
        }
        else
        {
            s = "--";
        }

        return s;
    }
    
    protected void PeerStreamRelease()
    {
        // The field is cleared at once on the calling thread, so getStream and later checks see no
        // stream while the native release runs on its own thread.
        final PeerStream stream = mStream;
        mStream = null;
        new Thread ()
        {
            public void run()
            {
                stream.release();
            }
        }.start();
    }

    /**
     * These codes share one handler with PROGRESS_SHOW and PROGRESS_DISMISS, so new codes must
     * not reuse those values.
     */
    protected static final int    REQUIRED_SPACE_SET   = 170;
    protected static final int    DOWNLOAD_START       = 161;
    protected static final int    DOWNLOAD_COMPLETED   = 160;
    protected static final int    DOWNLOAD_PROGRESS_UPDATED = 162;
    protected static final int    DOWNLOAD_ERROR       = 163;
    protected static final int    NO_BACKUP_PERMISSION = 176;

    public void InitializeAndHandleMessage()
    {
        // new Handler() binds to the thread that runs onCreate. Native callbacks post here rather
        // than touching views from their own threads.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case DOWNLOAD_COMPLETED:
                        Log.i(TAG, "DOWNLOAD_COMPLETED");
                        downloadCompleted();
                        break;

                    case DOWNLOAD_START:
                        Log.i(TAG, "DOWNLOAD_START");
                        downloadStart();
                        break;

                    case DOWNLOAD_PROGRESS_UPDATED:
                        Log.i(TAG, "DOWNLOAD_PROGRESS_UPDATED="+msg.arg1);
                        downloadProgressUpdated(msg.arg1);
                        break;
                        
                    case DOWNLOAD_ERROR:
                        Log.i(TAG, "DOWNLOAD_ERROR");
                    	downloadError();
                    	break;
                    	
                    case NO_BACKUP_PERMISSION:
                        Log.i(TAG, "NO_BACKUP_PERMISSION");
                        noBackupPermission();
                    	break;
                    	
                    case PROGRESS_SHOW:
                        Log.i(TAG, "PROGRESS_SHOW");
                        findViewById(R.id.processProgressBarContainer).setVisibility(View.VISIBLE);
                        break;
                    case PROGRESS_DISMISS:
                        Log.i(TAG, "PROGRESS_DISMISS");
                        findViewById(R.id.processProgressBarContainer).setVisibility(View.INVISIBLE);
                        break;

                    case REQUIRED_SPACE_SET:
                    {
                        Log.i(TAG, "REQUIRED_SPACE_SET");
                        // Download is offered only when the estimate is positive and strictly
                        // below the free space. For example, a required 0 bytes or a required size
                        // equal to the free space leaves calculate showing.
                        boolean enable = (mSystemFreeSpaceValue > mRequiredSpaceValue && mRequiredSpaceValue > 0);
                        mRequiredSpace.setText(getStringFormatStorageSize(mRequiredSpaceValue));

                        if (enable)
                        {
                            findViewById(R.id.backup_calculate).setVisibility(View.INVISIBLE);
                            View bkp = findViewById(R.id.backup_download);
                            bkp.setVisibility(View.VISIBLE);
                            bkp.setEnabled(true);
                        }
                    }
                    break;
                }
            }
        };
    }

    @Override
    public PeerStream getStream()
    {
    	return mStream;
    }
    
    @Override
    public boolean PeerNativeObjectInitialize(boolean doCreate)
    {
        // Any earlier stream is released first, so each calculation works on a fresh stream for
        // the current window.
        if (mStream != null)
        {
            PeerStreamRelease();
        }

        mStream = new PeerStream();
        mBackupDone = false;

        java.util.Calendar c = java.util.Calendar.getInstance();

        c.setTimeInMillis(mStartTimeValue);
        // Calendar months start at 0, so 1 is added to give the month number from 1 to 12. Both
        // times are split in the device's default time zone.
        final DateTime start = new DateTime(c.get(java.util.Calendar.YEAR),
                                            c.get(java.util.Calendar.MONTH)+1,
                                            c.get(java.util.Calendar.DAY_OF_MONTH),
                                            c.get(java.util.Calendar.HOUR_OF_DAY),
                                            c.get(java.util.Calendar.MINUTE),
                                            c.get(java.util.Calendar.SECOND),
                                            mEvent.Peer()
                                           );

        c.setTimeInMillis(mEndTimeValue);
        final DateTime end   = new DateTime(c.get(java.util.Calendar.YEAR),
                                            c.get(java.util.Calendar.MONTH)+1,
                                            c.get(java.util.Calendar.DAY_OF_MONTH),
                                            c.get(java.util.Calendar.HOUR_OF_DAY),
                                            c.get(java.util.Calendar.MINUTE),
                                            c.get(java.util.Calendar.SECOND),
                                            mEvent.Peer()
                                           );

        if (!mInitDone)
        {
            mInitDone = true;
        }

        // A false result is reported as missing backup permission, and the new stream is released
        // before returning.
        if (!mEvent.Peer().createRecordedStream(start, end, mStream))
        {
            Log.i(TAG, "NO_BACKUP_PERMISSION");
            mHandler.sendEmptyMessage(NO_BACKUP_PERMISSION);
            PeerStreamRelease();
            return false;
        }
        
        // The video and audio listeners are cleared, and only completion, progress and errors are
        // handled, each by posting to mHandler.
        mStream.setVideoArrivedEventListener(null);
        mStream.setAudioArrivedEventListener(null);

        mStream.setCompletedListener(
        	new CompletedListener()
        	{
				@Override
				public void onCompleted(NativeBaseObject stream,CompletedEventArgs args)
				{
			        mHandler.sendEmptyMessage(DOWNLOAD_COMPLETED);
				}
			}
        );
        
        mStream.setBackupProgressChangedListener(
            new BackupProgressChangedListener()
            {
                @Override
                public void onProgressChanged(NativeBaseObject object, ProgressChangedEventArgs args)
                {
                    Message msg = Message.obtain();
                    msg.what    = DOWNLOAD_PROGRESS_UPDATED;
                    // The percentage travels in arg1 and becomes the bar value and the number
                    // shown in downloadProgressUpdated.
                    msg.arg1    = args.getPercentage();
                    mHandler.sendMessage(msg);
                }
            }
        );

        mStream.setErrorOccurredListener(
        	new NativeBaseObject.ErrorOccurredListener()
        	{
				@Override
				public void onErrorOccurred(NativeBaseObject object,ErrorOccurredEventArgs args)
				{
                    Message msg = Message.obtain();
                    msg.what    = DOWNLOAD_ERROR;
                    mHandler.sendMessage(msg);
				}
        	}
        );

        // The confirmed channel mask is used for both arguments of setChannelMask; -1 is used if
        // the channels dialog has never been confirmed.
        mStream.setChannelMask(mChannelBits, mChannelBits);

        return true;
    }

    @Override
    public void PeerNativeObjectRelease()
    {
        if (mStream != null)
        {
            PeerStreamRelease();
        }

        // mEvent is released after the stream, so no later message can reach it.
        mEvent.release();
    }

	@Override
	public void doNotification(Intent intent)
	{
        Intent backIntent = new Intent(this,RemoteDVRActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing RemoteDVRActivity forward and finishes the
        // activities above it, this one included.
        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                           );

        // The connection extras from the notification intent are forwarded unchanged, and missing
        // ones arrive as null.
        backIntent.putExtra("_id",intent.getStringExtra("_id"));
        backIntent.putExtra("user",intent.getStringExtra("user"));
        backIntent.putExtra("password",intent.getStringExtra("password"));
        backIntent.putExtra("host",intent.getStringExtra("host"));
        backIntent.putExtra("port",intent.getStringExtra("port"));

        // The sender's short class name and the notification id, with -1 when absent, let the
        // receiver tell where the notification came from.
        backIntent.putExtra("NSender",this.getComponentName().getShortClassName());
        backIntent.putExtra("NId",intent.getIntExtra("NId", -1));
        startActivity(backIntent);
	}
}
