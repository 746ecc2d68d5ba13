/*
 * Turns pinch gestures into changes of the shared ZoomState's visible rectangle, keeping it at the
 * aspect ratio of the full zoom dimension. onScaleBegin clears mZooming so the first onScale of
 * each gesture fixes a zoom center in content coordinates.
 */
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
		// A frame with no span change leaves the view as it is.
		float span= detector.getCurrentSpan() - detector.getPreviousSpan();
		if( span==0 ) return true;
				
		// The square root damps the detector's factor, e.g. 1.21 becomes 1.1.
		float scaleFactor= (float)Math.sqrt( detector.getScaleFactor() );
		
		RectF zoomView= mState.getZoomView();
		Size dimension= mState.getZoomDimension();

		float diff= Math.abs( 1-scaleFactor );
		// Spreading fingers shrinks the visible width (zoom in): with diff 0.1 and width 1000 the
		// new width is 900.
		float factor= span>0 ? 1-diff : 1+diff;
				
		float width= zoomView.width();
		width= width*factor;
		// Height follows from width so the view keeps the dimension's aspect ratio.
		float height= dimension.height*width/dimension.width;	
		
		if(width > dimension.width)
			width = dimension.width;
		if(height > dimension.height)
			height = dimension.height;
			
		// remember the zoom center at the start of the gesture
		if( !mZooming ){
			// Converts the screen focus point into content coordinates using the current view
			// scale.
			mCenter.x= zoomView.left + detector.getFocusX()*zoomView.width()/dimension.width;
			mCenter.y= zoomView.top + detector.getFocusY()*zoomView.height()/dimension.height;
			mZooming= true;
		}
		
		float unitX= mCenter.x*width/dimension.width;
		float unitY= mCenter.y*height/dimension.height;		
		// Places the view so the remembered center keeps the same relative position in the new
		// size, then shifts it by how far the current focus lies from that position so the content
		// follows the fingers.
		int startX= (int)(mCenter.x-unitX);
		int startY= (int)(mCenter.y-unitY);
		
		float offX= detector.getFocusX()*width/dimension.width;
		float offY= detector.getFocusY()*height/dimension.height;
		startX-= (int) (offX-unitX);
		startY-= (int) (offY-unitY);
		
		mState.setZoomView( startX, startY, width, height );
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
