/*
 * Handles taps and drags on the video panel, with behaviour chosen at construction from the
 * hosting activity: PTZ activities drive camera movement, zoom activities pan the shared
 * ZoomState, and any other activity gets NONE. Double taps switch to a single-channel view and
 * single taps in landscape toggle the action bar and panel. onTouch runs first as the view's touch
 * listener and stops an active PTZ move when the finger lifts.
 */
package remote.iWatchDVR;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;

public class GLTouchGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener{
    public final static String TAG= "__GLGestureListener__";
	enum ControlMode { NONE,ZOOM,PTZ };
		
	protected DisplayActivity mContext;
    protected PeerPTZ mPTZ;
    protected boolean mPTZMoving= false;
    boolean mScrolling=false;
    protected ControlMode mMode= ControlMode.NONE;

    private ZoomState mState;
	
	public GLTouchGestureListener(DisplayActivity context){
		if (context instanceof PTZActivity)
			mMode = ControlMode.PTZ;
		else if(context instanceof ZoomActivity )
			mMode = ControlMode.ZOOM;
		
		mContext= context;		
	}
	
	public GLTouchGestureListener(DisplayActivity context, ZoomState state){
		if (context instanceof PTZActivity)
			mMode = ControlMode.PTZ;
		else if(context instanceof ZoomActivity )
			mMode = ControlMode.ZOOM;
		
		mContext= context;
		mState= state;
	}
	
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
    }
	
	@Override 
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if( mMode == ControlMode.PTZ ){
			
        		Event event= mContext.getEvent();
        		
        		if( event != null ){
        			mPTZMoving= true;
        			// The scroll distance is turned into a unit direction, so PTZ speed does not
        			// depend on how fast the finger moves.
        			float ds= (float) Math.sqrt(distanceX*distanceX+distanceY*distanceY);
        			
        			float vX= distanceX/ds;
        			float vY= distanceY/ds;
        			
        			// Horizontal direction is negated while vertical is sent as is.
        			float hSpeed=-vX;
        			float vSpeed=vY;
        			Message msg= Message.obtain();
        			msg.what=Event.PEERPTZ_MOVE;
        			msg.obj= new PointF(hSpeed,vSpeed);
        			event.sendMessage(msg);
        		}
		}else if( mMode == ControlMode.ZOOM ){
            // Converts the finger distance from screen pixels into zoom-view units, e.g. 100 px on
            // a 1000 px view showing 500 units pans 50 units.
            float offX= distanceX/mState.getZoomDimension().width*mState.getZoomView().width();
            float offY= distanceY/mState.getZoomDimension().height*mState.getZoomView().height();
			mState.setZoomViewPanTile( offX, offY );
		}
		return true;
	}
    
	@Override
    public boolean onDoubleTap(MotionEvent e){
		// Channel switching is disabled in zoom mode; a tap outside every view returns -1 and is
		// ignored.
		if( mMode != ControlMode.ZOOM ){
			int ch= mContext.getOnTouchChannel( (int)e.getX(), (int)e.getY() );
			if( ch >= 0 )
				mContext.gotoNextVisual(1, ch);
		}
    	return true;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
		// Toggling applies only in landscape; each view flips between visible and invisible
		// independently.
		if( mMode != ControlMode.ZOOM && 
				mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
			View actionbar= mContext.findViewById( R.id.actionbar );
    		View panel= mContext.findViewById( R.id.panel );
    		
    		actionbar.setVisibility( actionbar.getVisibility()==View.VISIBLE ? View.INVISIBLE :View.VISIBLE );
    		panel.setVisibility( panel.getVisibility()==View.VISIBLE ? View.INVISIBLE : View.VISIBLE );
		}
        return true;
    }

	public boolean onTouch(View v, MotionEvent event) {
		// An ACTION_UP that ends a PTZ scroll sends a stop message and is consumed, so it is not
		// passed on to the gesture detector.
		if( mMode== ControlMode.PTZ && mPTZMoving ){
			// stop the PTZ movement when the finger is lifted
			if( event.getAction() == MotionEvent.ACTION_UP ){
        		mPTZMoving= false;
        		mContext.getEvent().sendEmptyMessage( Event.PEERPTZ_STOP );
        		return true;
			}
		}else if( mMode == ControlMode.ZOOM ){
			event.getX();
			event.getY();
			event.getAction();
		}
		// Returning false lets the view's own onTouchEvent handle the event.
		return false;
	}
	
	public void setZoomState( ZoomState state ){
		mState= state;
	}
	
	public ZoomState getZoomState(){
		return mState;
	}
}
