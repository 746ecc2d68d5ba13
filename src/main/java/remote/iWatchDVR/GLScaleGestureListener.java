package remote.iWatchDVR;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;

import remote.iWatchDVR.Type.Size;

public class GLScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	public final static String TAG= "__GLScaleGestureListener__";
	
	DisplayActivity mContext;
	private ZoomState mState;	
	private boolean mZooming;
	private PointF mCenter= new PointF();
	
	public GLScaleGestureListener(DisplayActivity context){
		mContext= context;
	}
	
	public GLScaleGestureListener(DisplayActivity context, ZoomState state){
		mContext= context;
		mState= state;		
	}
	
	
	@Override
	public boolean onScale( ScaleGestureDetector detector ){
		float span= detector.getCurrentSpan() - detector.getPreviousSpan();
		// No change in finger spread means no zoom step. Returning true keeps the gesture going.
		if( span==0 ) return true;
				
		// The square root damps the step. A factor of 1.21 gives 1.1, so the visible width shrinks
		// by 10% when fingers spread and grows by 10% when they pinch.
		float scaleFactor= (float)Math.sqrt( detector.getScaleFactor() );
		
		RectF drawr= mState.getZoomView();
		Size pswd= mState.getZoomDemision();

		float diff= Math.abs( 1-scaleFactor );
		float diffF= span>0 ? 1-diff : 1+diff;
				
		float swd= drawr.width();
		swd= swd*diffF;
		// Height follows width in the full view's aspect ratio. Both are capped at the full size.
		float shg= pswd.height*swd/pswd.width;	
		
		if(swd > pswd.width)
			swd = pswd.width;
		if(shg > pswd.height)
			shg = pswd.height;
			
		// remember the zoom center at the start of the gesture
		if( !mZooming ){
			mCenter.x= drawr.left + detector.getFocusX()*drawr.width()/pswd.width;
			mCenter.y= drawr.top + detector.getFocusY()*drawr.height()/pswd.height;
			mZooming= true;
		}
		
		float unitX= mCenter.x*swd/pswd.width;
		float unitY= mCenter.y*shg/pswd.height;		
		int startX= (int)(mCenter.x-unitX);
		int startY= (int)(mCenter.y-unitY);
		
		float offX= detector.getFocusX()*swd/pswd.width;
		float offY= detector.getFocusY()*shg/pswd.height;
		float focuspX= startX+offX;
		float focuspY= startY+offY;
		startX-= (int) (offX-unitX);
		startY-= (int) (offY-unitY);
		
		mState.setZoomView( startX, startY, swd, shg );
		return true;
	}
	
	@Override
	public boolean onScaleBegin( ScaleGestureDetector detector ){
		mZooming= false;
		return true;
	}
	
	@Override
	public void onScaleEnd( ScaleGestureDetector detector){
		
	}
	
	public void setZoomState( ZoomState state ){
		mState= state;
	}
}
