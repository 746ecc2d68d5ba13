/*
 * Builds a popup of page buttons for the 3x3 layout, nine channels per page. There is one button
 * per group of nine slots. When the connected peer reports exactly nine channels, only the first
 * button is shown, with its own label, whatever count is. Clicking a shown button opens that page
 * with a layout size of 9 and closes the popup.
 */
package remote.iWatchDVR;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

public class PopupWindow3x3Channels extends QuickAction {
    public static final String TAG = "__PopupWindow3x3Channels__";
    
    protected int mCount = 0;
    
    public PopupWindow3x3Channels( final DisplayActivity context, int layoutID, int count ) {
        super( context, layoutID );
        final int FirstButtonID = R.id.button__8ch_ch00;
        mCount = count;
        
        // With a limit of 16 channels this is ceil(1.78) = 2 page buttons.
        final int ButtonCount = (int) Math.ceil( DVR.MAX_CHANNEL / 9.0 );
        
        RemoteDVRApplication application = (RemoteDVRApplication)context.getApplication();
        // The special case is chosen from the peer's actual channel list, not from count.
        boolean is9Channels = ( application.getPeer().getChannels().length==9 );
        
        for( int index=0; index<ButtonCount; ++index ) {
            TextView ch = (TextView) mRootView.findViewById( FirstButtonID + index );
            boolean isShow = false;
            
            if( is9Channels ) {
                // exactly 9 channels fit on a single 3x3 page
                isShow = ( 0==index ? true : false );
                
                if( isShow ) {
                    ch.setText( R.string._3x3_9ch_ch0 );
                }
                
            } else {
                // Outside the nine-channel case, count acts as the number of pages to show.
                isShow = ( index<mCount ? true : false );
            }
            
            ch.setVisibility( ( isShow ? View.VISIBLE : View.GONE ) );
            
            if( isShow ) {
                ActionItemExtraHolder holder = new ActionItemExtraHolder( index );
                ch.setTag( holder );
                
                ch.setOnClickListener( new OnClickListener() {
                    
                    @Override
                    public void onClick( View v ) {
                        int index = ((ActionItemExtraHolder) v.getTag()).getIndex();
                        // The 9 matches this popup's grid size, where the 1x1 and 2x2 popups pass
                        // 1 and 4.
                        context.gotoNextVisual( 9, index );
                        dismiss();
                    }
                });
            }
            
        } // for
        
    }

}
