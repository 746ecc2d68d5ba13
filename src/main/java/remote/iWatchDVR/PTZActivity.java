/*
 * Screen for driving a camera's pan, tilt, zoom, iris, focus and presets on the currently selected
 * channel. onCreate builds a UI handler, then an Event handler that maps command codes to PeerPTZ
 * calls, and queues PEER_INIT through it. PeerNativeObjectInitialize looks up the PTZ object for
 * the preference's visual id, then posts PANEL_INIT and CHANNELNAME_SET so mHandler can wire the
 * buttons and fill in the channel label. Button presses send a start command and releases send
 * STOP. The preset dialogs list the available preset numbers and send GOPRESET or SETPRESET with
 * the chosen number.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;

public class PTZActivity extends DisplayActivity implements View.OnTouchListener {

	public static final String TAG = "__PTZActivity__";
	/**
	 * Taken from the channel indexed by the preference's visual id and exposed through getPTZ.
	 */
	protected PeerPTZ mPTZ;
	GLPanel mGLView;

	/**
	 * Kept as fields so onTouch can tell which button fired by comparing view identity.
	 */
	android.view.View mZoomIn, mZoomOut, mIrisOpen, mIrisClose, mFocusIn, mFocusOut;
	AlertDialog mSetPresetDialog, mGoPresetDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_ptz);

		InitialGLView();
		// mHandler has to exist before PEER_INIT is handled, because PeerNativeObjectInitialize
		// posts PANEL_INIT and CHANNELNAME_SET to it.
		InitializeAndHandleMessage();
		
	    RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
		mPreference = app.getPreference();

		// Every PTZ call goes through this handler. mPTZ stays null until PEER_INIT has been
		// handled here, so the PEERPTZ_ commands rely on that having run first.
		mEvent = new Event(this, true) {
			@Override
			public void HandleMessage(Message msg) {
				PointF point;
				switch (msg.what) {
				case PEER_INIT:
					Log.i("__Event__", "PEER_INIT");
					PeerNativeObjectInitialize(true);
					break;
				case PEERPTZ_MOVE:
					Log.i("__Event__", "PEERPTZ_MOVE");
					point = (PointF) msg.obj;
					// The final false argument is passed unchanged to every continuous move, zoom,
					// iris and focus call in this handler.
					mPTZ.move(point.x, point.y, false);
					break;
				case PEERPTZ_ZOOMIN:
					Log.i("__Event__", "PEERPTZ_ZOOMIN");
					mPTZ.doZoom(1.0, false);
					break;
				case PEERPTZ_ZOOMOUT:
					Log.i("__Event__", "PEERPTZ_ZOOMOUT");
					mPTZ.doZoom(-1.0, false);
					break;
				case PEERPTZ_IRISOPEN:
					Log.i("__Event__", "PEERPTZ_IRISOPEN");
					// The signs are not uniform: iris open and focus in send -1.0, while zoom in
					// sends +1.0; each opposite action uses the other sign.
					mPTZ.doIris(-1.0, false);
					break;
				case PEERPTZ_IRISCLOSE:
					Log.i("__Event__", "PEERPTZ_IRISCLOSE");
					mPTZ.doIris(1.0, false);
					break;
				case PEERPTZ_FOCUSIN:
					Log.i("__Event__", "PEERPTZ_FOCUSIN");
					mPTZ.doFocus(-1.0, false);
					break;
				case PEERPTZ_FOCUSOUT:
					Log.i("__Event__", "PEERPTZ_FOCUSOUT");
					mPTZ.doFocus(1.0, false);
					break;
				case PEERPTZ_GOPRESET:
					Log.i("__Event__", "PEERPTZ_GOPRESET=" + msg.arg1);
					// arg1 is the preset number read from getAvailablePreset in the dialog, not
					// the grid position.
					mPTZ.goPreset(msg.arg1);
					break;
				case PEERPTZ_SETPRESET:
					Log.i("__Event__", "PEERPTZ_SETPRESET=" + msg.arg1);
					mPTZ.setPreset(msg.arg1);
					break;
				case PEERPTZ_STOP:
					Log.i("__Event__", "PEERPTZ_STOP");
					mPTZ.stop();
					break;
				default:
					break;
				}
			}
		};

		// Initialization goes through the Event instead of a direct call, so it runs in the same
		// handler as the PTZ commands that depend on it.
		Message msg = Message.obtain();
		msg.what = Event.PEER_INIT;
		mEvent.sendMessage(msg);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before confirming, so a later resume does not confirm the same
		// notification again.
		if(mHasNotification){
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the Event created in onCreate.
		mEvent.release();
	}

	/**
	 * The dialog id is the grid item layout id, and any other id returns null. The two branches
	 * build the same preset grid and differ only in title, item layout and the command they send.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog=null;
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		ArrayAdapter<String> adapter;
		View layout;
		GridView grid;
		final AlertDialog _dialog;
		final int _cmd;
		
		switch (id) {
		case R.layout.gridview_item_setpreset:
			// Android calls onCreateDialog once per id and reuses the dialog, so this preset list
			// is read only when the dialog is first shown.
			int[] preset = mPTZ.getAvailablePreset();
			String[] presetName = new String[preset.length];
			for(int i=0; i<presetName.length; i++){
				presetName[i] = Integer.toString(preset[i]);
			}

			adapter = new ArrayAdapter<String>(this, R.layout.gridview_item_setpreset, presetName);
			inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.dialog_ptz_preset, null);
			
			grid = (GridView)layout.findViewById(R.id.ptz_preset_grid);
			builder = new AlertDialog.Builder(this).setTitle(R.string.setPreset);
			builder.setView(layout);
			dialog = builder.create();
			// These final copies exist so the anonymous click listener can capture them.
			_dialog = dialog;
			_cmd = Event.PEERPTZ_SETPRESET;
			
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					final Message msg = Message.obtain();
					msg.what = _cmd;
					// Maps the clicked position back to its preset number, so presets {1, 3, 7}
					// with position 2 send 7.
					msg.arg1 = preset[position];
					mEvent.sendMessage(msg);
					_dialog.dismiss();
				}
			});
			
			break;
		case R.layout.gridview_item_gopreset:
			int[] preset2 = mPTZ.getAvailablePreset();
			String[] presetName2 = new String[preset2.length];
			for(int i=0; i<presetName2.length; i++){
				presetName2[i] = Integer.toString(preset2[i]);
			}
			
			adapter = new ArrayAdapter<String>(this, R.layout.gridview_item_gopreset, presetName2);
			inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.dialog_ptz_preset, null);

			grid = (GridView)layout.findViewById(R.id.ptz_preset_grid);

			
			builder = new AlertDialog.Builder(this).setTitle(R.string.goPreset);
			builder.setView(layout);
			dialog = builder.create();
			_dialog = dialog;
			_cmd = Event.PEERPTZ_GOPRESET;
			
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					final Message msg = Message.obtain();
					msg.what = _cmd;
					// As in the set-preset branch, position indexes preset2, which holds the same
					// order as the adapter's strings.
					msg.arg1 = preset2[position];
					mEvent.sendMessage(msg);
					_dialog.dismiss();

				}
			});
			break;
		}
		
		return dialog;
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating the layout replaces every view. The GL panel, button listeners and channel
		// label are set up again, while mPTZ is kept.
		setContentView(R.layout.page_ptz);
		
		InitialGLView();
		InitializePanel();
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}

	private void InitialGLView(){
		mGLView = (GLPanel)this.findViewById(R.id.glpanel);
	}
	
	private void InitializePanel() {
		// Home button
	    ImageButton home=(ImageButton)findViewById(R.id.button_home);
	    home.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The casts only check the view types; the fields stay typed as View because onTouch
		// compares them by identity.
		mZoomIn = (TextView)findViewById(R.id.button_ptz_zoomIn);
		mZoomOut = (TextView)findViewById(R.id.button_ptz_zoomOut);
		mIrisOpen = (TextView)findViewById(R.id.button_ptz_irisOpen);
		mIrisClose = (TextView)findViewById(R.id.button_ptz_irisClose);
		mFocusIn = (TextView)findViewById(R.id.button_ptz_focusIn);
		mFocusOut = (TextView)findViewById(R.id.button_ptz_focusOut);
		mZoomIn.setOnTouchListener(this);
		mZoomOut.setOnTouchListener(this);
		mIrisOpen.setOnTouchListener(this);
		mIrisClose.setOnTouchListener(this);
		mFocusIn.setOnTouchListener(this);
		mFocusOut.setOnTouchListener(this);
		
		TextView setPreset = (TextView)findViewById(R.id.button_ptz_setPreset);
		setPreset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until PTZ is initialized, so onCreateDialog never reads a null
				// mPTZ.
				if(mPTZ != null){
					showDialog(R.layout.gridview_item_setpreset);
				}
			}
		});

		TextView goPreset = (TextView)findViewById(R.id.button_ptz_goPreset);
		goPreset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPTZ != null){
					showDialog(R.layout.gridview_item_gopreset);
				}
			}
		});
	}

	private void InitializeAndHandleMessage() {
		// View updates arrive here as CHANNELNAME_SET and PANEL_INIT instead of being done directly
		// from the event callback.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PANEL_INIT:
					Log.i(TAG, "PANEL_INIT");
					InitializePanel();
					break;
				case CHANNELNAME_SET:{
					Log.i(TAG, "CHANNELNAME_SET");
					TextView channelName = (TextView)findViewById(R.id.text_channelName);
					// Reads the current divide and visual id each time, so the label follows the
					// latest preference values.
					channelName.setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
						break;
				}
				}
			}
		};
	}

    @Override
    public boolean PeerNativeObjectInitialize(boolean doCreate){
	    RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
		mStream = app.getStream();
		mDispatcher = app.getDispatcher();
		mPreference = app.getPreference();
		
		// Indexes the peer's channel array with the visual id; an id outside that array throws an
		// ArrayIndexOutOfBoundsException.
		mPTZ = app.getPeer().getChannels()[mPreference.getVisualID()].getVideo().getPTZ();

		// Panel wiring is queued before the label update, so both run on mHandler in that order.
		mHandler.sendEmptyMessage(PANEL_INIT);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
    	return true;
    }
    
    public PeerPTZ getPTZ(){
    	return mPTZ;
    }
	
	/**
	 * Divide 1 uses the peer's channel name. Divides 4, 9 and 16 add visualID to the first string
	 * id, which requires those ids to be consecutive (divide 4, visualID 2 gives _2x2_ch0 +
	 * 2). Any other divide returns "".
	 */
	String getChannelName(int divide, int visualID){
		String name = "";
		if(divide == 1){
			name = ((RemoteDVRApplication) getApplication()).getPeer().getChannels()[visualID].getName();
		}
		else if(divide == 4){
			name = getResources().getString(R.string._2x2_ch0 + visualID);
		}
		else if(divide == 9){
			name = getResources().getString(R.string._3x3_ch0 + visualID);	
		}
		else if(divide == 16){
			name = getResources().getString(R.string._4x4_ch0 + visualID);
		}
		else{
			// Only logs; the caller still receives the empty name.
			Log.i(TAG, "unsupport multiple name divde=" + divide);
		}
		
		return name;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN and ACTION_UP send commands, and every release sends the same STOP.
		// Returning false leaves the event unconsumed for the view's own handling.
		int motion = event.getAction();
		
		// Start the PTZ action on press and stop it on release
		if(v == mIrisOpen){
			if(motion == MotionEvent.ACTION_DOWN){
				mEvent.sendEmptyMessage(Event.PEERPTZ_IRISOPEN);
			}
			else if(motion == MotionEvent.ACTION_UP){
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mIrisClose){
			if(motion == MotionEvent.ACTION_DOWN){
				mEvent.sendEmptyMessage(Event.PEERPTZ_IRISCLOSE);
			}
			else if(motion == MotionEvent.ACTION_UP){
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mZoomIn){
			if(motion == MotionEvent.ACTION_DOWN){
				mEvent.sendEmptyMessage(Event.PEERPTZ_ZOOMIN);
			}
			else if(motion == MotionEvent.ACTION_UP){
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mZoomOut){
			if(motion == MotionEvent.ACTION_DOWN){
				mEvent.sendEmptyMessage(Event.PEERPTZ_ZOOMOUT);
			}
			else if(motion == MotionEvent.ACTION_UP){
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mFocusIn){
			if(motion == MotionEvent.ACTION_DOWN){
				mEvent.sendEmptyMessage(Event.PEERPTZ_FOCUSIN);
			}
			else if(motion == MotionEvent.ACTION_UP){
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mFocusOut){
			if(motion == MotionEvent.ACTION_DOWN){
				mEvent.sendEmptyMessage(Event.PEERPTZ_FOCUSOUT);
			}
			else if(motion == MotionEvent.ACTION_UP){
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}

		return false;
	}
	
	@Override
	public void doNotification(Intent i) {
		// Forwards the notification's extras to RemoteDVRActivity, adding NSender with this
		// activity's short class name. CLEAR_TOP together with SINGLE_TOP brings an existing
		// instance forward and closes the activities above it.
		Intent it = new Intent(this, RemoteDVRActivity.class);
		Bundle data = i.getExtras();
		
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		data.putString("NSender", this.getComponentName().getShortClassName());
		it.putExtras(data);
		startActivity(it);
	}
}
