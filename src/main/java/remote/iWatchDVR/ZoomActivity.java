/*
 * Shows the zoomable GL panel from the page_zoom layout. onCreate builds the panel, a UI Handler
 * and an Event subclass, then posts PEER_INIT through that Event. Handling PEER_INIT takes the
 * stream, dispatcher and preference from the application and queues PANEL_INIT and
 * CHANNELNAME_SET. PEERSTREAM_SET_CHANNELS_MASK passes the video mask (arg1) and audio mask (arg2)
 * to the stream. Notifications forward their extras to RemoteDVRActivity.
 */
package remote.iWatchDVR;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;

public class ZoomActivity extends DisplayActivity {

	public static final String TAG = "__ZoomActivity__";

	/**
	 * Message code that updateRect posts to mHandler.
	 */
	static final int UPDATE_RECT = 187;
	
	AbsoluteLayout mAbslayout;
	GLPanel mGLView;

	ImageView mRect;
	ImageView mRectScaleCenter;
	ImageView mRectPointCenter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_zoom);
		InitialGLView();
		mGLView.setZoomable(true);
		// mHandler must exist before PEER_INIT is handled, because that handling posts PANEL_INIT
		// and CHANNELNAME_SET to it.
		InitializeAndHandleMessage();
		
		RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
		mPreference = app.getPreference();

		mEvent = new Event(this, true) {

			@Override
			public void HandleMessage(Message msg) {
				switch (msg.what) {

				case PEER_INIT:
					Log.i("__Event__", "PEER_INIT");
					ZoomActivity.this.PeerNativeObjectInitialize(true);
					break;
					
				case PEERSTREAM_SET_CHANNELS_MASK:
					Log.i("__Event__", "PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1);
					ZoomActivity.this.mStream.setChannelMask(msg.arg1, msg.arg2);
					break;
				}
			}
		};

		// Initialization is queued through the Event rather than called directly, so it runs in
		// the Event's HandleMessage.
		Message msg = Message.obtain();
		msg.what = Event.PEER_INIT;
		mEvent.sendMessage(msg);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The flag is cleared before handling so a pending notification is processed only once.
		if (mHasNotification) {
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
		
		// Releases the Event created in onCreate.
		mEvent.release();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
		
		setContentView(R.layout.page_zoom); 
		// The new content view replaces the old views, so mGLView must be looked up again and made
		// zoomable before its surface changes.
		InitialGLView(); 
		mGLView.setZoomable(true);
		InitializePanel(); 
		// Reposts the title update, since the rebuilt views need their channel name again.
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
 	}

	private void InitialGLView() {
		mGLView = (GLPanel)findViewById(R.id.glpanel);
	}
	
	private void InitializeAndHandleMessage() {

		mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case PANEL_INIT:
					Log.i(TAG, "PANEL_INIT");
					InitializePanel();
					break;
					
				}
			}
		};
	}

	// 初始化 Panel 上面的 按钮
	private void InitializePanel() {
		
	}
	
	// 返回当前的 窗口标题
	String getChannelName(int divide, int id) {
		// Only single view has a title, taken from the channel at index id; other divides log and
		// return an empty string.
		String title = "";

		PeerChannel[] channels = ((RemoteDVRApplication)getApplication()).getPeer().getChannels();
    	
		if (divide == 1) {
			title = channels[id].getName();
		}
		else {
			Log.i(TAG, "unsupport multiple name divde=" + divide);
		}

		return title;
	}
	
	protected void doUpdateRect(int x, int y, int w, int h, int sx, int sy, int px, int py) {
		// Each of the three image views must carry AbsoluteLayout params, or the casts throw
		// ClassCastException. The rectangle gets position and size, and the two center markers get
		// position only.
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) mRect.getLayoutParams();
		params.x = x;
		params.y = y;
		params.width = w;
		params.height = h;
		mRect.setLayoutParams(params);
		
		AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams) mRectScaleCenter.getLayoutParams();
		params2.x = sx;
		params2.y = sy;
		mRectScaleCenter.setLayoutParams(params2);

		AbsoluteLayout.LayoutParams params3 = (AbsoluteLayout.LayoutParams) mRectPointCenter.getLayoutParams();
		params3.x = px;
		params3.y = py;
		mRectPointCenter.setLayoutParams(params3);
	}
	
	public void updateRect(int[] rect) {
		Message msg = Message.obtain();		
		msg.what = UPDATE_RECT;
		
		Bundle bundle = new Bundle();
		// The rectangle array travels in the message Bundle under the key "rect".
		bundle.putIntArray("rect", rect);
		msg.setData(bundle);
		
		mHandler.sendMessage(msg);
	}

	@Override
	public void gotoNextVisual(int divide) {
		// Advances the panel's page for the given divide and then refreshes the title.
		mGLView.nextVisual(divide);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}

	@Override
	public boolean PeerNativeObjectInitialize(boolean doCreate) {
		RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
		
		mStream = app.getStream();

		mDispatcher = app.getDispatcher();
		
		mPreference = app.getPreference();
		
		mHandler.sendEmptyMessage(PANEL_INIT);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		return true;
	}
	
	@Override
	public void doNotification(Intent intent) {
		
		Intent intent2 = new Intent(this, RemoteDVRActivity.class);
		
		Bundle bundle = intent.getExtras();
		// CLEAR_TOP finishes activities above an existing RemoteDVRActivity. SINGLE_TOP then
		// reuses that instance instead of creating a new one.
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Adds this activity's short class name to the notification's extras before they are
		// copied into the new intent.
		bundle.putString("NSender", getComponentName().getShortClassName());
		
		intent2.putExtras(bundle);
		
		startActivity(intent2);
	}
}
