/*
 * Builds a popup of single-channel buttons that switch the display to one full-screen channel. The
 * constructor walks every possible channel slot. It shows the first count buttons, labels them
 * with the peer's channel names, gives PTZ-capable channels a distinct icon and hides the rest.
 * Each visible button keeps its channel index in its tag, and a click passes that index to the
 * activity with a layout size of 1 and then closes the popup.
 */
package remote.iWatchDVR;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.widget.QuickAction.QuickAction;

public class PopupWindow1x1Channel extends QuickAction {
    public static final String TAG     = "__PopupWindow1x1Channel__";
    public static final String CHANNEL = "channel";
    
    protected int mCount = 0, mIndex = 0;
    
    public PopupWindow1x1Channel( final DisplayActivity context, int layoutID, int count ) {
        super( context, layoutID );
        final int FirstButtonID = R.id.button__single_ch00;
        
        mCount = count;
        RemoteDVRApplication app = (RemoteDVRApplication) context.getApplication();
        PeerChannel []channels = app.getPeer().getChannels();
        
        for( int index=0; index < DVR.MAX_CHANNEL; ++index ) {
            // Relies on the button IDs following R.id.button__single_ch00 consecutively, so slot 3
            // is found at the first ID plus 3.
            TextView ch = (TextView) this.mRootView.findViewById( FirstButtonID + index );
            
            boolean isShow = ( index<mCount ? true : false );
            ch.setVisibility( ( isShow ? View.VISIBLE : View.GONE ) );
            
            
            if( isShow ) {
                // The peer's channel array must hold at least count entries, since each shown
                // index is read from it.
                PeerPTZ ptz = channels[index].getVideo().getPTZ();
                if( ptz.getEnabled() ) {
                    ch.setCompoundDrawablesWithIntrinsicBounds( 
                            null, 
                            context.getResources().getDrawable(R.drawable.selector_button_1x1_ptz), 
                            null, 
                            null );
                }
                
                ActionItemExtraHolder holder = new ActionItemExtraHolder( index );
                ch.setTag( holder );
                ch.setText( channels[index].getName() );
                ch.setOnClickListener( new OnClickListener() {
                    
                    @Override
                    public void onClick( View v ) {
                        // The index comes back from the view's tag, so a single listener body
                        // works for every button.
                        int index = ((ActionItemExtraHolder) v.getTag()).getIndex();
                        context.gotoNextVisual( 1, index );
                        dismiss();
                    }
                });
            }
          
        }
    }

    @Override
    protected void onShow() {
        
    }
    
    
    

}
