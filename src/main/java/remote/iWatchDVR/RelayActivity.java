/*
 * Relay control screen that shows live video in a GL panel and lets the user fire the remote
 * device's relays. onCreate builds a UI handler and an Event, then posts PEER_INIT. That runs
 * PeerNativeObjectInitialize, which loads the relays and posts PANEL_INIT and CHANNELNAME_SET back
 * to the UI handler, so the panel is built only after mRelays is set. Tapping a relay button
 * stores its index in mIndex and opens the relay popup; relay activate and switch requests arrive
 * as Event messages, and a failure comes back to the UI handler as a toast. The divide buttons
 * change the video layout on tap and open a channel picker popup on long press.
 */
package remote.iWatchDVR;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay;
import remote.iWatchDVR.Native.PeerSDK.RelayPole;
import remote.iWatchDVR.widget.QuickAction.QuickAction;

/**
 * <p>
 * Description:<br>
 * 继电器控制设请画面
 * </p>
 *
 */
public class RelayActivity extends DisplayActivity {

    /**
     * Private what-code on mHandler for the relay failure toast; arg1 carries the string resource
     * id.
     */
    private static final int SHOW_RELAY_ACTED_FAILED_MESSAGE = 221;

    public static final String TAG = "__RelayActivity__";

    GLPanel mGLView;
    /**
     * Relays of the current peer, set by PeerNativeObjectInitialize; null until PEER_INIT has run,
     * and both InitializePanel and InitializePopup index into it.
     */
    PeerRelay[] mRelays;
    /**
     * The single and quad layout pickers have separate portrait and landscape instances, chosen by
     * orientation on long press; every popup is created once and kept across rotations.
     */
    PopupWindow1x1Channel m1x1PopupPort;
    PopupWindow1x1Channel m1x1PopupLand;
    PopupWindow2x2Channels m2x2PopupPort;
    PopupWindow2x2Channels m2x2PopupLand;
    PopupWindow3x3Channels m3x3Popup;
    PopupWindow4x4Channels m4x4Popup;
    QuickAction mRelayPopup;

