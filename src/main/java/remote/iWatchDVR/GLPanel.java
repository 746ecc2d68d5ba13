/*
 * Hosts the video surface for a display activity and connects touch gestures, zooming and channel
 * layouts to a native renderer. Surface callbacks forward to NativeGLRender; once the peer reports
 * channels, surfaceCreated builds the Visuals layout and registers this view with the activity's
 * media dispatcher. Layout switches go through nextVisual under mLock, and DecideDrawLine records
 * whether grid lines must be redrawn on a later doRender. In zoom mode a ZoomState is created from
 * the view bounds on surfaceChanged and shared with both gesture listeners, and this panel
 * observes it so that every zoom or pan change requests a render.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Type.Size;

public class GLPanel extends SurfaceView implements SurfaceHolder.Callback, Observer {
	public static final String TAG = "__GLPanel__";
    public final static int RENDER = 0x60;
    private static int num = 0;


    /**
     * Draws the grid lines of the current layout; doRender keeps calling it until it reports
     * success.
     */
    protected SimpleVisualDrawing mDrawing = new SimpleVisualDrawing();
    protected Visuals mVisuals;
    protected ScaleGestureDetector mZoomScaleDetector;
    protected GLTouchGestureListener mTouchGestureListener;
    protected GLScaleGestureListener mZoomScaleGestureListener;
    protected DisplayActivity mContext;
    protected NativeGLRender mRender;
    protected GestureDetector mTouchDetector;
    protected boolean mZoom = false;
    private ZoomState mZoomState;
    /**
     * Guards mVisuals while nextVisual switches layouts.
     */
    final ReentrantLock mLock = new ReentrantLock();
    long mUpdate=0;
    int mUpdateI=0;
    boolean mHasFocus=false;

    public boolean mIsFirstRender=false;

    private boolean mNeedDrawLine = true;
    private boolean mInit = false;

    public GLPanel(Context context, AttributeSet attribute) {
        super(context, attribute);
        // The cast means the panel can only be inflated inside a DisplayActivity.
        mContext = (DisplayActivity) context;

        mRender = new NativeGLRender(this);
        mTouchGestureListener = new GLTouchGestureListener(mContext);
        mTouchDetector = new GestureDetector(mContext, mTouchGestureListener);
        getHolder().addCallback(this);

        // The listener's onTouch returns false except when it stops a PTZ move, so Android still
        // passes most events on to onTouchEvent below.
        this.setOnTouchListener(mTouchGestureListener);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The scale detector sees events first so pinches update the zoom view, and the tap/scroll
        // detector still receives every event.
        if (mZoom) {
            mZoomScaleDetector.onTouchEvent(e);
        }
        return mTouchDetector.onTouchEvent(e);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	System.gc();
    	Log.i(TAG,"surfaceCreated");
        // The renderer gets the surface before any layout is built, whether or not the peer is
        // ready.
        mRender.onSurfaceCreated(holder);
        if( mContext.getEvent() == null ){
        	Log.w(TAG, "surfaceCreated, context's Event is null");
        }
        else if(mContext.getMediaDispatcher() == null){
        	Log.w(TAG, "surfaceCreated, context's MeidaDispathcer is null");
        }else{
        	RemoteDVRApplication app= (RemoteDVRApplication)mContext.getApplication();        	
        	Peer peer= app.getPeer();
        	if( peer==null || mContext.Preparing() ){
                Log.w(TAG, "surfaceCreated, peer is not ready yet");
                // Clears the init flags so the panel starts fresh once the peer becomes ready.
                reset();
            }else{
            	PeerChannel[] channels= peer.getChannels();
            	
            	// Without channels there is nothing to lay out, so the dispatcher is not given
            	// this view.
            	if( channels==null || channels.length==0 ) return;
            	Preference preference= mContext.getPreference();
            	Log.i(TAG,"onSurfaceCreated" );
            	initializeVisual( channels.length, preference.getDivide(), preference.getVideoChbits() );
            	Log.i(TAG,"onSurfaceCreated__" );

            	// Registered only after initializeVisual, so the dispatcher never sees this view
            	// with null visuals on this path.
            	mContext.getMediaDispatcher().setGLView(this);              	
            	
            	// zoom view always starts from a single channel
            	if( mZoom && preference.getDivide()>1 ) 
            		nextVisual(1, 0);
            }
        }
    }

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    		mRender.onSurfaceChanged(holder, w, h);
    		
    		if( mZoom ){
    			// The zoom state is built once from the first surface size and kept across later
    			// size changes; it covers the whole view initially.
    			if( mZoomState == null ){
    				Rect zoomView= new Rect( getLeft(), getTop(), getRight(), getBottom() );
    				Size zoomDimension= new Size( getWidth(), getHeight() );
    				setZoomState( new ZoomState(zoomView, zoomDimension) );
    			}
    			
    			if( mZoomScaleDetector == null ){
    				mZoomScaleGestureListener = new GLScaleGestureListener(mContext, mZoomState);
            		mZoomScaleDetector = new ScaleGestureDetector(mContext, mZoomScaleGestureListener );
    			}
    			mTouchGestureListener.setZoomState(mZoomState);
    		}
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mRender.onSurfaceDestroyed(holder);
        if (mContext.getEvent() == null)
            Log.i(TAG, "context get events is null");
    }

    /**
     * Takes the same monitor as initializeVisual so the two flag updates are not interleaved.
     */
    public void reset() {
        synchronized(this) {
            mIsFirstRender = false;
            mInit = false;
        }
    }

    public NativeGLRender getRender() {
        return mRender;
    }
    
    public void doRender() {
        // The flag is cleared only when drawLine returns true, so failed line drawing is retried
        // on each render.
        if (mNeedDrawLine) {
            mNeedDrawLine = !drawLine();
        }         
    	
    	mRender.requestRender();
    }

    /**
     * Steps to the next page of the given grid size (1, 4, 9 or 16 cells); any other value is only
     * logged.
     */
    public void nextVisual( int divide ) {
    	if( mVisuals == null ) 
    		Log.i(TAG, "nextVisual: visuals is null.... -_-");
        else{
        	mLock.lock();
        	DecideDrawLine(divide);
        	
        	switch (divide) {
        	case 1:
        		mVisuals.next1x1Visual();
        		break;        
        	case 4:
        		mVisuals.next2x2Visual();
        		break;        
        	case 9:
        		mVisuals.next3x3Visual();
        		break;        
        	case 16:
        		mVisuals.next4x4Visual();
        		break;
        	default:
        		Log.i(TAG,"Upsupported divide: " +divide );
        	}
        	mLock.unlock();
        }
    }

    /**
     * Like nextVisual(divide) but jumps to a given visual, e.g. divide 1 with a channel index
     * shows that channel alone.
     */
    public void nextVisual( int divide, int visualID ) {
    	if( mVisuals != null ){
    		
    		mLock.lock();
    		DecideDrawLine(divide);
    		
        	switch (divide) {
        	case 1:
        		mVisuals.next1x1Visual(visualID);
        		break;
        		
        	case 4:
        		mVisuals.next2x2Visual(visualID);
        		break;
        		
        	case 9:
        		mVisuals.next3x3Visual(visualID);
        		break;
        		
        	case 16:
        		mVisuals.next4x4Visual(visualID);
        		break;
        	default:
        		Log.i(TAG,"Upsupported divide: " +divide );
        	}
        	mLock.unlock();
    	}
    }
    
    /**
     * Lines are redrawn only when the new grid differs from the preferred divide; switching to the
     * same divide as the preference leaves mNeedDrawLine false.
     */
    protected void DecideDrawLine(int divide) {
    	Preference preference= mContext.getPreference();
		mNeedDrawLine = divide!=preference.getDivide();			
    }

    public void initializeVisual(int channelCount, int divide, int lastvideoChbits) {
		Log.i(TAG, mContext.getLocalClassName() + ": initializeVisual, channel count=" + channelCount+ ", divide="+divide);
		synchronized(this) {
			// Screen orientation at this moment is fixed into the layout, and mNeedDrawLine forces
			// grid lines for the new layout.
			mVisuals = new Visuals(mContext, this, channelCount, this.getResources().getConfiguration().orientation, divide, lastvideoChbits);
			mNeedDrawLine = true;
			mInit = true;
		}
    }

    public Visuals getVisuals() {
        return mVisuals;
    }

    /**
     * Maps a touch to a channel by shifting it into viewport coordinates and testing each view
     * rectangle. Example: viewport x 10, touch x 110 gives ax 100, inside a view at X 0 with width
     * 200. Bounds are exclusive, so a touch on an edge matches nothing, and -1 means no view was
     * hit.
     */
    public int getTouchChannel(int divide, int visualID, int x, int y) {
		View[] view = mVisuals.getView(divide, visualID);
		int ch = -1;
		
		for (int i = 0; i < view.length; i++) {
			int ax = x - mRender.getViewPortX();
			int ay = y - mRender.getViewPortY();
			
			int sx = view[i].X();
			int ex = sx + view[i].Width();
			int sy = view[i].Y();
			int ey = sy + view[i].Height();
			
			if (ax > sx && ax < ex && ay > sy && ay < ey) {
				ch = view[i].Channel();
				break;
			}
		}
		
		return ch;
    }

    public void clean() {
        mRender.flush();
    }
    
    public boolean drawLine() {
    	return mDrawing.draw(mRender, mVisuals.getVisual());
    }
    

    public void setZoomable(boolean enable) {
        mZoom = enable;
    }
    
    public boolean isZoomable(){
    	return mZoom;
    }

    public void setZoomState( ZoomState state ){   	
    	// Detaches from the previous state so its changes no longer trigger renders here.
    	if( mZoomState != null )
    		mZoomState.deleteObserver(this);
    	
    	mZoomState = state;
    	mZoomState.addObserver(this);
    }
    
    public ZoomState getZoomState(){
    	return mZoomState;
    }
    
    /**
     * Called by ZoomState on any change; the data argument is ignored.
     */
    public void update(Observable observable, Object data){
    	mRender.requestRender();
    }
    
    public Size zoomDimension(){
    	return mZoomState.getZoomDimension();
    }
    
    public RectF zoomView(){
    	return mZoomState.getZoomView();
    }
}
