/*
 * Base activity that turns a notification intent delivered to an already running activity into a
 * confirmation dialog. onNewIntent stores the intent and sets mHasNotification. Subclasses check
 * that flag in onResume and call onNotificationConfirm. onPause clears the flag and replaces the
 * intent, so the same notification is not shown twice. The "NlCoud" extra picks the dialog; the
 * cloud dialog's OK calls doNotification, which is empty here so subclasses can override it. Shown
 * dialogs are collected in mNotifications and dismissed in onDestroy.
 */
package remote.iWatchDVR;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BaseNotificationActivity extends Activity implements INotification
{
    protected static final String TAG = "__BaseNotificationActivity__";
    
    /**
     * Set only by onNewIntent. It is cleared by whichever runs first: a subclass's onResume
     * handling or onPause.
     */
    protected boolean mHasNotification = false; 
    
    // The dialogs this activity showed, so onDestroy can dismiss them.
    protected ArrayList<AlertDialog> mNotifications = new ArrayList<AlertDialog>();
    
    public static final int NOTIFICATION_PLAY_CONFIRM = 0x1105;
    
    public static final int MESSAGE_DIALOG_SHOW = 176;
    public static final int MESSAGE_DIALOG_DISMISS = 177;
    public static final int MESSAGE_DIALOG_SET_MESSAGE = 178;
    
    public static final int PROGRESS_SHOW = 179;
    public static final int PROGRESS_DISMISS = 180;
    
    @Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
    	
        setIntent(intent);
        mHasNotification = true;
    }
    
	@Override
    protected void onPause() 
	{
		super.onPause();
		
        // An unconsumed notification is dropped on pause, and an empty intent replaces it so later
        // getIntent calls see no notification extras.
        if(mHasNotification)
        {
        	mHasNotification = false;
        	setIntent(new Intent()); // clear
        }
	}
	
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// Dialogs stay in the list after they close; only those still showing are dismissed, so
    	// none outlives the activity's window.
    	for(int i = 0; i < mNotifications.size(); i++)
    	{
	    	AlertDialog dialog = mNotifications.get(i);
	    	if(dialog.isShowing() == true)
	    	{
	    		dialog.dismiss();
	    	}
    	}
    }
	
	public void onNotificationConfirm(final Intent intent, final Context context) 
	{
        NotificationDialog dialog = null;
        // getExtras() is null for an intent without extras, and this line would then throw. A
        // missing "NlCoud" key reads as false, which selects the peer dialog.
        if(intent.getExtras().getBoolean("NlCoud") == true)
        {
        	dialog = createDialog4Cloud(context, intent);
        }
        else
        {
        	dialog = createDialog4Peer(context);
        }
        mNotifications.add(dialog);
    }
	
	public void doNotification(final Intent intent)
	{		
	}
	
    public NotificationDialog createDialog4Cloud(Context context, final Intent intent)
    {
    	Bundle bundle = intent.getExtras();
    	NotificationDialog dialog = new NotificationDialog(context);
    	// Builds the alert text, a "connect to" prompt and host:port with a trailing question
    	// mark. A missing string extra appears as the text "null".
    	String msg = bundle.getString("NAlert") + "\n" + getString(R.string.connectTo) + bundle.getString("host") + ":" + bundle.getString("port") + "?";
    	dialog.setMessage(msg);
    	dialog.setTitle(getString(R.string.notification));
    	dialog.setButton(getString(R.string.ok),new android.content.DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				doNotification(intent);
				dialog.dismiss();
			}
    	});
    	dialog.setButton2(getString(R.string.cancel),new android.content.DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
    	});
    	dialog.show();
        return dialog;
    }
    
    /**
     * Shows a fixed error message; its OK button starts RemoteDVRActivity with NFinish set to
     * true.
     */
    public NotificationDialog createDialog4Peer(final Context context)
    {
    	NotificationDialog dialog = new NotificationDialog(context);
    	String msg = context.getString(R.string.errorOccured);
    	dialog.setMessage(msg);
    	dialog.setTitle(getString(R.string.notification));
    	dialog.setButton(getString(R.string.ok),new android.content.DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent intent = new Intent();
	            intent.setClass(context, RemoteDVRActivity.class);
	            intent.putExtra("NFinish", true);
	            startActivity(intent);
			}
    	});
    	dialog.show();
        return dialog;
    }
}
