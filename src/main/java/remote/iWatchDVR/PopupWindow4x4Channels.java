/*
 * Builds a popup of page buttons for the 4x4 layout, sixteen channels per page. There is one page
 * button per group of sixteen channel slots. The first count are shown, and each click opens its
 * page with a layout size of 16 before closing the popup, while the others stay hidden.
 */
package remote.iWatchDVR;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import remote.iWatchDVR.widget.QuickAction.QuickAction;

public class PopupWindow4x4Channels extends QuickAction {
    public static final String TAG = "__PopupWindow16Channels__";
    
    protected int mCount = 0;
    
    public PopupWindow4x4Channels( final DisplayActivity context, int layoutID, int count ) {
        super( context, layoutID );
        final int FirstButtonID = R.id.button___4x4_ch00;
        mCount = count;
        
        // A limit of 16 gives exactly 1 button, while 17 would round up to 2.
        final int ButtonCount = (int) Math.ceil( DVR.MAX_CHANNEL / 16.0 );
        
        for( int index=0; index<ButtonCount; ++index ) {
            // Expects the page button IDs to run consecutively after R.id.button___4x4_ch00, as
            // the other channel popups do.
            TextView ch = (TextView) mRootView.findViewById( FirstButtonID + index );
            boolean isShow = ( index<mCount ? true : false );
            ch.setVisibility( ( isShow ? View.VISIBLE : View.GONE ) );
            
            if( isShow ) {
                ActionItemExtraHolder holder = new ActionItemExtraHolder( index );
                ch.setTag( holder );
                
                ch.setOnClickListener( new OnClickListener() {
                    
                    @Override
                    public void onClick( View v ) {
                        int index = ((ActionItemExtraHolder) v.getTag()).getIndex();
                        context.gotoNextVisual( 16, index );
                        dismiss();
                    }
                });
            }
            
        } // for

    }
}
