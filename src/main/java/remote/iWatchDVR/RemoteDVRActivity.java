/*
 * Runs the live-view screen for a remote recorder. It connects a peer, starts its live stream and
 * media dispatcher into a GL panel, and builds the layout, status, stream and control popups. Peer
 * work is posted as messages to mEvent, an Event subclass. UI work is posted to mHandler, which is
 * created on the main thread in onCreate. A connect runs DoConnect, then ReInitialize, then
 * PEER_CREATE_AND_CONNECT on mEvent, then CreatePeer and PeerNativeObjectInitialize, which finally
 * posts CHANNELNAME_SET and PANEL_INIT back to mHandler. The peer, stream, dispatcher, exit flag
 * and go-to-login flag live on RemoteDVRApplication, so they outlive this activity instance.
 */
package remote.iWatchDVR;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Peer.Type.PeerPermission;

/**
 * Extends DisplayActivity, which supplies mHandler, mEvent, mStream, mDispatcher, mPreference and
 * the shared message codes that both switches below use.
 */
public class RemoteDVRActivity extends DisplayActivity {
	public static final String TAG = "__RemoteDVRActivity__";
	
	/**
	 * These what codes are handled only by the mHandler switch. NOTIFICATION_PLAY and
	 * NOTIFICATION_LIVE are also put in arg1 of PEER_CREATE_AND_CONNECT, so the Event handler
	 * knows which follow-up to post after a connect.
	 */
	protected static final int HANDLE_EVENT_VLOSS = 0xc0;
	protected static final int HANDLE_EVENT_MOTION = 0xc1;
	protected static final int HANDLE_STREAM_SETACTIVE = 0xc2;
	protected static final int NOTIFICATION_PLAY = 0xc3;
	protected static final int NOTIFICATION_LIVE = 0xc4;
	protected static final int NOTIFICATION_VIEW_UPDATE = 0xc5;
	
	
	/**
	 * Posted from onPostResume when the application-level go-to-login flag is set; it opens
	 * TabsActivity.
	 */
	protected static final int GOTO_LOGINPAGE=0xd0;
	

	Boolean mPortInit = false;
	Boolean mLandInit = false;
	PopupWindowSearch mSearchPopup;
	PopupWindowStream mStreamPopup;
	PopupWindowStatus mStatusPopupPort;
	/**
	 * Each Port/Land pair is built from the same layout and channel count. The status button picks
	 * one by the current orientation, and vloss and motion events update both so either one is
	 * current when shown.
	 */
	PopupWindowStatus mStatusPopupLand;
	PopupWindow1x1Channel m1x1PopupPort;
	PopupWindow1x1Channel m1x1PopupLand;
	PopupWindow2x2Channels m2x2PopupPort;
	PopupWindow2x2Channels m2x2PopupLand;
	PopupWindow3x3Channels m3x3Popup;
	PopupWindow4x4Channels m4x4Popup;
	PopupWindowControl mControlPopup;
	
	/**
	 * Index of the active stream. When it is 1 only the main-stream button is visible, and when it
	 * is 0 only the sub-stream button is. It is written by PEERSTREAM_SET_ACTIVE.
	 */
	int mStreamActive = 0;
	int mLastActiveVideoBits = 0;
	int mLastActiveAudioBits = 0;
	int mLastActiveVisualDivide = 0;
	
	TextView mChannelName;
	LinearLayout mActionBar;
	RemoteDVRApplication mApp;
	/**
	 * Written by the background thread started in RegisterGCM. It is passed to the peer's
	 * push-notification query, register and unregister calls.
	 */
	String mRegisterId;
	
	AudioRender mAudioRender = null;

	GLPanel mGLView = null;
	
	int mNotificationId = -1;
	
	boolean mNotifyRequestOnCreate = false;
	/**
	 * Filled after each successful connect and cleared by ReInitializePopupRelatedDVR. The control
	 * popup reads these when it is created and again on NOTIFICATION_VIEW_UPDATE.
	 */
	boolean mIsPushNotificationSupported	= false;
	boolean mIsPushNotificationRegistered	= false;
	boolean mHasRelayPermission				= false;
	
	boolean mNeedProgressDismiss = false;
	boolean mIsFirstFrame = false;
	
	/**
	 * Set when onResume handles an NFinish notification; onPostResume then finishes the activity.
	 */
	boolean mPeerError = false;
	/**
	 * Remembers whether the user last chose AUDIO_PLAY, so onResume restarts audio only in that
	 * case after onPause paused it.
	 */
	boolean isplaymusic = false;
	
