/*
 * Plays back recorded video from a remote DVR from a chosen date, time and channel, or from the
 * moment in a notification. onCreate reads the start time and channel into a playback Preference
 * and builds the views. It then posts messages to an Event that pause the live stream and create
 * the recorded stream, media dispatcher and audio renderer. mEvent runs the stream and peer
 * commands, while mHandler updates the UI: progress bar, channel label, audio and the no-data
 * dialog. Panel buttons change mPlaySpeed and the visibility flags and post stream commands.
 * onDestroy restores the live stream mask and releases the native objects.
 */
package remote.iWatchDVR;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;
import remote.iWatchDVR.Native.PeerSDK.Type.TimeSpan;

public class PlayActivity extends DisplayActivity
{
	public static final String TAG ="__PlayActivity__";
	
	/**
	 * Each popup is created once and kept across configuration changes; InitializePopup only
	 * dismisses it and rebinds its button.
	 */
	PopupWindowDivision mDivisionPopup;
	PopupWindowBackup   mBackupPopup;

	// play date time
	public static final String PLAY_DATETIME_SECOND = "S";

	public static final String PLAY_DATETIME_MINUTE = "m";

	public static final String PLAY_DATETIME_HOUR = "H";

	public static final String PLAY_DATETIME_DAY = "D";

	public static final String PLAY_DATETIME_MONTH = "M";

	public static final String PLAY_DATETIME_YEAR = "Y";
	/**
	 * Channel extra: zero or more selects one channel, a negative value selects all channels (see
	 * SetChannel).
	 */
	public static final String PLAY_CHANNEL = "channel";

	/**
	 * True while the play button is shown and pause is hidden, that is after pause, rewind or fast
	 * forward; onConfigurationChanged uses it to restore both buttons.
	 */
	Boolean mPlayShow = false;

	AudioRender mAudioRender = null;

	GLPanel mGLView = null;

	Peer mPeer;

	/**
	 * Signed playback rate: positive is forward and negative is backward, with magnitudes doubling
	 * from 2 to 32; 1 is normal play. The stream receives it truncated to int.
	 */
	double mPlaySpeed = 1;
	
	GridView mGrid;
	
	DateTime mPlayTime;
	
	/**
	 * True when sound is on; only the mute buttons set it, and onResume and onConfigurationChanged
	 * read it.
	 */
	boolean  isplaymusic = false;

	int mStreamActive = 0;

	/**
	 * True when the start came from a notification (an NId extra of zero or more). The start time
	 * is then snapped to a recorded minute before streaming.
	 */
	boolean mIsNotifyPlay = false;

	boolean mIsFirstFrame = false;

	/**
	 * UI message code handled by mHandler when the requested day has no recorded minutes.
	 */
	protected static final int MESSAGE_NO_RECORDED_DATA = 209;
	
	/**
	 * Codes handled by mEvent that silence and then restore the application-wide live stream
	 * around this playback.
	 */
	public static final int LIVE_PEERSTREAM_PAUSE = 224;
	public static final int LIVE_PEERSTREAM_START = 225;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		RemoteDVRApplication remote = (RemoteDVRApplication)getApplication();
		// mPeer must be set before InitializePlay, because the DateTime built there takes the
		// peer.
		mPeer = remote.getPeer();

		InitializePlay();

		setContentView(R.layout.page_play);

		InitializeGLView();

