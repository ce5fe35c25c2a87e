/*
 * Shows a live camera feed from the PC on a SurfaceView, with panning, pinch zoom and fling
 * scrolling. activate sends a setup request, and each frame reply triggers the next frame request,
 * so frames arrive as a request-reply loop. onMessage decodes each image patch and paints it into
 * the shared _content bitmap, then notifies _lockContent. ContentThread waits on that same lock
 * and, on each wake-up, locks the surface canvas and calls onDraw, which draws _content offset by
 * (_x, _y) and scaled by _scale. Gestures and AnimationThread move the view only through setScale
 * and setScroll, which clamp against limits from adjustScrollValues and then request a redraw.
 */
package com.cybenex.PhoneMyPC;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

import com.cybenex.PhoneMyPC.Components.MTTouchListener;
import com.cybenex.PhoneMyPC.Components.TouchListener;

import java.util.Date;

public class LiveCamView extends SurfaceView implements SurfaceHolder.Callback, IProtocolReceiver, TouchListener.GestureReceiver
{
	static final String TAG = "PhoneMyPC.LiveCamView";
	
	
	Activity _parent = null;
	boolean _destroying = false;
	/**
	 * Sent as the second short of the setup request; activate forces it to 0 on hosted
	 * connections.
	 */
	int _quality = 2;
	/**
	 * Full-size frame assembled from received patches; onMessage, onError and surfaceDestroyed
	 * change it only while holding _lockContent, which is also ContentThread's wake-up signal.
	 */
	Bitmap _content = null;
	Object _lockContent = new Object();
	/**
	 * Surface size in screen pixels, set in surfaceChanged.
	 */
	int _width = 0;
	int _height = 0;
	/**
	 * Frame size in content pixels, taken from the setup response.
	 */
	int _contentWidth = 0;
	int _contentHeight = 0;
	/**
	 * Scroll range for _x and _y in content pixels; adjustScrollValues sets the left and top
	 * limits to 0 once a frame exists.
	 */
	int _scrollLeft = 1;
	int _scrollTop = 1;
	int _scrollWidth = 0;
	int _scrollHeight = 0;
	int _maxX = 0;
	int _maxY = 0;
	/**
	 * Content pixel shown at the surface's top-left corner; _scale is screen pixels per content
	 * pixel.
	 */
	int _x = 0;
	int _y = 0;
	float _scale = 1;
	/**
	 * Set while a fling runs so that onDraw skips the filtered paint.
	 */
	boolean _drawLowQuality = false;
	boolean _fingerDown = false;
	VelocityTracker _velocityTracker = new VelocityTracker();
	float _xTrackCache = 0;
	float _yTrackCache = 0;
	long _trackLastTime = 0;
	boolean _bTrackBallDown = false;
	
	SurfaceHolder _surfaceHolder = null;
	boolean _haveSurface = false;
	ContentThread _contentThread = null;
	AnimationThread _animationThread = null;
	