	static {
		// Loaded once when the class is initialised, before any native peer, stream or encoder
		// call can run.
		System.loadLibrary("P2PTunnelAPIs");
		System.loadLibrary("peersdk-jni");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: mHandler must exist before InitializeEvent, and mPreference must be
		// set before any event uses it. The ADPCM encoder started here is stopped only in
		// onDestroy on exit, or by Twoway_Stop.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		mApp = (RemoteDVRApplication) getApplication();
				
		// Starts a background thread, so mRegisterId may still be unset while the rest of onCreate
		// runs.
		RegisterGCM();
		InitialGLView();
		InitializeActionBar();
		
		InitializeAndHandleMessage(this);

		mPreference = mApp.getPreference();
		
		InitializeEvent();

		
		mAudioEncoder = new ADPCMAudioEncoder();
		mAudioEncoder.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if( mAudioRender != null && isplaymusic == true)
			mAudioRender.play();
		
		// Reads the launch intent on every resume. NId holds the DVR entry id, or -1 for a normal
		// start. NFinish, NPeerError, NSender and NType pick how a notification is handled.
		Intent intent = getIntent();
		int id = intent.getIntExtra("NId", -1);

		Log.i(TAG, "NId=" + id);
		
		// NFinish only ends the app when mHasNotification is set. doExit marks the application as
		// exiting, so onDestroy releases the native objects.
		if( intent.getBooleanExtra("NFinish", false) && mHasNotification ) {
			Log.w(TAG,"Finish application due to peer error!!!!!!!!!!!!" );
			
			mApp.doExit();
			mPeerError = true;
		}
		else if (id < 0) {
			
			// With no DVR id, the only notification case is a peer-error confirm; anything else is
			// a plain start.
			if( intent.getBooleanExtra("NPeerError", false) ) {
				
				onNotificationConfirm( intent, this );
			}
			else {
				Log.w(TAG, "Normal connect, has no notification");
			}
		} 
		else {
			
			// Clears the flag so onPostResume does not open the login page over the notification
			// target.
			SetGotoLoginPage(false);
			
			// A launch from the recents list replays the old intent, so it is skipped rather than
			// connecting or notifying again.
			boolean launchedFromHistory = (intent.getFlags()& Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) !=0;
			if (!launchedFromHistory) {
				String sender = intent.getStringExtra("NSender");
				// With no peer yet, the bundle is used for a full connect. NType is passed
				// through, so a live or playback request runs after the connect.
				if (mApp.getPeer() == null) {
					DoConnect(intent.getExtras(), intent.getIntExtra("NType", 0));
				}
				else if( sender != null && sender.length() > 0 )
					doNotification(intent);
				else {
					onNotificationConfirm( intent, this );
				}
				// Replaces the intent so that the next onResume reads NId as -1 and does not
				// handle this notification a second time.
				setIntent(new Intent()); // prevent enter twice
			}
		}
	}
	
