/*
 * Form for adding, editing or deleting one stored DVR connection record through the application's
 * content provider URI. The "mode" extra picks the behaviour: 1 creates a new record, and 3 edits
 * the record whose "_id" is passed in. Save gathers the fields into a Bundle, and
 * GenDatabaseContentItem maps that to ContentValues for the insert or update. The result code
 * tells the caller what happened: the mode after a save, RESULT_OK from back, RESULT_FIRST_USER+1
 * after a delete. A QR scan can fill in the host field.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DVRInformationActivity extends BaseNotificationActivity
{
	EditText mName;
	EditText mHost;
	EditText mPort;
	EditText mUser;
	EditText mPassword;
	
	int mId;
	int mMode;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_edit_dvr_info);
        
        Initialize();
        
        Bundle bundle = getIntent().getExtras();
        // Without extras Load is skipped and mMode stays 0, so save only sets a result and
        // finishes, writing nothing.
        if(bundle != null)
        {
        	Load(bundle);
        }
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
	
	static final int REQUEST_QRCODE = 10;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result code is not checked; any returned data under this request code overwrites the
		// host field.
		if(data != null && requestCode == REQUEST_QRCODE)
		{
			String qrcode = data.getStringExtra("SCAN_RESULT");
			Log.i(TAG, "scan qr code="+qrcode);
			mHost.setText(qrcode);
		}
	}

	protected void Initialize()
	{
		mName = (EditText)findViewById(R.id.text_name);
		mHost = (EditText)findViewById(R.id.text_host);
		mPort = (EditText)findViewById(R.id.text_port);
		mUser = (EditText)findViewById(R.id.text_user);
		mPassword = (EditText)findViewById(R.id.text_password);
		
        Button back = (Button)findViewById(R.id.button_back);
        back.setOnClickListener(new android.view.View.OnClickListener()
        {
			@Override
			public void onClick(android.view.View v) 
			{
				setResult(RESULT_OK);
				finish();
			}
        });
		
		Button save = (Button)findViewById(R.id.button_save);
		save.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(android.view.View v) 
			{	
				// An empty port defaults to 80 before validation, so the port never blocks a save;
				// the name may also be left empty.
				if(mPort.getText().toString().length() == 0)
				{
					mPort.setText("80");
				}
				if(mHost.getText().toString().length() == 0 
					|| mUser.getText().toString().length() == 0
					|| mPassword.getText().toString().length() == 0)
				{
					Alert();
				}
				else
				{
					Intent intent = new Intent();
					// The mode doubles as the result code. Mode 1 equals RESULT_FIRST_USER, mode 3
					// is returned as 3, and mode 0 equals RESULT_CANCELED.
					setResult(mMode,intent);
					
					Uri uri = ((RemoteDVRApplication)getApplication()).getURI();
					if(mMode == 1)
					{
						getContentResolver().insert(uri, GenDatabaseContentItem(Save()));
					}
					else if(mMode == 3)
					{
						// Appends the record id as the last path segment; for example, id 7 turns
						// the base URI into base/7.
						Uri _uri = ContentUris.withAppendedId(uri,mId);
						getContentResolver().update(_uri, GenDatabaseContentItem(Save()), null, null);	
					}
					finish();
				}
			}
		});
		
		// Load hides this button in mode 1. Otherwise it deletes the record addressed by mId.
		Button delete = (Button)findViewById(R.id.button_delete);
		delete.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(final android.view.View v) 
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
            	dialog.setMessage(R.string.confirmDeleteRecord)
            	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            	{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						
						Uri uri = ((RemoteDVRApplication)getApplication()).getURI();
						Uri _uri = ContentUris.withAppendedId(uri, mId);
						// Deletes through the same id-appended URI that update uses.
						getContentResolver().delete(_uri, null, null);
						setResult(RESULT_FIRST_USER+1); // signals a deleted record
						finish();
					}
            	})
            	.setNegativeButton(R.string.cancel ,new DialogInterface.OnClickListener()
            	{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
            	}).show();
			}
		});
		
		Button clear = (Button)findViewById(R.id.button_clear);
		clear.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				mName.setText("");
				mHost.setText("");
				mPort.setText("");
				mUser.setText("");
				mPassword.setText("");
			}
		});
		
		Button qrcode = (Button)findViewById(R.id.button_qrcode);
		qrcode.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(android.view.View v) 
			{
				// Needs an app that handles this scan action; without one the form stays as it is.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				try {
					startActivityForResult(intent, REQUEST_QRCODE);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
	}
	
	protected void Load(Bundle bundle)
	{
		mMode = bundle.getInt("mode");
		switch(mMode)
		{
		case 1:
			((TextView)findViewById(R.id.title)).setText(R.string._new);
			findViewById(R.id.button_delete).setVisibility(android.view.View.GONE);
			break;
		case 3:
			// mId is read only in edit mode, and it is the target of both update and delete.
			mId = bundle.getInt("_id");
			mName.setText(bundle.getString("name"));
			mHost.setText(bundle.getString("host"));
			mPort.setText(bundle.getString("port"));
			mUser.setText(bundle.getString("user"));
			mPassword.setText(bundle.getString("password"));
			((TextView)findViewById(R.id.title)).setText(R.string.edit);
			break;
		default:
			break;
		}
	}
	
	protected Bundle Save()
	{
		Bundle bundle = new Bundle();

		bundle.putString("name", mName.getText().toString());
		bundle.putString("host", mHost.getText().toString());
		bundle.putString("port", mPort.getText().toString());
		bundle.putString("user", mUser.getText().toString());
		bundle.putString("password", mPassword.getText().toString());
		
		// The uuid column is written the same way on every insert and update, replacing any stored
		// value on update.
		bundle.putString("uuid", "");
		
		return bundle;
	}
	
	protected void Alert()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.error));
		dialog.setMessage(getResources().getString(R.string.msg_empty_dvr_info_field));
		dialog.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int arg1) 
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Column names match the Bundle keys one to one; a key missing from the bundle puts a null
	 * value.
	 */
	protected ContentValues GenDatabaseContentItem(Bundle bundle)
	{
		ContentValues dvr = new ContentValues();
		dvr.put("name", bundle.getString("name"));
		dvr.put("host", bundle.getString("host"));
		dvr.put("port", bundle.getString("port"));
		dvr.put("user", bundle.getString("user"));
		dvr.put("password", bundle.getString("password"));
		dvr.put("uuid", bundle.getString("uuid"));
		
		return dvr;
	}
	
	@Override
	public void doNotification(final Intent intent) 
	{
		// Forwards the notification's connection extras to RemoteDVRActivity, reusing a running
		// instance through the flags; NId falls back to -1.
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
