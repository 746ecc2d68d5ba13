/*
 * Builds the camera layouts for one DVR channel count and pages through them. Each grid size (1,
 * 4, 9 or 16 cells) gets an array of Visual pages, all cut from one rectangle taken from the GL
 * panel. The shared Preference stores the current grid size (divide), the page index (visual ID)
 * and the video and audio channel masks. nextVisual and the next*Visual(id) methods always write
 * all four together, and the mask comes from getVideoChbits over the chosen page. When the mask
 * changes, sendMessageForNextVisual posts PEERSTREAM_SET_CHANNELS_MASK to the activity's Event so
 * the stream can be told.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.Log;

public class Visuals {

	public static final String TAG = "__Visuals__";
	
	/**
	 * Cast from the constructor's Context; it supplies the Preference here and the Event used to
	 * send mask changes.
	 */
	protected DisplayActivity mContext;
	
	// contain all camera views
	protected Visual[] m1x1Visual;
	/**
	 * Each array element is one page of its grid; the 2x2, 3x3 and 4x4 arrays hold ceil(channels /
	 * cells) pages.
	 */
	protected Visual[] m2x2Visual;
	protected Visual[] m3x3Visual;
	protected Visual[] m4x4Visual;
	
	// remember channels in preference
	protected Preference mPreference;

	// memory channel total number
	int mChannels;
	
	/**
	 * Only a portrait or landscape orientation builds any layout. Any other orientation, or a
	 * channel count other than 4, 8, 9, 10, 16, 20 or 32, leaves the layout arrays null.
	 */
	Visuals(Context context, GLPanel glView, int channels, int orientation, int divide, int videoChbits) {
		
		// The context must be a DisplayActivity, or this cast throws ClassCastException.
		mContext = (DisplayActivity)context;
		mChannels = channels;
		mPreference = mContext.getPreference();

		int x = 0, y = 0, w = 0, h = 0;
		switch (orientation) {
			
		case Configuration.ORIENTATION_PORTRAIT:
			x = 0;
			y = 0;
			w = glView.getWidth();
			// Portrait uses the full panel width at a 4:3 height from the top, e.g. width 480
			// gives h 360.
			h = w * 3 / 4;
			break;
			
		case Configuration.ORIENTATION_LANDSCAPE:
			h = glView.getHeight();
			// Because h equals the panel height, w works out to the panel width and x to 0, e.g.
			// 800x480 gives w 800, x 0.
			w = h * glView.getWidth() / glView.getHeight();
			x = (glView.getWidth() - w) / 2;
			y = 0;
			break;
			
		default:
			Log.i(TAG, "unsupport rotation");
			return;
		}

		// 8 and 9 channels share one layout set; 4 channels builds no 3x3 or 4x4 set, and 8 or 9
		// builds no 4x4 set, so those arrays stay null.
		switch (channels) {
		case 4:
			Initialize4Channels(x, y, w, h);
			break;
			
		case 8:
		case 9:
			Initialize8Channels(x, y, w, h);
			break;

		case 10:
			Initialize10Channels(x, y, w, h);
			break;
			
		case 16:
			Initialize16Channels(x, y, w, h);
			break;

		case 20:
			Initialize20Channels(x, y, w, h);
			break;
			
		case 32:
			Initialize32Channels(x, y, w, h);
			break;
		}
	}
	
	protected void Init1x1(int x, int y, int w, int h) {
		int div = 1;				// 1 view divide
		int stride = 1;			// 1 views per line
		
		// One page per channel, and page i starts at channel i.
		m1x1Visual = new Visual[mChannels];
		for (int i = 0; i < m1x1Visual.length; i++)
			m1x1Visual[i] = new Visual(i, div, stride, x, y, w, h, 1, mChannels);
	}

	protected void Init2x2(int x, int y, int w, int h) {
		int div = 4;				// 4 view divide
		int stride = 2;				// 2 views per line
		
		// Pages start at channels 0, 4, 8 ...; e.g. 10 channels gives ceil(10/4) = 3 pages, the
		// last only partly filled.
		int nMultiple = (int)Math.ceil((double)mChannels/div);
		
		m2x2Visual = new Visual[nMultiple];
		for (int i = 0; i < m2x2Visual.length; i++)
			m2x2Visual[i] = new Visual(i * div, div, stride, x, y, w, h, 4, mChannels);
	}
	
	protected void Init3x3(int x, int y, int w, int h) {
		int div = 9;				// 9 view divide
		int stride = 3;				// 3 views per line
		// The page count uses 9 cells, but every count except 9 starts page i at channel i * 8.
		// For example, 32 channels gives ceil(32/9) = 4 pages starting at 0, 8, 16 and 24.
		int nMultiple = (int)Math.ceil((double)mChannels / div);		

		m3x3Visual = new Visual[nMultiple];
		for (int i = 0; i < m3x3Visual.length; i++) {
			switch (mChannels) {
			case 8: m3x3Visual[i] = new Visual(i * 8, div, stride, x, y, w, h, 8, mChannels); break;
			case 9: m3x3Visual[i] = new Visual(i * 9, div, stride, x, y, w, h, 9, mChannels); break;
			case 10: m3x3Visual[i] = new Visual(i * 8, div, stride, x, y, w, h, 8, mChannels); break;
			case 16: m3x3Visual[i] = new Visual(i * 8, div, stride, x, y, w, h, 8, mChannels); break;
			case 20: m3x3Visual[i] = new Visual(i * 8, div, stride, x, y, w, h, 8, mChannels); break;
			case 32: m3x3Visual[i] = new Visual(i * 8, div, stride, x, y, w, h, 8, mChannels); break;
			}
		}
	}

	protected void Init4x4(int x, int y, int w, int h) {
		int div = 16;				// 16 view divide
		int stride = 4;				// 4 views per line
		int nMultiple = (int)Math.ceil((double)mChannels/div);
		
		m4x4Visual = new Visual[nMultiple];
		for (int i = 0; i < m4x4Visual.length; i++)
			m4x4Visual[i] = new Visual(i * div, div, stride, x, y, w, h);
	}

	protected void Initialize4Channels(int x, int y, int w, int h) {
		Init1x1(x, y, w, h);
		Init2x2(x, y, w, h);	
	}	

	protected void Initialize8Channels(int x, int y, int w, int h) {
		Init1x1(x, y, w, h);
		Init2x2(x, y, w, h);
		Init3x3(x, y, w, h);
	}
	
	protected void Initialize10Channels(int x, int y, int w, int h) {
		Init1x1(x, y, w, h);
		Init2x2(x, y, w, h);
		Init3x3(x, y, w, h);
		Init4x4(x, y, w, h);
	}
	
	protected void Initialize16Channels(int x, int y, int w, int h) {
		Init1x1(x, y, w, h);
		Init2x2(x, y, w, h);
		Init3x3(x, y, w, h);
		Init4x4(x, y, w, h);
	}

	protected void Initialize20Channels(int x, int y, int w, int h) {
		Init1x1(x, y, w, h);
		Init2x2(x, y, w, h);
		Init3x3(x, y, w, h);
		Init4x4(x, y, w, h);
	}

	protected void Initialize32Channels(int x, int y, int w, int h) {
		Init1x1(x, y, w, h);
		Init2x2(x, y, w, h);
		Init3x3(x, y, w, h);
		Init4x4(x, y, w, h);
	}
	
	public void next1x1Visual() {
		// Always posts the mask message, while the other no-argument variants post only when the
		// video mask changed.
		nextVisual(mPreference.getDivide(), 1);
		sendMessageForNextVisual();
	}
	
	public void next2x2Visual() {
		// The old mask is kept so that the stream message is skipped when the new page shows the
		// same channels.
		int old = mPreference.getVideoChbits();
		
		nextVisual(mPreference.getDivide(), 4);

		if (old != mPreference.getVideoChbits()) {
			sendMessageForNextVisual();
		}
	}

	public void next3x3Visual() {
		int old = mPreference.getVideoChbits();
		
		nextVisual(mPreference.getDivide(), 9);

		if (old != mPreference.getVideoChbits()) {
			sendMessageForNextVisual();
		}
	}

	public void next4x4Visual() {
		int old = mPreference.getVideoChbits();
		
		nextVisual(mPreference.getDivide(), 16);

		if (old != mPreference.getVideoChbits()) {
			sendMessageForNextVisual();
		}
	}
	
	public void next1x1Visual(int id) {
		int old = mPreference.getVideoChbits();
		
		// Out-of-range ids wrap around. With 16 channels, id 16 becomes 0 and id -1 becomes 15.
		if (id >= m1x1Visual.length)
			id = 0;
		else if (id < 0)
			id = m1x1Visual.length - 1;

		mPreference.setDivide(1);
		mPreference.setVideoChbits(getVideoChbits(1, id));
		// when next channels, video and audio at the same time
		mPreference.setAudioChBits(mPreference.getVideoChbits());
		mPreference.setVisualID(id);
		
		if (old != mPreference.getVideoChbits()) {
			// The message is sent only when the page's single cell holds a real channel (not
			// negative).
			if (m1x1Visual[mPreference.getVisualID()].Views()[0].Channel() >= 0)
				sendMessageForNextVisual();
		}
	}
	
	public void next2x2Visual(int id) {
		int old = mPreference.getVideoChbits();
		
		if (id >= m2x2Visual.length)
			id = 0;
		else if (id < 0)
			id = m2x2Visual.length - 1;

		mPreference.setDivide(4);
		mPreference.setVideoChbits(getVideoChbits(4, id));
		// In multi-cell grids the audio mask is cleared; only single view carries audio.
		mPreference.setAudioChBits(0);
		mPreference.setVisualID(id);
		
		if (old != mPreference.getVideoChbits())
			sendMessageForNextVisual();
	}

	public void next3x3Visual(int id) {
		int old = mPreference.getVideoChbits();
		
		if (id >= m3x3Visual.length)
			id = 0;
		else if (id < 0)
			id = m3x3Visual.length - 1;

		mPreference.setDivide(9);
		mPreference.setVideoChbits(getVideoChbits(9, id));
		mPreference.setAudioChBits(0);
		mPreference.setVisualID(id);
		
		if (old != mPreference.getVideoChbits())
			sendMessageForNextVisual();
	}

	public void next4x4Visual(int id) {
		int old = mPreference.getVideoChbits();
		
		if (id >= m4x4Visual.length)
			id = 0;
		else if (id < 0)
			id = m4x4Visual.length - 1;

		mPreference.setDivide(16);
		mPreference.setVideoChbits(getVideoChbits(16, id));
		mPreference.setAudioChBits(0);
		mPreference.setVisualID(id);
		
		if (old != mPreference.getVideoChbits())
			sendMessageForNextVisual();
	}
	
	/**
	 * When the grid size changes, this picks the page in the new grid that contains the first
	 * channel of the current page. When it stays the same, it advances to the next page and wraps
	 * to 0. In both cases it then stores the new divide, masks and page in Preference.
	 */
	protected void nextVisual(int oldDivide, int newDivide) {
		synchronized (this) {
			int id = mPreference.getVisualID(), newID = 0;

			// get the new visual set
			Visual[] newVisual = null;
			switch (newDivide) {
			case 1: newVisual = m1x1Visual; break;
			case 4: newVisual = m2x2Visual; break;
			case 9: newVisual = m3x3Visual; break;
			case 16: newVisual = m4x4Visual; break;
			}
			
			// get the old visual set
			Visual[] oldVisual = null;
			switch (oldDivide) {
			case 1: oldVisual = m1x1Visual; break;
			case 4: oldVisual = m2x2Visual; break;
			case 9: oldVisual = m3x3Visual; break;
			case 16: oldVisual = m4x4Visual; break;
			}
			
			// divide changed: find the new visual containing the current first channel
			if (oldDivide != newDivide) {
				// Requires oldDivide to name a built set and id to be valid for it.
				int ch = oldVisual[id].Views()[0].Channel();
				
				for (int i = 0; i < newVisual.length; i++) {
					// Scans from the end for the last cell with a non-negative channel, so empty
					// trailing cells do not set the range's upper end.
					int usedViews = newVisual[i].Views().length;
					for (int j = usedViews - 1; j >= 0; j--) {
						if (newVisual[i].Views()[j].Channel() >= 0) {
							usedViews = j + 1;
							break;
						}
					}
					int firstChannel = newVisual[i].Views()[0].Channel();
					int lastChannel = newVisual[i].Views()[usedViews-1].Channel();

					// For example, a page with cells 8, 9, -1, -1 gives usedViews 2 and range
					// 8..9, so channel 9 selects it. If no page matches, newID stays 0.
					if (ch >= firstChannel && ch <= lastChannel) {
						newID = i;
						break;
					}
				}
			}
			else {
				// total uses the same ceiling that sized the page arrays. E.g. divide 4 with 10
				// channels gives 3 pages, so page 2 moves to 0.
				int total = (int)Math.ceil((double)mChannels / oldDivide);
				newID = (id + 1) % total;
				
				// keep the index inside the new visual set
				if (newID >= newVisual.length)
					newID = 0;
			}

			// goto next page and save for next use
			mPreference.setDivide(newDivide);
			// The mask is computed for the new page before the ID is saved. Audio mirrors video
			// only in single view, matching next1x1Visual(int).
			mPreference.setVideoChbits(getVideoChbits(newDivide, newID));
			mPreference.setAudioChBits(newDivide == 1 ? mPreference.getVideoChbits() : 0);
			mPreference.setVisualID(newID);
		}
	}

	protected void sendMessageForNextVisual() {
		// arg1 carries the video mask and arg2 the audio mask, which equals video in single view
		// and 0 otherwise.
		Message msg = Message.obtain();
		msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		msg.arg1 = mPreference.getVideoChbits();
		msg.arg2 = mPreference.getDivide() == 1 ? mPreference.getVideoChbits() : 0;
		mContext.getEvent().sendMessage(msg);
	}
	
	/* get channels_mask value using current visual */
	public int getVideoChbits(int divide, int id) {
		synchronized (this) {
			View view[] = getView(divide, id);
			if (view == null) {
				Log.e(TAG, "-_-");
			}
			
			int videoChbits = 0;
	
			// collect the bits of the channels shown in this visual; an empty cell (-1) has none
			for (int i = 0; i < view.length && view[i].Channel() < mChannels; i++)
				if (view[i].Channel() >= 0)
					videoChbits |= 1 << (view[i].Channel());
			
			return videoChbits;
		}
	}
	
	/**
	 * Reads the page from the stored divide and visual ID; any divide outside 1, 4, 9 and 16 logs
	 * and returns null.
	 */
	public View[] getView() {
		synchronized (this) {
			View[] g;
			
			switch (mPreference.getDivide()) {
			case 1: g = m1x1Visual[mPreference.getVisualID()].Views(); break;
			case 4: g = m2x2Visual[mPreference.getVisualID()].Views(); break;
			case 9: g = m3x3Visual[mPreference.getVisualID()].Views(); break;
			case 16: g = m4x4Visual[mPreference.getVisualID()].Views(); break;
			default: g = null; Log.e(TAG, "getView is null, divide=" + mPreference.getDivide()); break;
			}
			
			return g;
		}
	}
	
	public View[] getView(int divide, int id) {
		synchronized (this) {
			View[] g;
			
			switch (divide) {
			case 1: g = m1x1Visual[id].Views(); break;
			case 4: g = m2x2Visual[id].Views(); break;
			case 9: g = m3x3Visual[id].Views(); break;
			case 16: g = m4x4Visual[id].Views(); break;
			default: g = null; Log.e(TAG, "getView is null, divide=" + divide + ", visualID=" + id); break;
			}
			
			return g;
		}
	}
	
	public Visual getVisual() {
		synchronized (this) {
			Visual g;
			
			switch (mPreference.getDivide()) {
			case 1: g = m1x1Visual[mPreference.getVisualID()]; break;
			case 4: g = m2x2Visual[mPreference.getVisualID()]; break;
			// Unlike getView, a stored divide of 8 is also mapped to the 3x3 set.
			case 8:
			case 9: g = m3x3Visual[mPreference.getVisualID()]; break;
			case 16: g = m4x4Visual[mPreference.getVisualID()]; break;
			default: g = null; Log.e(TAG, "getVisual is null, divide=" + mPreference.getDivide()); break;
			}
			
			return g;
		}
	}
	
	public int getChannels() {
		return mChannels;
	}
}