		mEvent = new Event(this, true) {
			public void HandleMessage(Message msg) {
				switch (msg.what) {
				case PEER_NATIVEOBJECT_RELEASE:
					Log.i("__Event__", "PEER_NATIVEOBJECT_RELEASE");
					PeerNativeObjectRelease();
					break;

				case PEERSTREAM_SET_CHANNELS_MASK:
					Log.i("__Event__", "Play_PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1 + ", audioMask=" + msg.arg2);
					// arg1 carries the video channel bits and arg2 the audio channel bits.
					mStream.setChannelMask(msg.arg1, msg.arg2);
					break;

				case PEER_INIT_AND_CONNECT:
					Log.i("__Event__", "PEER_INIT_AND_CONNECT");
					PeerNativeObjectInitialize(true);
					// The GL panel is set up for every channel of the peer, using the divide and
					// visual ID chosen by SetChannel.
					mGLView.initializeVisual(mPeer.getChannels().length, mPreference.getDivide(), mPreference.getVisualID());
					break;
				case PEERSTREAM_PLAY:
					Log.i("__Event__", "PEERSTREAM_PLAY");
					mStream.play();
					break;
				case PEERSTREAM_PAUSE:
					Log.i("__Event__", "PEERSTREAM_PAUSE");
					mStream.pause();
					break;
				case PEERSTREAM_STEP:
					Log.i("__Event__", "PEERSTREAM_STEP");
					mStream.step();
					break;
				case PEERSTREAM_SET_SPEED:
					Log.i("__Event__", "PEERSTREAM_SET_SPEED="+Integer.toString(msg.arg1));
					// arg1 is the speed already truncated to int, for example -4 for 4x rewind.
					mStream.setSpeed(msg.arg1);
					break;
				case PlayActivity.LIVE_PEERSTREAM_PAUSE:
					Log.i("__Event__", "play, LIVE_PEERSTREAM_PAUSE");
					PauseLiveStream();
					break;
				case PlayActivity.LIVE_PEERSTREAM_START:
					Log.i("__Event__", "play, LIVE_PEERSTREAM_START");
					StartLiveStream();
					break;	
				}

			}
		};
		// Posted before the connect message, so the shared live stream's masks are cleared to 0,0
		// before the recorded stream is built.
		mEvent.sendEmptyMessage(PlayActivity.LIVE_PEERSTREAM_PAUSE);
		// mHandler is assigned here, before the connect message is posted, since
		// PeerNativeObjectInitialize and StreamStart send to it.
		InitializeAndHandleMessage();
		InitializePanel();

		Message msg = Message.obtain();
		msg.what = Event.PEER_INIT_AND_CONNECT;
		mEvent.sendMessage(msg);
	}
	
	protected void PauseLiveStream() {
		RemoteDVRApplication remote = (RemoteDVRApplication)getApplication();
		// Zero masks for both video and audio stop every live channel without releasing the
		// stream.
		remote.getStream().setChannelMask(0, 0);
	}
	