    /**
     * Zero-based position of the relay button last tapped, read back through getIndex.
     */
    int mIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_relay);
        // Initialize opengl view
        InitialGLView();
        // Initialize handler
        InitializeAndHandleMessage();

        RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
        mPreference = app.getPreference();
        // Relay and stream requests are handled by this Event; arg1 is the relay index, and arg2
        // is the activation time in seconds for PEERRELAY_ACTIVATE or the switch value for
        // PEERRELAY_SWITCH.
        mEvent = new Event(this, true) {
            @Override
            public void HandleMessage(Message msg) {
                switch (msg.what) {
                    case PEERRELAY_ACTIVATE:
                        Log.i("__Event__", "PEERRELAY_ACTIVATE, index=" + msg.arg1 + ", seconds=" + msg.arg2);
                        // A false result is not shown here but posted to mHandler, so the toast is
                        // made on the thread that created mHandler in onCreate.
                        if (!RelayActivity.this.mRelays[msg.arg1].activate(msg.arg2)) {
                            RelayActivity.this.ShowupRelayActedFailMessage(R.string.relayActivationFailed);
                        }
                        break;

                    case PEERRELAY_SWITCH:
                        Log.i("__Event__", "PEERRELAY_SWITCH, inddex=" + msg.arg1);
                        if (!RelayActivity.this.mRelays[msg.arg1].doSwitch(msg.arg2)) {
                            RelayActivity.this.ShowupRelayActedFailMessage(R.string.relaySwitchFailed);
                        }
                        break;

                    case PEERSTREAM_SET_CHANNELS_MASK:
                        Log.i("__Event__", mContext.getLocalClassName() + ", PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1);
                        // arg1 is the video channel mask and arg2 is passed through as the second
                        // argument.
                        RelayActivity.this.mStream.setChannelMask(msg.arg1, msg.arg2);
                        break;

                    case PEER_INIT:
                        Log.i("__Event__", "PEER_INIT");
                        RelayActivity.this.PeerNativeObjectInitialize(true);
                        break;
                }
            }
        };

        // Peer setup is queued through the Event rather than called directly, and its result
        // reaches the UI only through the PANEL_INIT and CHANNELNAME_SET messages it posts.
        Message msg = Message.obtain();
        msg.what = Event.PEER_INIT;
        mEvent.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so the pending notification in the launch intent is handled
        // once, not on every resume.
        if (mHasNotification) {
            mHasNotification = false;
            onNotificationConfirm(getIntent(), this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the Event created in onCreate after the base class has torn down.
        mEvent.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reinflating the layout replaces every view, so the GL panel reference, the button
        // listeners and the channel name label must all be set again below.
        setContentView(R.layout.page_relay);

        InitialGLView();
        // Before PEER_INIT has set the relays, its PANEL_INIT binds the new views instead.
        if (mRelays != null)
            InitializePanel();

        mHandler.sendEmptyMessage(CHANNELNAME_SET);
    }

    /**
     * 初始化视频显示面板
     */
    private void InitialGLView() {
        mGLView = (GLPanel) findViewById(R.id.glpanel);
    }

    private void InitializeAndHandleMessage() {

        // Created in onCreate on the UI thread, so every message below runs there; PANEL_INIT
        // needs mRelays to be set already.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case PANEL_INIT:
                        Log.i(TAG, "PANEL_INIT");
                        InitializePanel();
                        break;

                    case CHANNELNAME_SET:
                        Log.i(TAG, "CHANNELNAME_SET");
                        TextView channelName = (TextView) findViewById(R.id.text_channelName);
                        // The label text follows the current divide and visual index stored in the
                        // preferences, resolved by getChannelName.
                        channelName.setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
                        break;

                    case SHOW_RELAY_ACTED_FAILED_MESSAGE:
                        Log.i(TAG, "SHOW_RELAY_ACTED_FAILED_MESSAGE");
                        DoShowupRelayActedFailMessage(msg.arg1);
                        break;
                }
            }
        };
    }

    /**
     * Wires the home button, popups, divide buttons and relay buttons of the current layout;
     * mRelays must be non-null when this runs.
     */
    private void InitializePanel() {
        ImageButton home = (ImageButton) findViewById(R.id.button_home);
        home.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });

        //
        // 初始化弹出菜单
        //
        InitializePopup();
        // 设置窗口分割
        InitDivide();

        //
        // 根据不同通道初始化
        //
        int channels = ((RemoteDVRApplication) getApplication()).getPeer().getChannels().length;
        // The channel count limits the layouts: 4 channels disable 3x3 and 4x4, 8 or 9 disable
        // 4x4, and 10, 16, 20, 32 or any other count leave every layout enabled.
        switch (channels) {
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

        //
        // 初始化 1－4 继电器按键
        //
        for (int i = 0; i < 4; i++) {
            // The four relay buttons must have consecutive resource ids starting at
            // button_relay_relay0; with two relays, for example, buttons 2 and 3 are hidden.
            TextView relay = (TextView) findViewById(R.id.button_relay_relay0 + i);
            if (i >= mRelays.length) {
                relay.setVisibility(android.view.View.GONE);
            } else {
                relay.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        synchronized (this) {
                            // The index is recovered from the id offset, so the third button gives
                            // 2, before the relay popup is shown.
                            mIndex = v.getId() - R.id.button_relay_relay0;
                        }
                        mRelayPopup.show(v);
                    }
                });
            }
        }
    }

    private void Init4Channels() {
        // 初始化窗口分割
        findViewById(R.id.button_relay_3x3).setEnabled(false);
        findViewById(R.id.button_relay_4x4).setEnabled(false);
    }

    private void Init8Channels() {
        findViewById(R.id.button_relay_4x4).setEnabled(false);
    }

    private void Init10Channels() {
    }

    private void Init16Channels() {
    }

    private void Init20Channels() {
    }

    private void Init32Channels() {
    }

    /**
     * 初始化1x1，2x2, 3x3，4x4画面分割
     */
    private void InitDivide() {
        TextView _1x1 = (TextView) findViewById(R.id.button_relay_1x1);
        TextView _2x2 = (TextView) findViewById(R.id.button_relay_2x2);
        TextView _3x3 = (TextView) findViewById(R.id.button_relay_3x3);
        TextView _4x4 = (TextView) findViewById(R.id.button_relay_4x4);

        _1x1.setOnLongClickListener(new android.view.View.OnLongClickListener() {

            @Override
            public boolean onLongClick(android.view.View v) {
                // Long press opens the picker matching the current orientation; any other
                // orientation value shows nothing but still consumes the event.
                switch (getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        m1x1PopupPort.show(v);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        m1x1PopupLand.show(v);
                        break;
                }
                return true;
            }
        });

        _2x2.setOnLongClickListener(new android.view.View.OnLongClickListener() {

            @Override
            public boolean onLongClick(android.view.View v) {
                switch (getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        m2x2PopupPort.show(v);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        m2x2PopupLand.show(v);
                        break;
                }
                return true;
            }
        });

        // Taps switch to a layout given by its number of cells: 1, 4, 9 or 16.
        _1x1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                gotoNextVisual(1);
            }
        });

        _2x2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                gotoNextVisual(4);
            }
        });
        _3x3.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                gotoNextVisual(9);
            }
        });

        _3x3.setOnLongClickListener(new android.view.View.OnLongClickListener() {

            @Override
            public boolean onLongClick(android.view.View v) {
                m3x3Popup.show(v);
                return true;
            }
        });

        _4x4.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                gotoNextVisual(16);
            }
        });

        _4x4.setOnLongClickListener(new android.view.View.OnLongClickListener() {

            @Override
            public boolean onLongClick(android.view.View v) {
                m4x4Popup.show(v);
                return true;
            }
        });
    }

    private void InitializePopup() {
        // Builds each popup only if missing, so rotation reuses them, then dismisses any still
        // showing because they were anchored to views of the replaced layout. Nothing happens when
        // the peer reports no channels array.
        synchronized (this) {
            PeerChannel[] chs = ((RemoteDVRApplication) getApplication()).getPeer().getChannels();
            if (chs != null) {
                int ch = chs.length;
                if (m1x1PopupPort == null) {
                    m1x1PopupPort = new PopupWindow1x1Channel(this, R.layout.popup_1x1, ch);
                }

                if (m1x1PopupLand == null) {
                    m1x1PopupLand = new PopupWindow1x1Channel(this, R.layout.popup_1x1, ch);
                }

                if (m2x2PopupPort == null) {
                    // Each multi-view picker gets the channel count divided by 4, 8 or 16, rounded
                    // up; with 10 channels the 2x2 picker gets 3, the 3x3 picker gets 2 and the
                    // 4x4 picker gets 1.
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

                // The layout is chosen from the first relay's pole value, with Legacy selecting
                // popup_relay_second. It is created only when at least one relay exists, so
                // mRelayPopup can stay null.
                if (mRelayPopup == null && mRelays.length > 0) {
                    mRelayPopup = mRelays[0].getPole() == RelayPole.Legacy ? new PopupWindowRelayPole(this, R.layout.popup_relay_second)
                            : new PopupWindowRelay(this, R.layout.popup_relay_pole);
                }

                // Dismiss the popup.
                if (m1x1PopupPort.isShowing()) {
                    m1x1PopupPort.dismiss();
                }

                if (m1x1PopupLand.isShowing()) {
                    m1x1PopupLand.dismiss();
                }

                if (m2x2PopupPort.isShowing()) {
                    m2x2PopupPort.dismiss();
                }

                if (m2x2PopupLand.isShowing()) {
                    m2x2PopupLand.dismiss();
                }

                if (m3x3Popup.isShowing()) {
                    m3x3Popup.dismiss();
                }

                if (m4x4Popup.isShowing()) {
                    m4x4Popup.dismiss();
                }

                // mRelayPopup stays null when there are no relays, so it is the only popup
                // null-checked here.
                if (mRelayPopup != null && mRelayPopup.isShowing()) {
                    mRelayPopup.dismiss();
                }
            }

        }
    }

    /**
     * 当前按下的操作按键
     *
     * @return 从0开始的索引
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * 通道名称
     */
    String getChannelName(int divide, int visualID) {
        // For 1x1, visualID is used directly as an index into chs; 3x3 on a 10-channel device
        // always uses one fixed name, and an unsupported divide is logged and returns the empty
        // string.
        PeerChannel[] chs = ((RemoteDVRApplication) getApplication()).getPeer().getChannels();
        int ch = chs.length;
        String name = "";
        // 多画面名称为按画面索引连续排列的字符串资源
        if (divide == 1) { // 1x1
            name = chs[visualID].getName();
        } else if (divide == 4) { // 2x2
            name = getResources().getString(R.string._2x2_ch0 + visualID);
        } else if (divide == 9) { // 3x3
            if (ch == 10) {
                name = getResources().getString(R.string._3x3_9ch_ch0);
            } else {
                name = getResources().getString(R.string._3x3_ch0 + visualID);
            }
        } else if (divide == 16) {
            name = getResources().getString(R.string._4x4_ch0 + visualID);
        } else {
            Log.i(TAG, "unsupport multiple name divde=" + divide);
        }
        return name;
    }

    private void ShowupRelayActedFailMessage(int resStrId) {
        // Posts instead of showing the toast directly, since this is called from the Event
        // handler.
        mHandler.sendMessage(mHandler.obtainMessage(SHOW_RELAY_ACTED_FAILED_MESSAGE, resStrId, 0));
    }

    private void DoShowupRelayActedFailMessage(int resStrId) {
        Toast.makeText(this, resStrId, Toast.LENGTH_LONG).show();
    }

    @Override
    public int getOnTouchChannel(int x, int y) {
        // A single-channel layout has no cells to hit, so -1 is returned; otherwise the GL panel
        // maps the point to a channel for the current layout and visual.
        return mPreference.getDivide() == 1 ? -1 : mGLView.getTouchChannel(
                mPreference.getDivide(), mPreference.getVisualID(), x, y);
    }

    @Override
    public void gotoNextVisual(int divide, int visualID) {
        mGLView.nextVisual(divide, visualID);
        // The channel name label is refreshed through the handler after the panel changes visual.
        mHandler.sendEmptyMessage(CHANNELNAME_SET);
    }

    @Override
    public void gotoNextVisual(int divide) {
        mGLView.nextVisual(divide);
        mHandler.sendEmptyMessage(CHANNELNAME_SET);
    }

    @Override
    public boolean PeerNativeObjectInitialize(boolean doCreate) {
        // 应用程序设置
        RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
        mStream = app.getStream();
        mDispatcher = app.getDispatcher();
        mPreference = app.getPreference();

        mRelays = mEvent.Peer().getRelays();

        mHandler.sendEmptyMessage(PANEL_INIT);
        mHandler.sendEmptyMessage(CHANNELNAME_SET);
        return true;
    }

    @Override
    public void doNotification(Intent intent) {
        Intent notify = new Intent(this, RemoteDVRActivity.class);
        Bundle data = intent.getExtras();
        // Sends the notification's extras to RemoteDVRActivity, tagged with this screen's short
        // class name under NSender; CLEAR_TOP with SINGLE_TOP reuses an existing instance instead
        // of stacking a new one.
        notify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        data.putString("NSender", getComponentName().getShortClassName());
        notify.putExtras(data);
        startActivity(notify);
    }
}