	/**
	 * Runs after onResume has settled. It either finishes the activity after a peer-error exit or
	 * opens the login page if another screen set the application flag.
	 */
	@Override
	protected void onPostResume () {
		super.onPostResume();

		
		if( mPeerError ) {
			this.finish();
		}
		else if (GetGotoLoginPage()) {
			SetGotoLoginPage(false);
			mHandler.sendEmptyMessage(GOTO_LOGINPAGE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if( mAudioRender != null )
			mAudioRender.pause();
	}
	
	@Override
	public void onDestroy() {
		// Native objects and the encoder are torn down only when the application was marked
		// exiting, by the back key or by NFinish. resetExit clears the mark so the next launch
		// starts fresh.
		super.onDestroy();
		mApp = (RemoteDVRApplication) getApplication();
		if( mApp.isExit() ) {
			Message msg = Message.obtain();
			msg.what = Event.PEER_NATIVEOBJECT_RELEASE;
			mEvent.sendMessage(msg);
			
			mApp.resetExit();
			
			mAudioEncoder.stop();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super finishes the activity, and doExit marks the exit that onDestroy checks.
		super.onBackPressed();
		
		mApp.doExit();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any request code is accepted. A RESULT_OK intent from TabsActivity carries the chosen
		// DVR's connection extras, and type 0 means no live or playback follow-up.
		if (data != null && resultCode == Activity.RESULT_OK) {
			SetPreparing(true);
			DoConnect(data.getExtras(), 0);
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-inflating the layout drops the old views, so the GL panel and home button must be
		// looked up again. The panel and channel name are rebuilt through mHandler only when a
		// peer exists.
		setContentView(R.layout.main);

		InitialGLView();
		InitializeActionBar();
		
		if (mApp.getPeer() != null) {
			Log.i(TAG, "onConfigchg");
			
			mHandler.sendEmptyMessage(PANEL_INIT);
			mHandler.sendEmptyMessage(CHANNELNAME_SET);
		}
	}

	private void InitialGLView() {
		mGLView = (GLPanel) findViewById(R.id.glpanel);
	}
	

	/**
	 * Writes the connected device's channel count as a string, plus its version and uuid, into the
	 * DVR list row at the URI the application maps from id.
	 */
	private void updateDVRListIconAndVersionAndUuid( int id, int channel, String version, String uuid ) {
		ContentValues values = new ContentValues();
		values.put("channel", Integer.toString(channel));
		values.put("version", version);
		values.put("uuid", uuid);
		Uri uri = mApp.getURIById(id);
		getContentResolver().update(uri, values,null,null);
	}
	
	private void InitializeEvent() {
		mEvent = new Event( this ) {
			// Handles peer-side messages posted through mEvent. Results that touch the screen are
			// sent back through mContext's handler rather than changing views here.
			public void HandleMessage(Message msg) {
				switch (msg.what) {
				case PEER_CREATE_AND_CONNECT: {
					// The bundle needs _id, user, password, host and port. port and _id go through
					// Integer.parseInt, so a non-numeric value throws. uuid is always empty here.
					Bundle data = msg.getData();
					String _id = data.getString("_id");
					String user = data.getString("user");
					String password = data.getString("password");
					String host = data.getString("host");
					String port = data.getString("port");
					String uuid = "";

					Log.i("__Event__", "PEER_CREATE_AND_CONNECT=" + _id + ", " + user + "@" + host + ":" + port);

					// release the audio before resetting with a new peer object
					if( RemoteDVRActivity.this.mAudioRender != null ) {
						RemoteDVRActivity.this.mAudioRender.release();
					}
					
					// mPeer is Event's reference, set by setPeerObject in CreatePeer. When a
					// previous connection exists, all of its objects are disposed before a new
					// peer is created.
					if( mPeer != null ) {
						RemoteDVRActivity.this.mApp.disposeAll();
					}
					
					boolean connected = CreatePeer(host,Integer.parseInt(port), user,password, uuid, false);

					if (connected) {
						
						RemoteDVRActivity.this.mIsPushNotificationSupported	= RemoteDVRActivity.this.IsSupportPushNotification();
						RemoteDVRActivity.this.mIsPushNotificationRegistered = RemoteDVRActivity.this.IsPushNotificationRegistered()	;
						RemoteDVRActivity.this.mHasRelayPermission = mPeer.hasPermission(PeerPermission.Relay)	;
						
						Log.i( "__Event__", "connet ok ^_^, notify: supported="+Boolean.toString(RemoteDVRActivity.this.mIsPushNotificationSupported)+", registered="+Boolean.toString(RemoteDVRActivity.this.mIsPushNotificationRegistered)+", relay permission="+Boolean.toString(RemoteDVRActivity.this.mHasRelayPermission) );
						
						RemoteDVRActivity.this.mPreference.setHost(host);
						RemoteDVRActivity.this.mPreference.setPort(port);

						int id = Integer.parseInt( _id );
						// A negative _id skips the DVR list update.
						if( id >= 0 ) {
							updateDVRListIconAndVersionAndUuid( id, mPeer.getChannels().length, mPeer.getVersion(), mPeer.getDeviceUUID() );
						}
												
						// Creates and starts the stream and dispatcher first; only then is the GL
						// panel sized from the channel count and the fresh preference's divide and
						// video mask.
						PeerNativeObjectInitialize(true);
						RemoteDVRActivity.this.mGLView.initializeVisual(mPeer.getChannels().length,
										RemoteDVRActivity.this.mPreference.getDivide(),
										RemoteDVRActivity.this.mPreference.getVideoChbits());
						
						SetPreparing(false);

						// Kept on the peer because Twoway_Start reopens the two-way channel with
						// the same host, port, user and password.
						mPeer.save_peer_host = host;		//IP
						mPeer.save_peer_pass = password;	//Pass
						mPeer.save_peer_port = Integer.parseInt(port);	// Port
						mPeer.save_peer_user = user;	//User
						
					} 
					else {
						Log.i( "__Event__", "connect error -_-" );

						// On failure the progress bar is hidden before the connect-failed dialog
						// is shown, and no stream is created.
						mContext.getHandler().sendEmptyMessage(PROGRESS_DISMISS);
						Message m = Message.obtain();
						m.what = MESSAGE_DIALOG_SHOW;
						m.arg1 = R.string.connetFailed;
						mContext.getHandler().sendMessage(m);
					}
					
					// A playback or live request is forwarded only after a successful connect. It
					// carries the original data bundle to PlayActivity or to the live channel.
					if( (msg.arg1 == RemoteDVRActivity.NOTIFICATION_PLAY || msg.arg1 == RemoteDVRActivity.NOTIFICATION_LIVE) && connected ) {
						Message m = Message.obtain();
						m.what = msg.arg1;
						m.setData(data);
						mContext.getHandler().sendMessage(m);						
					}
				}
				break;
				
				case PEERSTREAM_SET_ACTIVE: {
					// arg1 is the stream index. mStreamActive is updated before
					// HANDLE_STREAM_SETACTIVE so the button toggle reads the new value.
					Log.i("__Event__", "PEERSTREAM_SET_ACTIVE="+msg.arg1);
					RemoteDVRActivity.this.mStream.setActive(msg.arg1);
					mStreamActive = msg.arg1;
					mContext.getHandler().sendEmptyMessage(RemoteDVRActivity.HANDLE_STREAM_SETACTIVE);
				}
				break;
				
				case PEERSTREAM_SET_CHANNELS_MASK: {
					// arg1 is the video channel mask and arg2 is the audio mask. The GL panel is
					// cleared even if there is no stream yet.
					Log.i("__Event__", "RemoteDVR, PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1 +", audioMask=" + msg.arg2);
					
					RemoteDVRActivity.this.mGLView.clean();
					if (RemoteDVRActivity.this.mStream == null) {
						Log.w("__Event__", "stream is NULL");
						break;
					}
					
					// In any multi-channel layout, stream 0 is made active before the new mask is
					// applied.
					if( RemoteDVRActivity.this.mPreference.getDivide() > 1 )
						RemoteDVRActivity.this.mStream.setActive(0);
					RemoteDVRActivity.this.mStream.setChannelMask(msg.arg1, msg.arg2);
				}
				break;
				
				case PEER_NATIVEOBJECT_RELEASE: {
					Log.i( "__Event__", "PEER_NATIVEOBJECT_RELEASE" );
					PeerNativeObjectRelease();
				}
				break;
				
				case PEER_NOTIFICATION_ENABLE:	{
					// msg.obj is the boxed Boolean that EnablePushNotification put there.
					Log.i( "__Event__", "NOTIFICATION_ENABLE="+Boolean.toString((Boolean)msg.obj) );
					EnableNotification((Boolean)msg.obj);
				}
				break;
				
				default:
					Log.i( "__Event__", "Unsupport Event="+msg.what );
					break;
				}
			}
		};
	}
	

	private void InitializeActionBar() {
		// The home button opens TabsActivity for a result. onActivityResult then reconnects with
		// the chosen DVR.
		ImageButton home = (ImageButton) findViewById(R.id.button_home);
		home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				gotoLoginPage();
			}
		});
	}

	private void InitializePanel() {
		// Popups are built before InitDivide because InitDivide calls mControlPopup.SetPTZEnable.
		InitializePopupExceptControl();
		InitializePopupControl(); // popup control is sequence for initialize

		InitDivide();

		// Only the listed channel counts change the 3x3 and 4x4 buttons; any other count leaves
		// them as the layout set them. For example, 4 channels disables both, while 8 or 9 enables
		// only 3x3.
		switch (mApp.getPeer().getChannels().length) {
		case 4:
			Init4Channels();
			break;
		case 8:
		case 9:
			Init8Channels();
			break;
		case 10:
			Init10Channels();
			break;
		case 16:
			Init16Channels();
			break;
		case 20:
			Init20Channels();
			break;
		case 32:
			Init32Channels();
			break;
		}
		

		TextView search = (TextView) findViewById(R.id.button_search);
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mSearchPopup.show(v);
			}
		});
		