	protected void StartLiveStream() {
		RemoteDVRApplication remote = (RemoteDVRApplication)getApplication();
		Preference p = remote.getPreference();
		// Restores the masks kept in the application Preference, not the playback Preference of
		// this activity.
		remote.getStream().setChannelMask(p.getVideoChbits(), p.getAudioChBits());
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Audio resumes only if the user had turned sound on; onPause always pauses it.
		if (mAudioRender != null && isplaymusic) {
			mAudioRender.play();
		}
		
		String sender = getIntent().getStringExtra("NSender");
		
		// A pending notification is confirmed only when this intent was not produced by
		// doNotification, which tags its intents with NSender.
		if (sender == null && mHasNotification) {
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAudioRender != null) {
			mAudioRender.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The live stream is restored before the native objects are released; both run through
		// mEvent in the order posted.
		mEvent.sendEmptyMessage(PlayActivity.LIVE_PEERSTREAM_START);
		
		Message msg = Message.obtain();
		msg.what = Event.PEER_NATIVEOBJECT_RELEASE;
		mEvent.sendMessage(msg);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The layout is inflated again, so views and listeners are rebound and the button states
		// are rebuilt from mPlayShow and isplaymusic.
		setContentView(R.layout.page_play);

		InitializeGLView();
		
		InitializePanel();

		findViewById(R.id.button_play_pause).setVisibility(mPlayShow ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.button_play_play).setVisibility(mPlayShow ? View.VISIBLE : View.INVISIBLE);
		// isplaymusic true means the sound is on, so Mute shows and Unmute hides.
		findViewById(R.id.button_play_muteon).setVisibility(isplaymusic ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.button_play_muteoff).setVisibility(isplaymusic ? View.INVISIBLE : View.VISIBLE);

		mHandler.sendEmptyMessage(CHANNELNAME_SET); // set new channel name
	}

	private void InitializePlay() {
		// A fresh Preference holds this playback's divide, visual ID and channel bits, separate
		// from the application Preference.
		mPreference = new Preference();

		Bundle data = getIntent().getExtras();
		if (data != null) {
			// An NId of zero or more marks a start from a notification; an absent or negative NId
			// means a start from a picked date.
			int notifyid = data.getInt("NId", -1);
			if (notifyid < 0) {
				// The month extra is read as zero-based, so one is added; for example 0 becomes
				// month 1.
				mPlayTime = new DateTime(data.getInt(PLAY_DATETIME_YEAR), // Y
						data.getInt(PLAY_DATETIME_MONTH) + 1, // M
						data.getInt(PLAY_DATETIME_DAY), // D
						data.getInt(PLAY_DATETIME_HOUR), // H
						data.getInt(PLAY_DATETIME_MINUTE), // m
						data.getInt(PLAY_DATETIME_SECOND), // S
						mPeer);
				mIsNotifyPlay = false;
				SetChannel(data.getInt(PLAY_CHANNEL));
			} else { // start by notification
				// NDateTime is in milliseconds since the epoch and is split into fields in the
				// device time zone; Calendar.MONTH is zero-based, hence the plus one.
				Calendar ca = Calendar.getInstance();
				ca.setTimeInMillis(data.getLong("NDateTime"));
				mPlayTime = new DateTime(ca.get(Calendar.YEAR),
						ca.get(Calendar.MONTH) + 1,
						ca.get(Calendar.DAY_OF_MONTH),
						ca.get(Calendar.HOUR_OF_DAY), ca.get(Calendar.MINUTE), ca.get(Calendar.SECOND), mPeer);
				mIsNotifyPlay = true;
				SetChannel(data.getInt("NChannel"));
			}
		}
	}

	private void InitializePanel() {
		ImageButton home = (ImageButton) findViewById(R.id.button_home);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		final TextView r = (TextView) findViewById(R.id.button_play_rewind);
		final TextView p = (TextView) findViewById(R.id.button_play_pause);
		final TextView b = (TextView) findViewById(R.id.button_play_play);
		final TextView f = (TextView) findViewById(R.id.button_play_forward);
		final TextView s = (TextView) findViewById(R.id.button_play_step);
		final TextView c = (TextView) findViewById(R.id.button_play_backup);
		final TextView mo = (TextView) findViewById(R.id.button_play_muteon);
		final TextView mof = (TextView) findViewById(R.id.button_play_muteoff);
		
		// Pause hides itself and shows play; mPlayShow records that play is now offered.
		p.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = Message.obtain();
				msg.what = Event.PEERSTREAM_PAUSE;
				mEvent.sendMessage(msg);
				v.setVisibility(View.INVISIBLE);
				findViewById(R.id.button_play_play).setVisibility(View.VISIBLE);
				mPlayShow = true;
			}
		});

		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = Message.obtain();
				// After rewind or fast forward, only a SET_SPEED message with speed 1 is sent,
				// with no PLAY message; from normal speed a PLAY message is sent.
				if (mPlaySpeed != 1) { // back to normal speed
					mPlaySpeed = 1;
					msg.what = Event.PEERSTREAM_SET_SPEED;
					msg.arg1 = (int) mPlaySpeed;
				} else {
					msg.what = Event.PEERSTREAM_PLAY; // Play(Speed=1)
				}
				mEvent.sendMessage(msg);
				v.setVisibility(View.INVISIBLE);
				findViewById(R.id.button_play_pause).setVisibility(
						View.VISIBLE);
				mPlayShow = false;
			}
		});

		r.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = Message.obtain();
				msg.what = Event.PEERSTREAM_SET_SPEED;
				// Rewind cycle: normal speed 1 goes to -2. While rewinding the speed doubles, -2,
				// -4 and so on to -32, then wraps to -2. A forward speed such as 8 flips to -8.
				if (mPlaySpeed < 0) {
					mPlaySpeed = (mPlaySpeed == -32) ? -2 : mPlaySpeed * 2;
				} else {
					mPlaySpeed = (mPlaySpeed == 1) ? -2 : -mPlaySpeed;
				}

				msg.arg1 = (int) mPlaySpeed;
				mEvent.sendMessage(msg);
				Toast.makeText(v.getContext(),Double.toString(mPlaySpeed)+"x",Toast.LENGTH_LONG);
				// Any speed change shows the play button so the user can return to normal speed.
				if (findViewById(R.id.button_play_play).getVisibility()!= View.VISIBLE) {
					findViewById(R.id.button_play_play).setVisibility(View.VISIBLE);
					findViewById(R.id.button_play_pause).setVisibility(View.INVISIBLE);

					mPlayShow = true;
				}
				Toast.makeText(v.getContext(), Double.toString(mPlaySpeed)+" x", Toast.LENGTH_LONG).show();
			}
		});

		f.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = Message.obtain();
				msg.what = Event.PEERSTREAM_SET_SPEED;
				// Forward cycle: 1 goes to 2, then 4 and so on to 32, then back to 2. A rewind
				// speed such as -16 flips to 16.
				if (mPlaySpeed > 0) {
					mPlaySpeed = (mPlaySpeed == 32) ? 2 : mPlaySpeed * 2;
				} else {
					mPlaySpeed = -mPlaySpeed;
				}

				msg.arg1 = (int) mPlaySpeed;
				mEvent.sendMessage(msg);
				if (findViewById(R.id.button_play_play).getVisibility() != View.VISIBLE) {
					findViewById(R.id.button_play_play).setVisibility(
							View.VISIBLE);
					findViewById(R.id.button_play_pause).setVisibility(
							View.INVISIBLE);
					mPlayShow = true;
					
				}
				Toast.makeText(v.getContext(), Double.toString(mPlaySpeed)+" x", Toast.LENGTH_LONG).show();
			}
		});

		// Step sends a single STEP command and leaves the speed and buttons unchanged.
		s.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = Message.obtain();
				msg.what = Event.PEERSTREAM_STEP;
				mEvent.sendMessage(msg);
			}
		});

		c.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				mBackupPopup.show(v);
			}
		});
		mo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Turning sound off pauses the audio render through a UI message and swaps the two
				// mute buttons.
				sendUIMessage(AUDIO_PAUSE, 0);
				isplaymusic = false;
				findViewById(R.id.button_play_muteon).setVisibility(View.INVISIBLE);
				findViewById(R.id.button_play_muteoff).setVisibility(View.VISIBLE);
			}
		});
		mof.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendUIMessage(AUDIO_PLAY, 0);
				isplaymusic = true;
				findViewById(R.id.button_play_muteoff).setVisibility(View.INVISIBLE);
				findViewById(R.id.button_play_muteon).setVisibility(View.VISIBLE);
			}
		});
		InitializePopup();
	}

	/**
	 * Each popup is created only on the first call; later calls dismiss any popup that is showing
	 * before the buttons are rebound to the new views.
	 */
	private void InitializePopup() {
		// initialize popups
		if (mDivisionPopup == null) 
			mDivisionPopup = new PopupWindowDivision(this,R.layout.popup_division);
		if (mBackupPopup == null)
			mBackupPopup = new PopupWindowBackup(this, R.layout.popup_backup);

		if (mDivisionPopup.isShowing())
			mDivisionPopup.dismiss();

		if (mBackupPopup.isShowing())
			mBackupPopup.dismiss();

		TextView d = (TextView) findViewById(R.id.button_play_division);
		d.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				mDivisionPopup.show(v);

			}
		});


		TextView b = (TextView) findViewById(R.id.button_play_backup);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBackupPopup.show(v);
			}
		});
	}

	private void InitializeGLView() {
		mGLView = (GLPanel) findViewById(R.id.glpanel);
	}

	private void InitializeAndHandleMessage() {
		// Created in onCreate on the main thread, so these cases touch views directly; other code
		// reaches them only by posting messages.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case AUDIO_PAUSE:
					Log.i("__PlayActivity__", "AUDIO_PAUSE");
					mAudioRender.pause();
					break;
				case AUDIO_PLAY:
					Log.i("__PlayActivity__", "AUDIO_PLAY");
					mAudioRender.play();
					break;

				case CHANNELNAME_SET:
					Log.i("__PlayActivity__", "CHANNELNAME_SET");
					TextView t = (TextView) findViewById(R.id.text_channelName);
					// The label depends on the current divide and visual ID, so it is refreshed
					// after every visual change.
					t.setText(getChannelName(mPreference.getDivide(),
							mPreference.getVisualID()));

					break;
				case PROGRESS_SHOW:
					Log.i("__PlayActivity__", "PROGRESS_SHOW");
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					break;
				case PROGRESS_DISMISS:
					Log.i("__PlayActivity__", "PROGRESS_DISMISS");
					findViewById(R.id.progressBar).setVisibility(
							View.INVISIBLE);
					break;
					
				case MESSAGE_NO_RECORDED_DATA:
					Log.i("__PlayActivity__", "MESSAGE_NO_RECORD_DATA");					
					ShowDialog(R.string.noRecordedData);					
					break;
				}
			}
		};
	}

	/*
	 * A channel >= 0 plays that single channel; a negative channel plays
	 * all channels in a multi-division layout chosen by the channel count.
	 */
	void SetChannel(int subch) {
		// chs stays 0 for a single channel and is used only in the multi-division branch.
		int divide = 0, chs = 0;

		if (subch >= 0) {
			divide = 1;
		} else {
			chs = ((RemoteDVRApplication) getApplication()).getPeer().getChannels().length;
			// Channel counts map to a grid: 4 to 2x2, 8 or 9 to 3x3, and 10, 16, 20 or 32 to 4x4.
			// Any other count leaves divide at 0, which still takes the all-channel branch below.
			switch (chs) {
			case 4:
				divide = 4;
				break;
			case 8:
			case 9:
				divide = 9;
				break;
			case 10:
			case 16:
			case 20:
			case 32:
				divide = 16;
				break;
			default:
				Log.e(TAG, "unspport multi-divide");
				break;
			}
		}

		mPreference.setDivide(divide); // set Divide;
		switch (divide) {
		case 1:
			// One bit per channel, for example channel 3 gives 1 << 3 = 8; video and audio stream
			// the same single channel.
			int n = 1 << subch;
			mPreference.setVisualID(subch); // set VisualID
			mPreference.setVideoChbits(n); // set video streaming configure
			mPreference.setAudioChBits(n); // set audio streaming configure

			break;
		default:
			mPreference.setVisualID(0); // set visualID
			// Sets every channel's bit, for example 8 channels give 0xFF; audio bits are not set
			// in this branch.
			int bits = 0;
			for (int i = 0; i < chs; i++)
				bits |= 1 << i;
			mPreference.setVideoChbits(bits); // set streaming config

			break;
		}
	}

	String getChannelName(int divide, int id) {
		String s = "";

		PeerChannel[] ch = mPeer.getChannels();
		int channels = ch.length;
		if (divide == 1) {
			// Single view shows the channel's own name, indexed by the visual ID.
			s = ch[id].getName();
		} else {
			if (divide == 4) {
				// Grid names come from string resource IDs offset by the visual ID from the first
				// page's ID, so those resources must have consecutive IDs in page order.
				s = getResources().getString(R.string._2x2_ch0 + id);
			} else if (divide == 9) {
				// A 9-channel peer fits on one 3x3 page, so one fixed name is used whatever the
				// ID.
				if (channels == 9)
					s = getResources().getString(R.string._3x3_9ch_ch0);
				else
					s = getResources().getString(R.string._3x3_ch0 + id);
			} else if (divide == 16) {
				s = getResources().getString(R.string._4x4_ch0 + id);
			} else {
				Log.i(TAG, "unsupport multiple name divde="
						+ divide);
			}
		}

		return s;
	}

	@Override
	public int getOnTouchChannel(int x, int y) {
		// In single view no grid cell can be picked, so -1 is returned; otherwise the GL panel
		// maps the point to a cell in the current layout.
		return (mPreference.getDivide() == 1) ? -1 : 
			mGLView.getTouchChannel(mPreference.getDivide(), mPreference.getVisualID(), x, y);
	}

	@Override
	public void gotoNextVisual(int divide, int visualID) {
		
		mGLView.nextVisual(divide,visualID); // First set glpanel visual

		// Send "set channelname" setText message
		mHandler.sendEmptyMessage(CHANNELNAME_SET);

	}

	@Override
	public void gotoNextVisual(int divide) {

		mGLView.nextVisual(divide);

		mHandler.sendEmptyMessage(CHANNELNAME_SET);

	}

	@Override
	public boolean PeerNativeObjectInitialize(boolean isNewSession) {
		// The progress bar stays visible until the first video frame arrives.
		mHandler.sendEmptyMessage(PROGRESS_SHOW);

		mAudioRender = new AudioRender();
		RemoteDVRApplication remote = (RemoteDVRApplication) getApplication();
		int cpus = remote.getAvailableProcessorNumber();
		// The dispatcher is sized by channel count and available processors and is given the GL
		// panel and audio render as outputs.
		mDispatcher = new MediaDispatcher(mPeer.getChannels().length, cpus, mGLView, mAudioRender);

		mStream = new PeerStream();
		
		// connect to remote dvr 
		mEvent.Peer().createRecordedStream(mPlayTime, mStream);
		// The recorded stream at mPlayTime is created through the peer before the dispatcher and
		// listeners are attached.
		mStream.setDispatcher(mDispatcher);
		
		mStream.setVideoArrivedEventListener(new NativeBaseObject.VideoArrivedEventListener() {
			@Override
			public void onVideoArrived(NativeBaseObject stream) {
				PeerStream s = (PeerStream) stream;
				// firstFrameGot makes the progress bar dismissal happen once per stream, not on
				// every frame.
				if (s.firstFrameGot == false) {
					s.firstFrameGot = true;
					mHandler.sendEmptyMessage(PROGRESS_DISMISS);
				}
			}
		});
		
		mStream.setAudioArrivedEventListener(new NativeBaseObject.AudioArrivedEventListener() {
			@Override
			public void onAudioArrived(NativeBaseObject stream) {
			}
		});

		mStream.setErrorOccurredListener(new NativeBaseObject.ErrorOccurredListener() {
			@Override
			public void onErrorOccurred(NativeBaseObject object, ErrorOccurredEventArgs args) {
				Log.i(TAG, "onErrorOccurred !!!!!!!!!!!!!!!!!!!!! java");
				// Errors are handed to the application's OnErrorOccurred.
				DoErrorOccurred();
			}
		});
		

		// a notification play starts at the nearest earlier recorded minute
		if (mIsNotifyPlay) {
			// If the day has no recorded minutes, the stream is never started and a dialog reports
			// that there is no recorded data.
			if (RecvRecordList()) {
				StreamStart();
			} else {
				mHandler.sendEmptyMessage(MESSAGE_NO_RECORDED_DATA);
			}
		}else
			StreamStart();

		return true;
	}

	void DoErrorOccurred() {
		((RemoteDVRApplication) getApplication()).OnErrorOccurred();
	}
	
	@Override
	public void PeerNativeObjectRelease() {
		// Stream and dispatcher are released and nulled. mEvent is released last, after its own
		// handler has started running this method.
		if(mStream!=null)
		{
			mStream.release();
			mStream = null;
		}
		if(mDispatcher!=null)
		{
			mDispatcher.release();
			mDispatcher= null;
		}
		if(mAudioRender!=null)
			mAudioRender.release();
		
		mEvent.release();
		
	}


	protected void StreamStart() {
		
		// The stream is activated and given this playback's masks, then started; the channel label
		// is refreshed afterwards.
		mStream.setActive(1);
		mStream.setChannelMask(mPreference.getVideoChbits(), mPreference.getAudioChBits());
		mStream.start();

		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}

	protected boolean RecvRecordList() {
		boolean ret = false;
		PeerRecordList rlst = new PeerRecordList();
		mEvent.Peer().createRecordList(rlst);
		
		// Recorded minutes of the day as TimeSpans; an empty array means nothing to play, and the
		// method returns false.
		TimeSpan[] lst = rlst.getRecordedMinutesOfDay(mPlayTime.getYear(), mPlayTime.getMonth(), mPlayTime.getDay());
		if (lst.length <= 0) {
			rlst.release();
		} else {
			// Picks the latest recorded minute at or before the requested time. For example, a
			// request at 10:07 with entries 09:50, 10:05 and 10:20 gives gaps of 17, 2 and -13, so
			// 10:05 wins. If every entry is later, id stays 0 and the first entry is used.
			int min = mPlayTime.getHour() * 60 + mPlayTime.getMinute();
			int tmin = Integer.MAX_VALUE;
			int id = 0;
			for (int i = 0; i < lst.length; i++) {
				int vmin = min - (lst[i].getHours() * 60 + lst[i].getMinutes());
				if (vmin >= 0 && vmin < tmin) {
					tmin = vmin;
					id = i;
				}
			}
			
			// Seconds are set to 0 because the list has minute resolution.
			mPlayTime = new DateTime(mPlayTime.getYear(), mPlayTime.getMonth(),mPlayTime.getDay(), lst[id].getHours(),lst[id].getMinutes(), 0, mEvent.Peer());

			rlst.release();
		
			ret = true;
		}

		return ret;
	}


	@Override
	public void doNotification(Intent notification) {
		
		RemoteDVRApplication remote = (RemoteDVRApplication)getApplication();
		Preference p = remote.getPreference();
		
		Intent intent;
		// A notification for the DVR already connected (same host and port) reopens this activity.
		// One for another DVR goes through RemoteDVRActivity with that DVR's login extras.
		if (p.getHost().compareTo(notification.getStringExtra("host")) == 0 &&
				p.getPort().compareTo(notification.getStringExtra("port")) == 0) {
			 intent = new Intent(this, PlayActivity.class);
		} else {
			intent = new Intent(this, RemoteDVRActivity.class);
			intent.putExtra("_id", notification.getStringExtra("_id"));
			intent.putExtra("user", notification.getStringExtra("user"));
			intent.putExtra("password", notification.getStringExtra("password"));
			intent.putExtra("host", notification.getStringExtra("host"));
			intent.putExtra("port", notification.getStringExtra("port"));
		}
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// NSender marks the intent as sent from here, so PlayActivity.onResume skips its
		// notification confirmation for it.
		intent.putExtra("NSender", this.getComponentName().getShortClassName());
		intent.putExtra("NId", notification.getIntExtra("NId", -1));
		
		startActivity(intent);
	}
}