	public LiveCamView(Context context)
	{
		super(context);
		
		_parent = (Activity)context;
		setFadingEdgeLength(0);
		// A value of -1 defers to the quality measured by Net.
		if(App.interactQuality == -1)
			_quality = Net.GetConnectionQuality();
		else
			_quality = App.interactQuality;
		
		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback(this);

		setKeepScreenOn(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        
        // Both listeners report back to onGesture; multi-touch pinch comes from MTTouchListener on
        // API level 5 and later.
        if(App.ApiLevel < 5)
        	setOnTouchListener(new TouchListener(this));
        else
        	setOnTouchListener(new MTTouchListener(this));
        
        _bitmapPaint = new Paint();
        // Used only when drawing below scale 1 with nothing moving, and for snapshots.
        _bitmapPaint.setFlags(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	public int getQuality()
	{
		return _quality;
	}
	public void setQuality(int quality)
	{
		_quality = quality;
		
		// The new quality goes out with a fresh setup request.
		activate();
	}
	public void zoomIn()
	{
		float scale = _scale * App.zoomFactor;
		// Scales within 10% of 1 snap to exactly 1, e.g. 0.95 becomes 1.0, so zoom steps can
		// return to the unscaled view.
		if(scale > 0.9f && scale < 1.1f)
			scale = 1.0f;
		setScale(scale);
	}
	public void zoomOut()
	{
		float scale = _scale * (1.0f / App.zoomFactor);
		if(scale > 0.9f && scale < 1.1f)
			scale = 1.0f;
		setScale(scale);
	}
	public void adjustScale()
	{
		// Reapplies the cap and fit-to-screen rules against the current surface and frame sizes.
		setScale(_scale);
	}
	public Bitmap getSnapshot()
	{
		int w = _width;
		int h = _height;
		// The snapshot covers the visible area, shrunk to the scaled frame when that is smaller,
		// e.g. a 640x480 frame at scale 1 on an 800x1200 surface gives 640x480.
		if((_contentWidth * _scale) < _width)
			w = (int)(_contentWidth * _scale);
		if((_contentHeight * _scale) < _height)
			h = (int)(_contentHeight * _scale);
		// The extra 20 rows below the image hold the caption, drawn at baseline h + 14.
		Bitmap snapshot = Bitmap.createBitmap(w, h + 20, Bitmap.Config.RGB_565);
		Rect dest = new Rect(0, 0, w, h);
		// Source rectangle in content pixels: screen size divided by scale, starting at the
		// current offset.
		Rect src = new Rect(_x, _y, (int)(_x + (w / _scale)), (int)(_y + (h / _scale)));
		Canvas c = new Canvas(snapshot);
		synchronized(_lockContent)
		{
			c.drawBitmap(_content, src, dest, _bitmapPaint);
		}
		
		Paint textPaint = new Paint();
		textPaint.setTextSize(12);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		c.drawText("PhoneMyPC Snapshot of " + Net.PCName + " on " + new Date().toLocaleString(), 10, h + 14, textPaint);
		return snapshot;
	}
	public void activate()
	{
		if(Net.IsHostedConnection())
			_quality = 0;
		
		// Registering before sending makes the setup reply reach this view's onMessage; send
		// failures are ignored.
		Net.SetListener(this);
		try { Net.SendMessage(Com.Tags.ViewCamLive_Setup_Request, new short[] { 0, (short)_quality}); } catch (Exception ex) {}
	}
	public void refreshSettings()
	{
		redraw();
	}
	public void onGesture(int what, TouchListener listener)
	{
		switch(what)
		{
			case TouchListener.BegPan1:
				_velocityTracker.reset();
				_fingerDown = true;
				break;
				
			case TouchListener.ConPan1:
			case TouchListener.EndPan1:
				// Previous minus current finger position, so the content follows the finger;
				// dividing by scale turns screen pixels into content pixels, e.g. a 10 px drag at
				// scale 2 moves 5.
				int dx = listener.lastX - listener.x[0];
				int dy = listener.lastY - listener.y[0];
				int scaleDx = (int)(dx / _scale);
				int scaleDy = (int)(dy / _scale);
				
				_velocityTracker.add(scaleDx, scaleDy);
				
				// on release, let the view keep sliding with the tracked velocity
				if(what == TouchListener.EndPan1)
				{
					_fingerDown = false;
					// The release event itself does not scroll; the tracked velocity is handed to
					// AnimationThread instead.
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else
					setScroll(_x + scaleDx, _y + scaleDy);
				break;
				
			case TouchListener.BegZoom:
				_fingerDown = true;
				originalScale = _scale;
				_accumX = 0;
				break;
			case TouchListener.ConZoom:
			case TouchListener.EndZoom:
				float preScale = _scale;
				// New scale is the starting scale times the ratio of current to initial finger
				// extents, e.g. 1.0 with extents 100+100 growing to 150+150 gives 1.5.
				_scale = (float)originalScale * ((float)listener.extentX + (float)listener.extentY) / ((float)listener.downExtentX + (float)listener.downExtentY);
				if(_scale > 10)
					_scale = 10;
				else if(_contentWidth > 0 && (_contentWidth * _scale) < _width && (_contentHeight * _scale) < _height)
				{
					float widthScale = ((float)_width) / ((float)_contentWidth);
					float heightScale = ((float)_height) / ((float)_contentHeight);
					_scale = Math.min(widthScale, heightScale);
				}
				// Keeps the view centre fixed: centre is _x + width/(2*preScale), new left is
				// centre - width/(2*scale); width 800, _x 100, scale 1 to 2 gives 100+400-200 =
				// 300.
				int xx = (int) (_x + (_width / (2 * preScale)) - (_width / (2 * _scale)));
				int yy = (int) (_y + (_height / (2 * preScale)) - (_height / (2 * _scale)));
				// Adds the pan made by moving the pinch centre, converted to content pixels.
				dx = (int)(((float)listener.lastCenterX) - listener.centerX);
				dy = (int)(((float)listener.lastCenterY) - listener.centerY);
				xx += dx / _scale;
				yy += dy / _scale;
				
				// Limits must match the new scale before setScroll clamps the offset.
				adjustScrollValues();
				if(what == TouchListener.EndZoom)
					_fingerDown = false;
				setScroll(xx, yy);
				break;
				
			case TouchListener.DoubleTap2:
				// Content pixel at the view centre; after resetting to scale 1, subtracting half
				// the surface keeps it centred. This skips setScale's fit rule, which onDraw
				// reapplies when the frame no longer fills the surface.
				int nx = _x + (int)((_width / 2) / _scale);
				int ny = _y + (int)((_height / 2) / _scale);
				
				_scale = 1;
				nx -= _width / 2;
				ny -= _height / 2;
				adjustScrollValues();
				
				setScroll(nx, ny);
		}
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		_width = width;
		_height = height;
		
		// Reclamps the offset for the new size and resends the setup request.
		adjustScrollValues();
		setScroll(_x, _y);
		activate();
	}
	private void adjustScrollValues()
	{
		if(_content != null)
		{
			_scrollLeft = 0;
			_scrollTop = 0;
			// Scroll limit is frame size minus the visible part in content pixels, floored at 0,
			// e.g. 1280 at scale 2 on 800 wide gives 1280-400 = 880.
			_scrollWidth = _contentWidth - (int)(_width / _scale);
			_scrollHeight = _contentHeight - (int)(_height / _scale);
			if(_scrollWidth < 0)
				_scrollWidth = 0;
			if(_scrollHeight < 0)
				_scrollHeight = 0;
			
			_maxX = _contentWidth - (int)(_width / _scale);
			_maxY = _contentHeight - (int)(_height / _scale);
			if(_maxX < 0)
				_maxX = 0;
			if(_maxY < 0)
				_maxY = 0;
			// Only the upper bound is enforced here; setScroll enforces the lower one.
			if(_x > _scrollWidth)
				_x = _scrollWidth;
			if(_y > _scrollHeight)
				_y = _scrollHeight;
		}
	}
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Lets onMessage process frames again after a previous destroy.
		_destroying = false;
		
		// ContentThread waits on _lockContent itself, so notifies from onMessage and redraw wake
		// it.
		_contentThread = new ContentThread(_surfaceHolder, this, _lockContent);
		_animationThread = new AnimationThread(this);
		
		_animationThread.start();
		_contentThread.start();
	}
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		boolean retry = true;
		// stopRunning notifies each thread so a pending wait returns and its loop exits before the
		// join below.
		_contentThread.stopRunning();
		_animationThread.stopRunning();
		_destroying = true;
		// Host and audio teardown happen only if this view is still the network listener.
		if(Net.GetListener() == this)
		{
			App.resetHost(false);
			if(App.Audio != null)
			{
				App.Audio.destroy();
				App.Audio = null;
			}
		}
		try
		{
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
		catch(Exception ex)
		{
			
		}
		
		// Drops the canvas's reference to the bitmap about to be recycled.
		_canvas = new Canvas();
		// Join is retried until it completes without interruption.
		while(retry)
		{
			try
			{
				_contentThread.join();
				// under the lock, as the network thread draws into _content under it
				synchronized(_lockContent)
				{
					if(_content != null)
						_content.recycle();
					_content = null;
				}
				retry = false;
			}
			catch(InterruptedException e)
			{
				
			}
		}
	}
	private void redraw()
	{
		synchronized(_lockContent)
		{
			// ContentThread holds this lock except inside wait(), so entering the block waits
			// until it is idle and the notify reaches it rather than arriving during a draw.
			_lockContent.notify();
		}
	}
	Paint _bitmapPaint;
	@Override
	public void onDraw(Canvas c)
	{
		if(_content != null)
		{
			// When the frame does not fill the surface or the offset is out of range, paint a grey
			// background and recompute scale and offset.
			if((_contentWidth * _scale) < _width || (_contentHeight * _scale) < _height || _x < 0 || _y < 0 || _x > (_contentWidth - (_width / _scale)) || _y > (_contentHeight - (_height / _scale)))
			{
				c.drawColor(Color.rgb(64, 64, 64));
				setScale(_scale); // keep old scale
			}
	    	Matrix m = new Matrix();
	    	
	    	// Maps content pixel (px, py) to screen ((px - _x) * scale, (py - _y) * scale).
	    	m.setTranslate(-_x, -_y);
	    	m.postScale(_scale, _scale);
	    	// Filtering is skipped at scale 1 or above and during motion.
	    	if(_scale >= 1 || _drawLowQuality || _fingerDown)
	    		c.drawBitmap(_content, m, null);
	    	else
	    		c.drawBitmap(_content, m, _bitmapPaint);
		}
	}
	boolean bErrored = false;
	public void onError(Exception ex)
	{
		// The message and greying happen once per view, on the first error.
		if(!bErrored)
		{
			bErrored = true;
			Utility.ShowSimpleMessage(getContext(), "Network Error", "The connection to the PC has been lost. Press the Back button when you wish to try again.");
			
			synchronized(_lockContent)
			{
				// grey out the last frame
				if(_content != null)
				{
					Canvas c = new Canvas(_content);
					Paint paint = new Paint();
					ColorMatrix cm = new ColorMatrix();
					// Saturation 0 gives greyscale; the frame is drawn onto itself through the
					// filter.
					cm.setSaturation(0);
					ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
					paint.setColorFilter(f);
					c.drawBitmap(_content, 0, 0, paint);
					redraw();
				}
			}
		}
	}
	/**
	 * Reused by onMessage for each patch instead of allocating per frame.
	 */
	short[] _shorts = new short[3];
	Rect _rect = new Rect();
	Canvas _canvas = new Canvas();
	/**
	 * Filled with the map keys when sources are listed; setAudioSource maps the chosen index back
	 * through it.
	 */
	String[] _audioGuids = null;
    public void onMessage(Message msg)
    {
    	// After surfaceDestroyed, messages are only returned to the pool.
    	if(_destroying)
    	{
    		if(msg != null)
    			msg.destroy();
    		return;
    	}
    	Bitmap bit = null;
    	try
    	{
			// list of available audio sources
			if(msg.Tag == Com.Tags.EnumerateAudioSources_Response)
			{
				try
				{
					String[] names = msg.Values.values().toArray(new String[0]);
					_audioGuids = msg.Values.keySet().toArray(new String[0]);
					
					((ActHost_VideoSource)_parent).selectAudioSource(names);
				}
				catch(Exception ex)
				{
					Log.e(TAG, "onMessage.EnumerateAudioSources: " + ex.toString());
				}
			}
			// audio data
			else if(msg.Tag == Com.Tags.AudioSource_Data)
			{
				if(App.Audio != null)
				{
					App.Audio.write(msg);
				}
			}
			else
			{
				if(msg.Tag == Com.Tags.ViewCamLive_Response || msg.Tag == Com.Tags.ViewCamLive_Setup_Response)
				{
					if(Net.IsHostedConnection())
					{
						// On hosted connections the next request waits 500 ms on a separate thread
						// and is sent only if Net.GetState() still returns 4.
						new Thread(new Runnable()
						{
							public void run()
							{
								try
					    		{
					    			Thread.sleep(500);
					    		}
					    		catch(InterruptedException e)
					    		{
					    			
					    		}
					    		if(Net.GetState() == 4)
					    			Net.SendMessage(Com.Tags.ViewCamLive_Request);
							}
						}).start();						
					}
					else
						Net.SendMessage(Com.Tags.ViewCamLive_Request);
				}
				// A zero width in short 2 means the reply holds no image; only the follow-up
				// request is sent.
				if(msg.ShortData.data[2] != 0)
				{
					bit = BitmapFactory.decodeByteArray(msg.Data.data, 0, msg.Data.size);
					// Patch position and size in content pixels.
					int x = msg.ShortData.data[0];
					int y = msg.ShortData.data[1];
					int w = msg.ShortData.data[2];
					int h = msg.ShortData.data[3];


					synchronized(_lockContent)
					{
						// tag 84 carries the full frame and sets the content size
						if(msg.Tag == Com.Tags.ViewCamLive_Setup_Response)
						{
							_contentWidth = w;
							_contentHeight = h;
						
							if(_content != null)
							{
								// The existing bitmap is kept when the frame size is unchanged,
								// otherwise replaced.
								if(_content.getWidth() != _contentWidth || _content.getHeight() != _contentHeight)
								{
									_content.recycle();
									_content = Bitmap.createBitmap(_contentWidth, _contentHeight, Bitmap.Config.RGB_565);
								}
							}
							else
								_content = Bitmap.createBitmap(_contentWidth, _contentHeight, Bitmap.Config.RGB_565);
							
							adjustScrollValues();
						}
						else if(_content == null)
							return;
						_canvas.setBitmap(_content);
						_rect.left = x;
						_rect.top = y;
						_rect.right = x + w;
						_rect.bottom = y + h;
						
						// A null source rectangle draws the whole decoded patch, stretched into
						// _rect.
						_canvas.drawBitmap(bit, null, _rect, null);
						_lockContent.notify();
					}
				}
			}
    	}
    	catch(Exception ex)
    	{
    		// Exceptions are logged with the full stack trace and not rethrown.
    		String ex_str = "";
    		java.lang.StackTraceElement[] ste = ex.getStackTrace();
    		for(int i = 0; i < ste.length; i++)
    			ex_str += ste[i].toString() + "\n";
    		Log.e(TAG, "onMessage: " + ex.toString() + " - " + ex_str);
    	}
    	finally
    	{
    		// Returns the message to the pool and frees the decoded patch on every path, then asks
    		// for garbage collection.
    		msg.destroy();
    		if(bit != null && bit.isRecycled() == false)
    			bit.recycle();
    		System.gc();
    	}
    }
    public void setAudioSource(int idx)
    {
    	// Needs App.Audio set and a prior source listing; sends rate, bits and channels as shorts
    	// with the chosen source's key as text.
    	Net.SendMessage(Com.Tags.AudioSource_Begin, new short[] { (short)App.Audio.SampleRate, (short)App.Audio.BitsPerSample, (short)App.Audio.Channels }, "device:" + _audioGuids[idx]);
    }

    /**
     * Scale at pinch start, used as the base in ConZoom and EndZoom.
     */
    float originalScale = 0;
    int _mods = 0;
    int _accumX = 0;
    int _accumY = 0;
    boolean panDirectionFound = false;
    int panDirection = 0;
    
    /**
     * Same cap and fit rules as the pinch gesture, then recentres around the old view centre.
     */
    private void setScale(float newScale)
    {
    	float preScale = _scale;
		_scale = newScale;
		if(_scale > 10)
			_scale = 10;
		else if(_contentWidth > 0 && (_contentWidth * _scale) < _width && (_contentHeight * _scale) < _height)
		{
			float widthScale = ((float)_width) / ((float)_contentWidth);
			float heightScale = ((float)_height) / ((float)_contentHeight);
			_scale = Math.min(widthScale, heightScale);
		}
		int xx = (int) (_x + (_width / (2 * preScale)) - (_width / (2 * _scale)));
		int yy = (int) (_y + (_height / (2 * preScale)) - (_height / (2 * _scale)));
		
		adjustScrollValues();
		setScroll(xx, yy);
    }
	/**
	 * Clamps to the scroll range, e.g. with range 0 to 880, -5 becomes 0 and 900 becomes 880.
	 */
	private void setScroll(int x, int y)
	{
		if(x < _scrollLeft)
			x = _scrollLeft;
		if(y < _scrollTop)
			y = _scrollTop;
		int boundedX = x > _scrollWidth ? _scrollWidth : x;
		int boundedY = y > _scrollHeight ? _scrollHeight : y;
		_x = boundedX;
		_y = boundedY;

		redraw();
	}
	/**
	 * Render thread; it holds the shared lock for its whole loop, releasing it only inside wait(),
	 * so patch writes in onMessage never overlap a draw.
	 */
	class ContentThread extends Thread
	{
		private boolean _run = true;
		LiveCamView _view = null;
		Object _syncStart = null;
		private SurfaceHolder _surfaceHolder;
		
		public ContentThread(SurfaceHolder surfaceHolder, LiveCamView view, Object sync)
		{
			_surfaceHolder = surfaceHolder;
			_view = view;
			_syncStart = sync;
		}
		public void stopRunning()
		{
			_run = false;
			synchronized(_syncStart)
			{
				_syncStart.notify();
			}
		}
		@Override
		public void run()
		{
			synchronized(_syncStart)
			{
				while(_run)
				{
					Canvas c = null;
		    		try
		    		{
		    			try
		    			{
		    				_syncStart.wait();
		    			}
		    			catch(InterruptedException e)
		    			{
		    				
		    			}
			    		// Rechecked after waking so a stop request does not lock the canvas.
			    		if(_run)
			    		{
			    			c = _surfaceHolder.lockCanvas(null);
							_view.onDraw(c);
			    		}
		    		}
		    		finally
		    		{
		    			// Posting in finally releases the surface even if onDraw throws.
		    			if(c != null)
		    				_surfaceHolder.unlockCanvasAndPost(c);
		    		}
				}
			}
		}
	}
	/**
	 * Fling scroller: each step moves by velocity/50 content pixels, decays velocity by 0.85 and
	 * sleeps 20 ms, stopping once both decayed values are under 50; 1000 moves 20, then 17, for 19
	 * steps.
	 */
	class AnimationThread extends Thread
	{
		LiveCamView _view;
		float _vX, _vY;
		
		boolean _run = true;
		boolean _valid = false;
		
		Object _syncStart = new Object();
		
		public AnimationThread(LiveCamView view)
		{
			_view = view;
		}
		public void stopRunning()
		{
			_run = false;
			synchronized(_syncStart)
			{
				_syncStart.notify();
			}
		}
		/**
		 * While a fling runs, a new velocity simply replaces the current one; the thread is woken
		 * only when it was idle.
		 */
		public void setVelocity(float vX, float vY)
		{
			_vX = vX;
			_vY = vY;
			_drawLowQuality = true;
			
			if(_valid == false)
			{
				_valid = true;
				synchronized(_syncStart)
				{
					_syncStart.notify();
				}
			}
		}
		@Override
		public void run()
		{
			while(_run)
			{
				if(_valid)
				{
					float vx = _vX * 0.85f;
					float vy = _vY * 0.85f;
					if(Math.abs(vx) < 50 && Math.abs(vy) < 50)
					{
						_valid = false;
						_drawLowQuality = false;
					}
					// Moves by the velocity from before this step's decay; the int cast truncates
					// the fraction.
					_view.setScroll((int)(_view._x + (_vX / 50)), (int)(_view._y + (_vY / 50)));
					_vX = vx;
					_vY = vy;
					// No sleep after the final step, so the thread goes straight back to waiting.
					if(_valid)
					{
						try
						{
							Thread.sleep(20);
						}
						catch(InterruptedException e)
						{
							
						}
					}
				}
				else
				{
					synchronized(_syncStart)
					{
						try
						{
							// Checked under the lock, so a wake-up sent since the check above is
							// not lost.
							if(!_valid && _run)
								_syncStart.wait();
						}
						catch(InterruptedException e)
						{
							
						}
					}
				}
			}
		}
	}
}