		TextView control = (TextView) findViewById(R.id.button_control);
		control.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mControlPopup.show(v);
			}
		});				
		TextView mainStream = (TextView) findViewById(R.id.button_mainStream);
		TextView subStream = (TextView) findViewById(R.id.button_subStream);
		
		subStream.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mStreamPopup.show(v);
			}
		});
		
		mainStream.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mStreamPopup.show(v);
			}
		});
		
		// Only the button for the active stream is shown, and both open the same stream popup.
		mainStream.setVisibility(mStreamActive==1 ? View.VISIBLE :View.INVISIBLE);
		subStream.setVisibility(mStreamActive==0 ? View.VISIBLE :View.INVISIBLE);
		
		TextView status = (TextView) findViewById(R.id.button_status);
		status.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An orientation other than portrait or landscape shows no status popup.
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_PORTRAIT)
					mStatusPopupPort.show(v);
				else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					mStatusPopupLand.show(v);
			}
		});
	}
	private void Init4Channels() {
		findViewById(R.id.button_3x3).setEnabled(false);
		findViewById(R.id.button_4x4).setEnabled(false);
	}

	private void Init8Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(false);
	}

	private void Init10Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(true);
	}

	private void Init16Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(true);
	}

	private void Init20Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(true);
	}

	private void Init32Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(true);
	}

	private void InitDivide() {
		// The plain 1x1 button and the PTZ 1x1 button swap visibility depending on whether the
		// current channel has PTZ. A click switches the GL layout to 1, 4, 9 or 16 views, and a
		// long click opens the matching chooser popup.
		TextView _1x1 = (TextView) findViewById(R.id.button_1x1);
		TextView _1x1ptz = (TextView) findViewById(R.id.button_1x1_ptz);
		TextView _2x2 = (TextView) findViewById(R.id.button_2x2);
		TextView _3x3 = (TextView) findViewById(R.id.button_3x3);
		TextView _4x4 = (TextView) findViewById(R.id.button_4x4);

		_1x1.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				m1x1PopupPort.show(v);
				return true;
			}
		});
		_1x1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoNextVisual(1);
			}
		});
		_1x1ptz.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				m1x1PopupPort.show(v);
				return true;
			}
		});
		_1x1ptz.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoNextVisual(1);
			}
		});

		// The preference's visual id is used directly as a channel index, so it must be below the
		// channel count.
		PeerPTZ ptz = mApp.getPeer().getChannels()[mPreference.getVisualID()].getVideo().getPTZ();
		_1x1.setVisibility(ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
		_1x1ptz.setVisibility(!ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
		mControlPopup.SetPTZEnable(ptz.getEnabled());
		_2x2.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				m2x2PopupPort.show(v);
				return true;
			}
		});
		_2x2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoNextVisual(4);
			}
		});
		_3x3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoNextVisual(9);
			}
		});
		_3x3.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				m3x3Popup.show(v);
				return true;
			}
		});
		_4x4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoNextVisual(16);
			}
		});
		_4x4.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				m4x4Popup.show(v);
				return true;
			}
		});

	}
		
	private void ReInitializePopupRelatedDVR() {
		// Drops every popup whose content depends on the channel count or on peer capabilities, so
		// the next InitializePanel rebuilds them for the new DVR. The search and stream popups are
		// kept.
		mStatusPopupPort = null;
		mStatusPopupLand = null;
		m1x1PopupPort = null;
		m1x1PopupLand = null;
		m2x2PopupPort = null;
		m2x2PopupLand = null;
		m3x3Popup = null;
		m4x4Popup = null;
		mControlPopup = null;
		mIsPushNotificationRegistered	= false;
		mIsPushNotificationSupported	= false;
	}

	private void InitializePopupControl() {
		
		// Created once per connection. The notification and relay buttons are set up at creation,
		// and later notification changes arrive through NOTIFICATION_VIEW_UPDATE.
		if (mControlPopup == null) {
			
			mControlPopup = new PopupWindowControl(this, R.layout.popup_control);
			mControlPopup.InitializeNotificationButton( mIsPushNotificationSupported, mIsPushNotificationRegistered );
			mControlPopup.InitializeRelay( mHasRelayPermission );
		}
		
		if (mControlPopup.isShowing())
			mControlPopup.dismiss();		
	}

	private void InitializePopupExceptControl() {
		// Locked on the activity because the vloss and motion cases can call this besides
		// PANEL_INIT. Without a peer it does nothing, and the popups stay null.
		synchronized (this) {
			Peer peer = mApp.getPeer();
			if (peer != null) {
				int ch = peer.getChannels().length;

				if (mSearchPopup == null) {
					mSearchPopup = new PopupWindowSearch(this,R.layout.popup_search);
				}
				if (mStreamPopup == null) {
					mStreamPopup = new PopupWindowStream(this,R.layout.popup_stream);
				}
				if (mStatusPopupPort == null) {
					mStatusPopupPort = new PopupWindowStatus(this, R.layout.popup_status, ch);
				}
				if (mStatusPopupLand == null) {
					mStatusPopupLand	= new PopupWindowStatus(this, R.layout.popup_status, ch);
				}
				if (m1x1PopupPort == null) {
					m1x1PopupPort = new PopupWindow1x1Channel(this, R.layout.popup_1x1, ch);
				}
				if (m1x1PopupLand == null) {
					m1x1PopupLand = new PopupWindow1x1Channel(this, R.layout.popup_1x1, ch);
				}
				if (m2x2PopupPort == null) {
					// Page counts round up by group size. For example, 10 channels gives
					// ceil(10/4)=3 pages for 2x2, ceil(10/8)=2 for the 8-channel popup and
					// ceil(10/16)=1 for 4x4.
					m2x2PopupPort = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int) Math.ceil(ch / 4.0));
				}
				if (m2x2PopupLand == null) {
					m2x2PopupLand = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int) Math.ceil(ch / 4.0));
				}
				if (m3x3Popup == null) {
					m3x3Popup = new PopupWindow3x3Channels(this, R.layout.popup_8ch, (int) Math.ceil(ch / 8.0));
				}
				if (m4x4Popup == null) {
					m4x4Popup = new PopupWindow4x4Channels(this, R.layout.popup_4x4, (int) Math.ceil(ch / 16.0));
				}

				// Any popup still showing from before the rebuild is closed, so no stale window
				// stays over the new layout.
				if (mSearchPopup.isShowing())
					mSearchPopup.dismiss();
				if (mStreamPopup.isShowing())
					mStreamPopup.dismiss();			
				if (mStatusPopupPort.isShowing())
					mStatusPopupPort.dismiss();

				if (mStatusPopupLand.isShowing())
					mStatusPopupLand.dismiss();

				if (m1x1PopupPort.isShowing())
					m1x1PopupPort.dismiss();

				if (m1x1PopupLand.isShowing())
					m1x1PopupLand.dismiss();

				if (m2x2PopupPort.isShowing())
					m2x2PopupPort.dismiss();

				if (m2x2PopupLand.isShowing())
					m2x2PopupLand.dismiss();

				if (m3x3Popup.isShowing())
					m3x3Popup.dismiss();

				if (m4x4Popup.isShowing())
					m4x4Popup.dismiss();
			}
		}

	}
	
	private void gotoLoginPage() {
		Intent intent = new Intent(this, TabsActivity.class);
		// Request code 1. The result is handled in onActivityResult, which does not check the
		// code.
		startActivityForResult(intent, 1);
	}

	private void SetGotoLoginPage(boolean value) {
		// The flag is kept on the application object and read back in onPostResume.
		mApp.setGotoLoginPage(value);
	}
	private boolean GetGotoLoginPage() {
		return mApp.getGotoLoginPage();
	}	
	
	private void InitializeAndHandleMessage(Context context) {
		// The context is captured for the NOTIFICATION_PLAY_CONFIRM case.
		final Context c = context;
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CHANNELNAME_SET: {
					Log.i(TAG,"CHANNELNAME_SET");
					TextView channelName = (TextView) findViewById(R.id.text_channelName);
					// The name reflects the current divide and visual id, so this is posted after
					// any layout change.
					channelName.setText(getChannelName(mPreference.getDivide(),mPreference.getVisualID()));
					break;
				}
				case PANEL_INIT: {
					Log.i(TAG,"PANEL_INIT");
					InitializePanel();
					break;
				}
				case AUDIO_PAUSE: {
					Log.i(TAG,"AUDIO_PAUSE");
					isplaymusic = false;
					// Both audio cases dereference mAudioRender, which exists only after
					// PeerNativeObjectInitialize(true).
					mAudioRender.pause();
					break;
				}
				case AUDIO_PLAY: {
					Log.i(TAG,"AUDIO_PLAY");
					isplaymusic = true;
					mAudioRender.play();
					break;
				}	
				case TWOWAY_START: {
					Log.i(TAG,"TWOWAY_START");
					// Start must open the peer's two-way channel before Send begins the recording
					// thread that writes to it.
					Twoway_Start();
					Twoway_Send();
					break;
				}
				case TWOWAY_STOP: {
					Log.i(TAG,"TWOWAY_STOP");
					try {
						Twoway_Stop();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}				

				case MESSAGE_DIALOG_SHOW: {
					Log.i(TAG, "MESSAGE_DIALOG_SHOW");
					ShowDialog(msg.arg1);
					break;
				}
				case MESSAGE_DIALOG_DISMISS: {
					Log.i(TAG, "MESSAGE_DIALOG_DISMISS");
					DismissDialog();
					break;
				}
				case MESSAGE_DIALOG_SET_MESSAGE: {
					Log.i(TAG, "MESSAGE_DIALOG_SET_MESSAGE");
					SetDialogMessage(msg.arg1);
					break;
				}
				case PROGRESS_SHOW:
					Log.i(TAG, "PROGRESS_SHOW");
			        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			        break;
				case PROGRESS_DISMISS:
					Log.i(TAG, "PROGRESS_DISMISS");
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			        break;
				case HANDLE_EVENT_VLOSS:
					Log.i(TAG, "HANDLE_EVENT_VLOSS");
					// Status events can arrive before PANEL_INIT or after ReInitialize cleared the
					// popups, so they are created on demand. If there is no peer they stay null.
					if( mStatusPopupPort == null || mStatusPopupLand == null )
						InitializePopupExceptControl(); 
					VideoLossChangedEventArgs vl = (VideoLossChangedEventArgs) msg.obj;
					mStatusPopupPort.updateChannelVideoLossStatus( vl.getActive(), vl.getDeactive() );
					mStatusPopupLand.updateChannelVideoLossStatus( vl.getActive(), vl.getDeactive() );
					break;
				case HANDLE_EVENT_MOTION:
					Log.i(TAG, "HANDLE_EVENT_MOTION");
					if( mStatusPopupPort == null || mStatusPopupLand == null )
						InitializePopupExceptControl(); 
					VideoMotionChangedEventArgs vm = (VideoMotionChangedEventArgs) msg.obj;
					mStatusPopupPort.updateChannelMotionStatus(vm.getActive(), vm.getDeactive());
					mStatusPopupLand.updateChannelMotionStatus(vm.getActive(), vm.getDeactive());
					break;
				case HANDLE_STREAM_SETACTIVE:
					Log.i(TAG, "HANDLE_STREAM_SETACTIVE");
					findViewById(R.id.button_mainStream).setVisibility(mStreamActive == 1 ? View.VISIBLE : View.INVISIBLE);
					findViewById(R.id.button_subStream).setVisibility(mStreamActive == 0 ? View.VISIBLE : View.INVISIBLE);
					break;
				case NOTIFICATION_PLAY: {
					Log.i(TAG, "NOTIFICATION_PLAY");
					Bundle data = msg.getData();					
					DoNotificationPlay(data);
				
				}
				break;
				case NOTIFICATION_LIVE:
					Log.i(TAG, "NOTIFICATION_LIVE");
					DoNotificationLive(msg.getData()); 
				break;
				// msg.obj must be the Intent to confirm.
				case NOTIFICATION_PLAY_CONFIRM:
					Log.i(TAG, "NOTIFICATION_PLAY_CONFIRM");
					onNotificationConfirm( (Intent) msg.obj, c );				
					break;			     
				case NOTIFICATION_VIEW_UPDATE:
					Log.i(TAG, "NOTIFICATION_VIEW_UPDATE");
					if( mControlPopup != null ) 
						mControlPopup.InitializeNotificationButton( mIsPushNotificationSupported, mIsPushNotificationRegistered )	;		
					break;
				case GOTO_LOGINPAGE:
	        		Log.i(TAG, "GOTO_LOGINPAGE");
	        		gotoLoginPage();        		
	        		break;				
				}
			}
		};
	}
	
	protected void RegisterGCM() {
		
		final RemoteDVRActivity activity = this;
		new Thread() {
	        public void run() {
				GCMRegistrar.checkDevice(activity);
				mRegisterId = GCMRegistrar.getRegistrationId(activity);
				// An empty id means the device is not yet registered, so it registers and then
				// reads the id again.
				if (mRegisterId.length() == 0) {
					GCMRegistrar.register(activity, "YOUR_GCM_SENDER_ID");
					mRegisterId = GCMRegistrar.getRegistrationId(activity);
					Log.i(TAG, "register device to GCM="+mRegisterId);
				}	       
	        }
		}.start();
	}	

	/**
	 * Created and started in onCreate. Its mThread, mRecorder, mBuffer and mRun are driven by
	 * Twoway_Send and Twoway_Stop.
	 */
	ADPCMAudioEncoder mAudioEncoder;
	
	
	protected void Twoway_Start() {
		
		
		// Relies on the credentials saved on the peer after a successful connect.
		Peer mypeer = mApp.getPeer();
		
		mypeer.twowayInit(mypeer.save_peer_host, mypeer.save_peer_port, mypeer.save_peer_user, mypeer.save_peer_pass);
		mypeer.twowayBegin();
	}

	protected void Twoway_Send() {
		
		Log.i(TAG, "Twoway_Send()");
		
		mAudioEncoder.mThread = new Thread() {			
	        public void run() {
	        	Log.i(TAG, "Twoway_Send() - Thread");		        	
	        	        	
	        	Peer mypeer = mApp.getPeer();
	    		
	    		// Prepares the peer's encoder inside the send thread, before recording starts.
	    		mypeer.ADPCMEncoderInit(1, 16, 8000);
	    		
		        mAudioEncoder.mRecorder.startRecording();
		        mAudioEncoder.mRun = true;		        	
	    			// The loop runs until mRun is cleared. Twoway_Stop relies on mAudioEncoder.stop()
	    			// ending it, because it joins this thread next.
	    			while(mAudioEncoder.mRun==true) { 
	    				// Each pass needs mAudioEncoder.mBuffer to hold between 640 and 1280 bytes. It
	    				// is cut into two 640-byte halves, and each half is encoded into a 164-byte
	    				// packet and sent. A buffer shorter than 640 bytes, or longer than 1280,
	    				// makes System.arraycopy throw and ends the thread.
	    				byte[] _buffer = new byte[164];
	    				byte[] _buffer2 = new byte[164];

	    				int readSize = mAudioEncoder.mRecorder.read(mAudioEncoder.mBuffer,0, mAudioEncoder.mBuffer.length);   				
	    				// Once the read returns any positive count, the whole buffer is encoded,
	    				// not just readSize bytes.
	    				if( readSize > 0 )		    				
		    			{		    				
		    				// A snapshot of the buffer is taken, so both halves come from the same
		    				// read.
		    				byte[] tmpBuffer = mAudioEncoder.mBuffer.clone();
		    				byte[] temp1 = new byte[640];
		    				byte[] temp2 = new byte[640];
		    				System.arraycopy(tmpBuffer,0,temp1,0,temp1.length);

		    				mypeer.ADPCMEncoderProcess(temp1, temp1.length, _buffer,_buffer.length);
		    				mypeer.twowaySendbuffer(_buffer, _buffer.length);	    				
		    				
		    				System.arraycopy(tmpBuffer,temp1.length,temp2,0,tmpBuffer.length-temp1.length);
		    				mypeer.ADPCMEncoderProcess(temp2, temp2.length, _buffer2,_buffer2.length);
		    				mypeer.twowaySendbuffer(_buffer2, _buffer2.length);
		    			}
	    			}	   
	    			// Recording stops only after the loop has ended.
	    			mAudioEncoder.mRecorder.stop();
	        }
		};
		
		mAudioEncoder.mThread.start();
		
	}




	protected void Twoway_Stop() throws InterruptedException {
		Log.i(TAG, "Twoway_Stop()");
		// Clearing the run flag and joining the thread before twowayEnd means no packet is sent
		// after the channel is closed. If join is interrupted, the exception reaches the
		// TWOWAY_STOP case and twowayEnd is skipped.
		mAudioEncoder.stop();
		mAudioEncoder.mThread.join();
		
		Peer mypeer = mApp.getPeer();				
		mypeer.twowayEnd();
	}	
	
	
	protected void DoNotificationPlay( Bundle data ) {
		// All notification extras are passed to PlayActivity.
		Intent intent = new Intent(this, PlayActivity.class);
		intent.putExtras(data);
		startActivity(intent);

	}
	
	protected void DoNotificationLive( Bundle data ) {
		// Bundle.getInt returns 0 when NChannel is missing, so a missing key shows channel 0 in
		// single view.
		int channel = data.getInt("NChannel");
		if ( channel >= 0 ) {
			gotoNextVisual(1, channel);
		}
		else {
			// A negative channel shows every channel, capped at 16 views. For example, 32 channels
			// gives 16 and 8 channels gives 8.
			int divide = mApp.getPeer().getChannels().length;
			if( divide > 16 ) divide = 16;
			gotoNextVisual(divide);
		}	
	}	

	public boolean IsSupportPushNotification() {
		// This and IsPushNotificationRegistered need a connected peer on the application.
		return this.mApp.getPeer().isSupportedPushNotification();

	}
	
	public boolean IsPushNotificationRegistered() {
		return this.mApp.getPeer().isPushNotificationRegistered(this.mRegisterId);
	}	
	
	public void EnablePushNotification( boolean value ) {
		// Posted to mEvent, so the peer register or unregister call runs in the Event handler's
		// HandleMessage.
		Message msg = Message.obtain();
		msg.what = Event.PEER_NOTIFICATION_ENABLE;
		msg.obj = value;
		this.mEvent.getHandler().sendMessage( msg );
	}
	protected void EnableNotification( boolean value ) {
		
		// The XOR acts only when the requested state differs from the current one. A successful
		// register sets the flag true, and a successful unregister sets it false.
		if ( mIsPushNotificationRegistered ^ value ) {
			if ( value ) {
				mIsPushNotificationRegistered = this.mApp.getPeer().registerPushNotification( this.mRegisterId );
			}
			else {
				mIsPushNotificationRegistered = !this.mApp.getPeer().unregisterPushNotification( this.mRegisterId );
			}			
			mHandler.sendEmptyMessage(NOTIFICATION_VIEW_UPDATE);
		}
	}
	
	protected void ReInitialize() {
		// Resets per-DVR state before a new connect: a fresh preference, a blank GL panel and the
		// rebuilt popups.
		mPreference = mApp.createPreference();

		mGLView.reset();
		
		ReInitializePopupRelatedDVR();
	}
	
	protected void DoConnect(Bundle data, int notificationWatchType) {
		
		ReInitialize();
		// The progress bar is queued before the connect message. PROGRESS_DISMISS comes later, on
		// the first video frame or on connect failure.
		Message msg = Message.obtain();
		msg.what = PROGRESS_SHOW;
		mHandler.sendMessage(msg);		
	
		Message m = Message.obtain();
		m.what = Event.PEER_CREATE_AND_CONNECT;
		m.setData(data);
		// Type 2 asks for live and type 3 for playback. Any other type leaves arg1 at 0, so no
		// follow-up runs.
		switch (notificationWatchType) {
		case 2: // live
			m.arg1 = NOTIFICATION_LIVE;
			break;
		case 3: // playback
			m.arg1 = NOTIFICATION_PLAY;
			break;
		}	
		mEvent.sendMessage(m);
		
	}

	protected boolean CreatePeer(String host, int port, String user, String password, String uuid, boolean tryOthers) {
		// Each new peer gets listeners that forward video-loss and motion events to mHandler as
		// status updates; errors go to DoErrorOccurred.
		mApp.createPeer();
		mApp.getPeer().setVideoLossChangedListener(new NativeBaseObject.VideoLossChangedListener(){
			public void onVideoLossChanged(NativeBaseObject obj,VideoLossChangedEventArgs args) {
				Message msg = Message.obtain();
				msg.what = HANDLE_EVENT_VLOSS;
				msg.obj = args;
				mHandler.sendMessage(msg);
			}});	
		mApp.getPeer().setVideoMotionChangedListener(new NativeBaseObject.VideoMotionChangedListener() {
			public void onVideoMotionChanged(NativeBaseObject obj, VideoMotionChangedEventArgs args) {
				Message msg = Message.obtain();
				msg.what = HANDLE_EVENT_MOTION;
				msg.obj = args;
				mHandler.sendMessage(msg);
			}});
		mApp.getPeer().setErrorOccurredListener(new NativeBaseObject.ErrorOccurredListener() {
			public void onErrorOccurred(NativeBaseObject obj, ErrorOccurredEventArgs args) {
				DoErrorOccurred();
			}});	
		
		boolean connect = mApp.getPeer().connect(host, port, user, password, uuid, true);
		if (connect) {
			// Only a connected peer is handed to mEvent. That reference is what the next
			// PEER_CREATE_AND_CONNECT disposes.
			mEvent.setPeerObject();
		}
		
		return connect;
	}

	
	protected String getChannelName(int divide, int visualID) {
		// Multi-view names come from consecutive string ids. For example, divide 4 with visualID 2
		// gives the string at _2x2_ch0 + 2. A 9-channel device in 3x3 always uses one fixed name,
		// and any other divide returns an empty string.
		String channelName = new String();

		if (divide == 1) // 1x1
			channelName = mApp.getPeer().getChannels()[visualID].getName();
		else if (divide == 4) // 2x2(4CH)
			channelName = getResources().getString((R.string._2x2_ch0 + visualID));
		else if (divide == 9) { // 3x3(9CH)
			channelName = mApp.getPeer().getChannels().length == 9 ? getResources().getString(R.string._3x3_9ch_ch0) : getResources().getString((R.string._3x3_ch0 + visualID));
		} else if (divide == 16) { // 4x4(16CH)
			channelName = getResources().getString((R.string._4x4_ch0 + visualID));
		} else
			Log.i(TAG, "unsupport multiple name divde=" + divide);

		return channelName;
	}

	public void gotoNextVisual(int divide, int visualID) {
		PeerChannel[] chs = mApp.getPeer().getChannels();
		
		// The panel gets the unwrapped visualID. CHANNELNAME_SET is posted, so the name is set
		// after this method returns.
		mGLView.nextVisual(divide,visualID);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		
		if( divide == 1 ) {
			
			// wrap the index into the range of real channels
			if( visualID >= chs.length ) {
				// For example, with 16 channels, 16 wraps to 0 and -1 wraps to 15. The wrapped
				// value is used only for the PTZ lookup.
				visualID = 0;
			}
			else if( visualID < 0 ) {
				visualID = chs.length -1;
			}
			
			PeerPTZ ptz = chs[visualID]	.getVideo().getPTZ();
			findViewById(R.id.button_1x1).setVisibility(ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.button_1x1_ptz).setVisibility(!ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
			mControlPopup.SetPTZEnable(ptz.getEnabled());
		} else
			mControlPopup.SetPTZEnable(false);
	}

	public void gotoNextVisual(int divide) {
		mGLView.nextVisual(divide);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		
		if (divide == 1) {
			// Reads the channel from the preference's visual id rather than from an argument.
			PeerPTZ ptz = mApp.getPeer().getChannels()[mPreference.getVisualID()].getVideo().getPTZ();
			mControlPopup.SetPTZEnable(ptz.getEnabled());
			findViewById(R.id.button_1x1).setVisibility(ptz.getEnabled() ? View.INVISIBLE: View.VISIBLE);
			findViewById(R.id.button_1x1_ptz).setVisibility( !ptz.getEnabled() ? View.INVISIBLE: View.VISIBLE);
		} else
			mControlPopup.SetPTZEnable(false);
	}

	public int getOnTouchChannel(int x, int y) {
		// Returns -1 in single view; otherwise the GL panel maps the touch point to a channel
		// within the current group.
		return (mPreference.getDivide() == 1) ? -1 : mGLView.getTouchChannel(mPreference.getDivide(), mPreference.getVisualID(), x, y);
	}

	/**
	 * Steps 1 to 4 and 4 to 9. Any other divide, such as 9 or 16, gives -1.
	 */
	public int getNextDivide() {
		int divide = -1;
		switch (mPreference.getDivide()) {
			case 1:
				divide = 4;
				break;
			case 4:
				divide = 9;
				break;
		}
		return divide;
	}

	public Preference getPreference() {
		return mPreference;
	}
		
	public void doNotification( Intent intent ) {
		
		boolean reconnect = false;
		String host = intent.getStringExtra("host");
		String port = intent.getStringExtra("port");
		// Compares the notification's host and port with the current preference. Any difference,
		// or no preference, causes a full reconnect that carries the watch type. Otherwise the
		// live or playback action runs on the existing connection.
		int type = intent.getIntExtra("NType", 0);
		
		// if network change, must re-connect
		if ( mPreference == null || host.compareTo(mPreference.getHost()) !=0 || port.compareTo(mPreference.getPort()) != 0 ) {
			reconnect = true;
		}
		
		if( reconnect ) {
			DoConnect(intent.getExtras(), type);
		}
		else {
			
			switch (type) {
			case 2: // live
				DoNotificationLive(intent.getExtras());
				break;
			case 3: // playback
				DoNotificationPlay(intent.getExtras());
				break;
			default:
				Log.w(TAG, "Unsupport PushNotificationWatchType="+type);
				break;
			}
			
		}
	}
	

	protected void DoErrorOccurred() {
		// Both peer and stream errors end here and are handled by the application.
		mApp.OnErrorOccurred();
	}
	

	
	
	public boolean PeerNativeObjectInitialize( boolean streamNeedCreate ) {
		RemoteDVRApplication app = ((RemoteDVRApplication) getApplication());		

		int cpus = app.getAvailableProcessorNumber();
		Log.i(TAG, "__available cpu=" + cpus);
		
		int videoBits;
		int audioBits;
		// With true, an audio renderer, live stream and dispatcher are created for the current
		// channel count and CPU count, and the preferred masks are used. With false, the existing
		// stream is reused with the last-active masks and is not restarted.
		if( streamNeedCreate ) {
			mAudioRender = new AudioRender();

			app.createLiveStream();
			Log.i(TAG, "DEBUG_createLiveStream");
			app.createMediaDispatcher(app.getPeer().getChannels().length, cpus, mGLView, mAudioRender);
			Log.i(TAG, "DEBUG_createMediaDispatcher");
			
			videoBits = mPreference.getVideoChbits();
			Log.i(TAG, "DEBUG_getVideoChbits");
			audioBits = mPreference.getAudioChBits();
		}
		else {
			videoBits = mPreference.getLastActiveVideoChbits();
			audioBits = mPreference.getLastActiveAudioChbits();
		}

		mStream = app.getStream();
		mDispatcher = app.getDispatcher();
		
		mStream.setDispatcher(mDispatcher);

		final RemoteDVRActivity activity = this;

		mStream.setVideoArrivedEventListener(new NativeBaseObject.VideoArrivedEventListener() {
			public void onVideoArrived(NativeBaseObject obj) {
				
				PeerStream s = (PeerStream)obj;
		
				// The flag lives on the stream object, so the progress bar is dismissed once per
				// stream, on its first video frame.
				if (s.firstFrameGot == false) {
					
					s.firstFrameGot = true;
										
					activity.sendUIMessage(PROGRESS_DISMISS);
				}	

			}
		});

		mStream.setAudioArrivedEventListener(new NativeBaseObject.AudioArrivedEventListener() {
			public void onAudioArrived(NativeBaseObject obj) {
			}
		});
		
		mStream.setErrorOccurredListener(new NativeBaseObject.ErrorOccurredListener() {
			public void onErrorOccurred(NativeBaseObject obj, ErrorOccurredEventArgs args) {
				DoErrorOccurred();
			}});
		
		mStream.setChannelMask( videoBits, audioBits );
		if( streamNeedCreate ) {
			mStream.start();
		}
		
		// Posted last, so the channel name and panel are built after the stream and dispatcher are
		// set up. It always returns true.
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		mHandler.sendEmptyMessage(PANEL_INIT);
		
		return true;
	}

	
	public void PeerNativeObjectRelease() {
		// Disposes the event object with its peer, then cleans up the native peer layer. It drops
		// the stream and dispatcher references and releases the audio renderer if one exists.
		mEvent.DisposePeerAndSelf();
		Peer.cleanup();
		
		mStream = null;
		mDispatcher = null;

		if( mAudioRender != null )
			mAudioRender.release();
	}
}
