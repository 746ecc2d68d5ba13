/*
 * Builds a popup of page buttons for the 2x2 layout, where each page shows four channels. There is
 * one button per group of four channel slots. The first count of them are shown, and a click opens
 * that page with a layout size of 4 and closes the popup.
 */
package remote.iWatchDVR;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

public class PopupWindow2x2Channels extends QuickAction {
    public static final String TAG = "__PopupWindowQuadChannels__";
    protected int mCount = 0;
    
    public PopupWindow2x2Channels( final DisplayActivity context, int layoutID, int count ) {
        super( context, layoutID );
        
        final int FirstButtonID = R.id.button__quad_ch00;
        mCount = count;
        // Rounds up so a partial final group still gets a page, so a limit of 18 channels gives
        // ceil(4.5) = 5 buttons.
        final int ButtonCount = (int) Math.ceil( DVR.MAX_CHANNEL / 4.0 );
        
        for( int index=0; index < ButtonCount; ++index ) {
            // count is compared with the page index, so here it means the number of pages to
            // offer, not channels.
            boolean isShow = ( index<count ? true : false );
            TextView ch = (TextView)mRootView.findViewById( FirstButtonID + index );
            ch.setVisibility( ( isShow ? View.VISIBLE : View.GONE ) );
            
            if( isShow ) {
                ActionItemExtraHolder holder = new ActionItemExtraHolder( index );
                ch.setTag( holder );
                
                ch.setOnClickListener( new OnClickListener() {
                    
                    @Override
                    public void onClick( View v ) {
                        int index = ((ActionItemExtraHolder) v.getTag()).getIndex();
                        context.gotoNextVisual( 4, index );
                        dismiss();
                    }
                });
            }
          
        }
        
    }

}
