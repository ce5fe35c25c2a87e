/*
 * A SurfaceView that shows a remote PC screen streamed over the network and turns touch, pinch and
 * trackball input into mouse messages for that PC. onMessage runs on the network thread and paints
 * decoded image tiles into the full-size _content bitmap while holding _lockContent, then notifies
 * that lock. ContentThread sleeps on the same lock and repaints the whole surface through onDraw
 * on each notify, while AnimationThread keeps scrolling after a fling by calling setScroll with a
 * decaying velocity. surfaceCreated starts both threads, surfaceChanged records the size and sends
 * the setup request, and surfaceDestroyed stops the threads and frees the bitmaps. _x and _y hold
 * the content pixel at the view's top-left corner, so a view point p maps to content pixel _x + p
 * / _scale.
 */
package com.cybenex.PhoneMyPC;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

import com.cybenex.PhoneMyPC.Components.MTTouchListener;
import com.cybenex.PhoneMyPC.Components.TouchListener;

public class ViewVideoLiveView extends SurfaceView implements SurfaceHolder.Callback, IProtocolReceiver, TouchListener.GestureReceiver {
	Activity _parent = null;
	boolean _destroying = false;
	/**
	 * Added to every mouse position sent; this class never assigns them.
	 */
	int _xMouseOffset = 0, _yMouseOffset = 0;
	/**
	 * Full-size copy of the remote screen in RGB_565, created on a setup response and read or
	 * written only under _lockContent.
	 */
	Bitmap _content = null;
	/**
	 * Both the mutex for _content and the wake-up signal that ContentThread waits on.
	 */
	Object _lockContent = new Object();
	int _width = 0;
	int _height = 0;
	
	/**
	 * Remote screen size in content pixels, taken from the setup response.
	 */
	int _contentWidth = 0, _contentHeight = 0;
	/**
	 * Lowest (_scrollLeft/_scrollTop) and highest (_scrollWidth/_scrollHeight) allowed values of
	 * _x/_y; adjustScrollValues overwrites these starting values once content exists.
	 */
	int _scrollLeft = 1, _scrollTop = 1;
	int _scrollWidth = 0, _scrollHeight = 0;
	/**
	 * Largest offsets that keep the view inside the content with no margin; onMessage clamps its
	 * offsets to these.
	 */
	int _maxX = 0, _maxY = 0;
	int _x = 0, _y = 0;
	/**
	 * Cursor position in view pixels, kept between 0 and the view size.
	 */
	int _cursorX = 0, _cursorY = 0;
	boolean _showCursor = false;
	/**
	 * View pixels per content pixel; 2 means the remote screen is shown at double size.
	 */
	float _scale = 1f;
	boolean _suppressBitmapFiltering = false;
	
	VelocityTracker _velocityTracker = new VelocityTracker();
	
	boolean _bTrackBallDown = false;
	
	/**
	 * When true, scrolling may run half a view past each content edge, so either edge can reach
	 * the view centre.
	 */
	final boolean _useMargin = App.showPanMargin;

	/**
	 * Trackball movement not yet applied; keeps the fractions that the int casts drop so slow
	 * rolls still add up.
	 */
	float _xTrackCache = 0f, _yTrackCache = 0f;
	long _trackLastTime = 0;
	
	Bitmap _cursor = null;
	SurfaceHolder _surfaceHolder = null;
	boolean _haveSurface = false;
	ContentThread _contentThread = null;
	AnimationThread _animationThread = null;
	
	/**
	 * Sent with the setup request.
	 */
	int _winX=0, _winY=0;
	
	/**
	 * Scale when the pinch began, so each pinch step is computed from the start and errors do not
	 * compound.
	 */
	float originalScale = 0;
	int _mods = 0, _accumX = 0, _accumY = 0;
	boolean panDirectionFound = false;
	int panDirection = 0;
	
	boolean bErrored = false;	// True if we've currently encountered a network error
	
	/**
	 * onMessage fills it with the clamped scroll offset and the visible width in content pixels.
	 */
	short[] _shorts = new short[3];
	/**
	 * Reused for every tile so no Rect or Canvas is allocated per message; _canvas is bound to
	 * _content on each setup response.
	 */
	Rect _rect = new Rect();
	
	Canvas _canvas = new Canvas();
	
	/**
	 * Keys of the audio source map, read from the same map as the names shown, so a chosen index
	 * picks the matching key.
	 */
	String[] _audioGuids = null;
	
	Paint _bitmapPaint;

	public ViewVideoLiveView(Context context, int winx, int winy) {
		super(context);
		
		_winX = winx;
		_winY = winy;
		// The context must be an Activity; the cast fails otherwise.
		_parent = (Activity)context;
		
		setFadingEdgeLength(0);
		// register our interest in hearing about changes to our surface
		_surfaceHolder = getHolder();
		// Registers the callbacks that drive surfaceCreated, surfaceChanged and surfaceDestroyed.
		_surfaceHolder.addCallback(this);
		
		setKeepScreenOn(true);
		
		// Load the cursor bitmap as ARGB_4444
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		
		_cursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor, opts);
		
		// Allow the view to gain focus to manipulate the keyboard
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        
		// Below API level 5 only TouchListener is used, otherwise MTTouchListener; both report to
		// onGesture because they are given this view.
		if (App.ApiLevel < 5)
			this.setOnTouchListener(new TouchListener(this));
		else
			this.setOnTouchListener(new MTTouchListener(this));
		
		_bitmapPaint = new Paint();
        _bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	
	public void zoomIn() {
		// setScale applies the limits and keeps the view centre; the snap turns for example 0.95
		// into exactly 1.
		float scale = _scale * App.zoomFactor;
		if (scale > 0.90f && scale < 1.10f)		// Snap to 100%
			scale = 1f;
		
		setScale(scale);
	}
	
	public void zoomOut() {
		// Dividing by the zoom factor exactly reverses zoomIn, apart from the snap and the limits.
		float scale = _scale * (1f / App.zoomFactor);
		if (scale > 0.90f && scale < 1.10f)		// Snap to 100%
			scale = 1f;
		
		setScale(scale);
	}
	
	public void activate() {
		// Makes this view the receiver of all network messages before the first request goes out.
		Net.SetListener(this);
		
		try {
			// Each response in onMessage sends one new frame request, so sending two here keeps
			// two requests outstanding; send failures are ignored.
			Net.SendMessage(Com.Tags.ViewVideoLive_Setup_Request, new short[] { (short)_winX, (short)_winY, (short)_width, (short)_height });
			Net.SendMessage(Com.Tags.ViewVideoLive_Request);
			Net.SendMessage(Com.Tags.ViewVideoLive_Request);
		} catch (Exception ex) {}
	}
	
	@Override
	public void onGesture(int gestureKey, TouchListener listener) {
		// Gesture coordinates are in view pixels; each case maps them with _x + v / _scale, e.g.
		// _x = 100, _scale = 2, tap at 50 gives 125.
		int x = 0, y = 0, deviceX = 0, deviceY = 0;
		switch (gestureKey) {
		case TouchListener.LongPress1:
			// right-click
			if (_showCursor) {
				x = _cursorX;
				y = _cursorY;
			}
			else {
				x = listener.downX[0];
				y = listener.downY[0];
			}

			x = _x + (int)(x / _scale);		// Adjust position from onscreen coordinates to actual screen coordinates
			y = _y + (int)(y / _scale);

			Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[] { (short)(_xMouseOffset + x), (short)(_yMouseOffset + y) });
			Net.SendMessage(Com.Tags.MouseRightClick);
			break;
			
		case TouchListener.Tap1:
			// left-click
			if (_showCursor) {
				x = _x + (int)(_cursorX / _scale);
				y = _y + (int)(_cursorY / _scale);
			}
			else {
				x = _x + (int)(listener.x[0] / _scale);
				y = _y + (int)(listener.y[0] / _scale);
			}
			// The modifier state returned here is handed back to releaseModKeys after the click,
			// so the keys bracket just this one click.
			int mods = KeyState.pressModKeys();
			
			Net.SendMessage(Com.Tags.MouseLeftClick, new short[] { (short)(_xMouseOffset + x), (short)(_yMouseOffset + y) });
			
			KeyState.releaseModKeys(mods);
			break;
			
		case TouchListener.DoubleTap1:
			// left-doubleclick
			if (_showCursor) {
				x = _x + (int)(_cursorX / _scale);
				y = _y + (int)(_cursorY / _scale);
			}
			else {
				x = _x + (int)(listener.downX[0] / _scale);
				y = _y + (int)(listener.downY[0] / _scale);
			}

			// The two click messages carry no position, so the position message must go first.
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[] { (short)(_xMouseOffset + x), (short)(_yMouseOffset + y) });
			Net.SendMessage(Com.Tags.MouseLeftClick);
			Net.SendMessage(Com.Tags.MouseLeftClick);
			break;
			
		case TouchListener.BegPan1:
			// A new drag begins: forget the previous movement
			_velocityTracker.reset();
			break;
			
		case TouchListener.ConPan1:
		case TouchListener.EndPan1:
			// EndPan1 is the last move of a drag
			x = listener.lastX - listener.x[0];
			y = listener.lastY - listener.y[0];
			
			int scaledX = (int)(x / _scale);
			int scaledY = (int)(y / _scale);
			
			if (_showCursor) {
				// First, move cursor
				_cursorX -= x;
				_cursorY -= y;
				
				_velocityTracker.add(-x, -y);
				
				deviceX = _x + (int)(_cursorX / _scale);
				deviceY = _y + (int)(_cursorY / _scale);
				
				// At the screen edge the cursor stops and the view keeps scrolling
				if (_cursorX < 0) {
					_cursorX = 0;
					deviceX = _x;
					// The fling keeps going after the cursor stops, so the view scrolls on past
					// the screen edge.
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else if (_cursorX > _width) {
					_cursorX = _width;
					deviceX = _x + (int)(_cursorX / _scale);
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				if (_cursorY < 0) {
					_cursorY = 0;
					deviceY = _y;
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else if (_cursorY > _height) {
					_cursorY = _height;
					deviceY = _y + (int)(_cursorY / _scale);
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				
				Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[] { (short)(_xMouseOffset + deviceX), (short)(_yMouseOffset + deviceY) });
				
				// Moves during the drag ask for an unfiltered repaint and the final move for a
				// normal one.
				if (gestureKey != TouchListener.EndPan1)
					redrawUnfiltered();
				else
					this.redraw();
			}
			else {
				// Here the tracker gets content pixels; on EndPan1 that last delta only feeds the
				// fling velocity and is not scrolled directly.
				_velocityTracker.add(scaledX, scaledY);
				
				if (gestureKey == TouchListener.EndPan1)
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				else
					setScroll(_x + scaledX, _y + scaledY, true);
			}
			break;
			
		case TouchListener.BegZoom:
			// pinch start
			originalScale = _scale;
			_accumX = 0;
			break;
		
		case TouchListener.ConZoom:
		case TouchListener.EndZoom:
			// pinch change; EndZoom is the pinch release
			int oldDx = listener.downExtentX + listener.downExtentY;
			int newDx = listener.extentX + listener.extentY;
			float oldscale = _scale;
			float scale = originalScale * (float)newDx / (float)oldDx;
			
			// Movement of the pinch centre pans the view along with the zoom.
			x = listener.lastCenterX - listener.centerX;
			y = listener.lastCenterY - listener.centerY;
			
			_scale = scale;
			// Capped at 10x; zooming out stops where the whole screen fits, e.g. content 1600x1200
			// in 800x480 gives min(0.5, 0.4) = 0.4.
			if (_scale > 10f)	// Set maximum zoom factor
				_scale = 10f;
			else if (_contentWidth > 0 && _contentWidth * _scale < _width && _contentHeight * _scale < _height) {
				float scalex = (float)_width / (float)_contentWidth;
				float scaley = (float)_height / (float)_contentHeight;
				_scale = Math.min(scalex, scaley);
			}
			
			// Keeps the content point at the view centre fixed: with _x = 0, width 800 and scale
			// going from 1 to 2, xx = 0 + 400 - 200 = 200.
			int xx = (int)(_x + _width/(2f*oldscale) - _width/(2f*_scale));
			int yy = (int)(_y + _height/(2f*oldscale) - _height/(2f*_scale));
			
			xx += x / _scale;
			yy += y / _scale;
			
			// The bounds depend on _scale, so they must be recomputed before setScroll clamps to
			// them.
			adjustScrollValues();
			
			if (gestureKey != TouchListener.EndZoom)	// Draw unfiltered unless this update is the last in the series...
				setScroll(xx, yy, true);
			else
				setScroll(xx, yy, false);
			
			break;
		}
	}
	
	public void onConfigChange(Configuration newconfig) {
	}
	
	// Returns true if we should show the title bar
	public boolean showTitle() {
		return false;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Runs after surfaceCreated and again on every size change; each time the bounds are
		// recomputed and a new setup request is sent.
		_width = width;
		_height = height;
		
		// Make sure the scroll bars are up to date...
		adjustScrollValues();
		setScroll(_x, _y, false);
		
		activate();
	}
	
	private void adjustScrollValues() {
		// Without content the bounds cannot be worked out, so they keep their old values.
		if (this._content == null)
			return;
		
		if (_useMargin) {
			// Example with content 1600 wide, view 800 and scale 1: _x may run from -400 to 1200,
			// so either content edge can reach the view centre.
			_scrollLeft = -(int)(_width / _scale) / 2;
			_scrollTop = -(int)(_height / _scale) / 2;
	        _scrollWidth = (_contentWidth) - (int)(_width / _scale) / 2;
	        _scrollHeight = (_contentHeight) - (int)(_height / _scale) / 2;
	        if (_scrollWidth < 0) _scrollWidth = 0;
	        if (_scrollHeight < 0) _scrollHeight = 0;
    	}
		else {
			_scrollLeft = 0;
			_scrollTop = 0;
	        // Without the margin the same example allows 0 to 800, so the view never shows past
	        // the content.
	        _scrollWidth = _contentWidth - (int)(_width / _scale);
	        _scrollHeight = _contentHeight - (int)(_height / _scale);
	        if (_scrollWidth < 0) 
	        	_scrollWidth = 0;
	        
	        if (_scrollHeight < 0) 
	        	_scrollHeight = 0;
		}
        
        _maxX = _contentWidth - (int)(_width / _scale);
		_maxY = _contentHeight - (int)(_height / _scale);
		
		if (_maxX < 0)
			_maxX = 0;
		
		if (_maxY < 0)
			_maxY = 0;
        
        // Only the upper bounds are applied here; setScroll applies the lower ones.
        if (_x > _scrollWidth) _x = _scrollWidth;
        if (_y > _scrollHeight) _y = _scrollHeight;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this._destroying = false;
		// A Thread cannot be restarted, so each new surface gets new threads.
		_contentThread = new ContentThread(_surfaceHolder, this, this._lockContent);
		_animationThread = new AnimationThread(this);
		_animationThread.start();
		_contentThread.start();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops both threads before anything is freed; ContentThread wakes from its wait and
		// leaves its loop.
		_contentThread.stopRunning();
		_animationThread.stopRunning();
		
		this._destroying = true;
		
		// The session is torn down only if this view is still the network receiver; if another
		// receiver has been set, the connection is left alone.
		if (Net.GetListener() == this) {
			try {
				Net.SendMessage(Com.Tags.MouseLeftUp);
				Net.SendMessage(Com.Tags.Reset);
			} catch (Exception ex) {}
			App.resetHost(false);
			
			if (App.Audio != null) {
				App.Audio.destroy();
				App.Audio = null;
			}
		}
		
		try {
			// Hides the soft keyboard; any failure is ignored.
			InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
		catch (Exception ex) { }
		
		// A new Canvas drops the link to _content, which is about to be recycled.
		_canvas = new Canvas();
		
		boolean retry = true;
		// join is retried after an interrupt, so the bitmaps are recycled only after ContentThread
		// has ended and onDraw can no longer use them.
		while (retry) {
			try {
				_contentThread.join();
				
				if (_cursor != null)
					_cursor.recycle();
				
				// under the lock, as the network thread draws into _content under it
				synchronized (_lockContent) {
					if (this._content != null)
						this._content.recycle();
					
					this._content = null;
				}
				this._cursor = null;
				retry = false;
			}
			catch (InterruptedException ex) {
			}
		}
	}
	
	private void redraw() {
		// ContentThread holds this lock except while waiting, so this call blocks until it is back
		// in wait and the wake-up is not lost.
		synchronized (_lockContent) {
			_lockContent.notify();
		}
	}
	
	private void redrawUnfiltered() {
		synchronized (_lockContent) {
			_suppressBitmapFiltering = true;
			_lockContent.notify();
		}
	}
	
	public void onDraw(Canvas c) {
		// Called by ContentThread while it holds _lockContent, so no tile can be painted halfway
		// through a draw.
		if (_content != null) {
			int x = -_x, y = -_y;
			
			if (_contentWidth * _scale > _width || _contentHeight * _scale > _height) {
				// Content larger than the view in either dimension keeps the scale and scrolls.
				// What it leaves uncovered in the other is black.
				c.drawColor(Color.BLACK);
				x = -_x;
				y = -_y;
			}
			else {
				// Content fits the screen: fit it and center it on a black background
				c.drawColor(Color.BLACK);
				
				// Fit mode overrides _scale: content 1600x1200 in 800x480 compares 2 with 2.5 and
				// picks 480/1200 = 0.4, a width of 640, leaving an 80 pixel band on each side.
				if ((float)_contentWidth / _width > (float)_contentHeight / _height) {
					_scale = (float)_width / _contentWidth;
				}
				else {
					_scale = (float)_height / _contentHeight;
				}
				
				if (_contentWidth * _scale < _width)
					x = (int)((_width - (_contentWidth * _scale)) / 2f);
				
				if (_contentHeight * _scale < _height)
					y = (int)((_height - (_contentHeight * _scale)) / 2f);
				
				// The translation is applied before the scale, so it must be in content pixels:
				// the 80 view pixels become 200.
				x = (int)(x / _scale);
				y = (int)(y / _scale);
			}
			
			Matrix m = new Matrix();
			m.setTranslate(x, y);
			// Writes the drawn offset back so touch mapping matches the picture; in fit mode _x
			// can go negative, e.g. -200.
			_x = -x;
			_y = -y;
			
			m.postScale(_scale, _scale);
			c.drawBitmap(_content, m, null);
			
			if (_showCursor) {
				// setTranslate resets the matrix, so the cursor is drawn unscaled at its view
				// position.
				m.setTranslate(_cursorX, _cursorY);
				c.drawBitmap(_cursor, m, null);
			}
		}
	}
	
	@Override
	public void onError(Exception ex) {
		// Only the first error is handled; this class never clears bErrored.
		if (!bErrored) {
			bErrored = true;
			Utility.ShowSimpleMessage(this.getContext(), "Network Error", "The connection to the PC has been lost. Press the Back button when you wish to try again.");
			synchronized (_lockContent) {
				// Before the first frame, or once the surface is gone, there is no picture to grey.
				if (this._content == null) return;
				// Draws the bitmap onto itself through a zero-saturation filter, turning the last
				// picture grey; redraw takes the same lock again, which Java allows.
				Canvas c = new Canvas(this._content);
				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				
				paint.setColorFilter(f);
				c.drawBitmap(this._content, 0.0f, 0.0f, paint);
				this.redraw();
			}
		}
	}
	
	@Override
	public void onMessage(Message msg) {
		// Messages that arrive during teardown are freed and dropped.
		if (this._destroying) {
			if (msg != null)
				msg.destroy();
			
			return;
		}
		
		Bitmap bit = null;
		
		try {
			if (msg.Tag == Com.Tags.EnumerateAudioSources_Response) {
				// List of audio sources
				try {
					String[] vals = msg.Values.values().toArray(new String[0]);
					_audioGuids = msg.Values.keySet().toArray(new String[0]);
					((ActHost_ViewVideoLive)_parent).selectAudioSource(vals);
				}
				catch (Exception ex) {
					Log.e("AU", "Sending Begin: " + ex.toString());
				}
			}
			else if (msg.Tag == Com.Tags.AudioSource_Data) {
				if (App.Audio != null)
					App.Audio.write(msg);
			}
			else {
				
				// Each frame response asks for the next frame, keeping a steady flow of requests.
				if (msg.Tag == Com.Tags.ViewVideoLive_Response || msg.Tag == Com.Tags.ViewVideoLive_Setup_Response) {
					// First, brute-force sanity check our draw offsets.
					int scrollX, scrollY;
					if (_x < 0)
						scrollX = 0;
					else if (_x > _maxX)
						scrollX = _maxX;
					else
						scrollX = _x;
					
					if (_y < 0)
						scrollY = 0;
					else if (_y > _maxY)
						scrollY = _maxY;
					else
						scrollY = _y;
					
					_shorts[0] = (short)scrollX;
					_shorts[1] = (short)scrollY;
					_shorts[2] = (short)(_width / _scale);
					
					Net.SendMessage(Com.Tags.ViewVideoLive_Request);
				}
				
				// ShortData holds the tile rectangle x, y, w, h in content pixels and, on a setup
				// response, the content size at indexes 4 and 5; a width of 0 means the message
				// has no image.
				if (msg.ShortData.data[2] != 0) {
					// Decoded outside the lock so drawing is not held up by decoding.
					bit = BitmapFactory.decodeByteArray(msg.Data.data, 0, msg.Data.size);
					
					int x = msg.ShortData.data[0];
					int y = msg.ShortData.data[1];
					int w = msg.ShortData.data[2];
					int h = msg.ShortData.data[3];
					
					synchronized (_lockContent) {
						if (msg.Tag == Com.Tags.ViewVideoLive_Setup_Response) {
							// Full frame: carries the size of the remote content
							_contentWidth = msg.ShortData.data[4];
							_contentHeight = msg.ShortData.data[5];
							
							if (_content != null) {
								// The bitmap is replaced only when the size changed, so a repeated
								// setup response reuses it.
								if (_content.getWidth() != _contentWidth || _content.getHeight() != _contentHeight) {
									_content.recycle();
									_content = Bitmap.createBitmap(_contentWidth, _contentHeight, Bitmap.Config.RGB_565);
								}
							}
							else
								_content = Bitmap.createBitmap(_contentWidth, _contentHeight, Bitmap.Config.RGB_565);
							
							// A tiny scale makes the next onDraw take the fit branch, so each
							// setup response resets the view to show the whole screen.
							_scale = 0.001f;
							_canvas.setBitmap(_content);
							
							adjustScrollValues();
						}
						else { // Discard content if it isn't there...
							// Returning inside the block still releases the lock and runs the
							// finally cleanup.
							if (_content == null)
								return;
						}
						
						_rect.left = x;
						_rect.top = y;
						_rect.right = x + w;
						_rect.bottom = y + h;
						// The decoded tile is stretched into the rectangle, whatever its own size.
						_canvas.drawBitmap(bit, null, _rect, null);
						
						_lockContent.notify();
					}
				}
			}
		}
		catch (Exception ex) {
			String ex_str = "";
        	StackTraceElement[] ste = ex.getStackTrace();
        	for (int i=0; i < ste.length; i++)
        		ex_str += ste[i].toString() + "\n";
		
			Log.e("SFM", "PCControlView.onMessage: " + ex.toString() + " - " + ex_str);
		}
		finally {
			// The message and the decoded tile are released on every path, including early returns
			// and failures.
			msg.destroy();
			
			if (bit != null)
				if (!bit.isRecycled())
					bit.recycle();
		}
	}

	public void setAudioSource(int idx) {
		// Needs App.Audio to be set and an earlier audio source list to fill _audioGuids; idx
		// indexes that list.
		Net.SendMessage(Com.Tags.AudioSource_Begin,
				new short[] { (short)App.Audio.SampleRate, (short)App.Audio.BitsPerSample, (short)App.Audio.Channels }, "device:" + _audioGuids[idx]);
	}
	
	public void toggleCursorMode() {
		// Turning cursor mode on centres the cursor and moves the remote mouse there; turning it
		// off only repaints without the cursor.
		_showCursor = !_showCursor;
		
		if (_showCursor) {
			_cursorX = _width / 2;
			_cursorY = _height / 2;
			_velocityTracker.reset();
			
			int deviceX = _x + (int)(_cursorX / _scale);
			int deviceY = _y + (int)(_cursorY / _scale);
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[] { (short)(_xMouseOffset + deviceX), (short)(_yMouseOffset + deviceY) });
		}
		
		redraw();
	}
	
	private void setScale(float newscale) {
		// Maintain the center
		float oldscale = _scale;
		_scale = newscale;
		if (_scale > 10f)	// Set maximum zoom factor
			_scale = 10f;
		else if (_contentWidth > 0 && _contentWidth * _scale < _width && _contentHeight * _scale < _height) {
			float scalex = (float)_width / (float)_contentWidth;
			float scaley = (float)_height / (float)_contentHeight;
			_scale = Math.min(scalex, scaley);
		}
		
		// Same centre-keeping formula as the pinch, without the pan from a moving centre.
		int xx = (int)(_x + _width/(2f*oldscale) - _width/(2f*_scale));
		int yy = (int)(_y + _height/(2f*oldscale) - _height/(2f*_scale));
		
		adjustScrollValues();
		
		this.setScroll(xx, yy, false);
	}
	
	private void setScroll(int x, int y, boolean bSendMessage) {
		// Always clamps to the bounds from adjustScrollValues.
		setScroll(x, y, true, bSendMessage);
	}
	
	private void setScroll(int x, int y, boolean bAdjustEdges, boolean bSendMessage) {
        // Lower bounds are applied first, so if bounds cross, the upper ones win.
        if (bAdjustEdges) {
	        if (x < _scrollLeft) x = _scrollLeft;
	        if (y < _scrollTop) y = _scrollTop;
	        if (x > _scrollWidth) x = _scrollWidth;
	        if (y > _scrollHeight) y = _scrollHeight;
        }
        
        _x = x;
        _y = y;
        // true asks for an unfiltered repaint, false for a normal one.
        if (bSendMessage)
        	redrawUnfiltered();
        else
        	redraw();
	}
	
	
	
	class AnimationThread extends Thread {
		/**
		 * Fling velocity; _valid is true while a fling is running.
		 */
		float _vX, _vY;
		boolean _run = true;
		boolean _valid = false;
		Object _syncStart = new Object();
		ViewVideoLiveView _view;
		
		public AnimationThread(ViewVideoLiveView view) {
			_view = view;
		}
		
		public void stopRunning() {
			_run = false;
			synchronized(_syncStart) {
				_syncStart.notify();
			}
		}
		
		public void setVelocity(float vX, float vY) {
			_vX = vX;
			_vY = vY;
			
			// Notifies only when the thread may be waiting; during a fling the new velocity just
			// replaces the current one.
			if (!_valid) {
				_valid = true;
				synchronized (_syncStart) {
					_syncStart.notify();
				}
			}
		}
		
		public void run() {
			while (_run) {
				if (_valid) {
					// Decay the fling velocity until it is too small to matter
					float vX = _vX * 0.85f;
					float vY = _vY * 0.85f;
					if (Math.abs(vX) < 50 && Math.abs(vY) < 50)
						_valid = false;
					
					// The last step passes false, so the final repaint is a normal one.
					_view.setScroll((int)(_view._x + _vX/50), (int)(_view._y + _vY/50), _valid);
					
					_vX = vX;
					_vY = vY;
					
					if (_valid)
						try { Thread.sleep(20); }
						catch (InterruptedException ex) {}
				}
				else {
					synchronized(_syncStart) {
						try {
							// stopRunning also notifies this lock, so the loop can see _run set to
							// false and exit. Both flags are checked under the lock, so a wake-up
							// sent since the check above is not lost.
							if (!_valid && _run)
								_syncStart.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}
	}
	
	class ContentThread extends Thread {
		private SurfaceHolder _surfaceHolder;
		private boolean _run = true;
		ViewVideoLiveView _view = null;
		Object _syncStart = null;
		
		public ContentThread(SurfaceHolder surfaceHolder, ViewVideoLiveView view, Object sync) {
			_surfaceHolder = surfaceHolder;
			_view = view;
			_syncStart = sync;
		}
		
		public void stopRunning() {
			_run = false;
			synchronized (_syncStart) {
				_syncStart.notify();
			}
		}
		
		public void run() {
			// The lock is held for the whole loop and let go only inside wait, so drawing and tile
			// painting never overlap.
			synchronized(_syncStart) {
				while (_run) {
					Canvas c = null;
					try {
						try {
							_syncStart.wait();
						}
						catch (InterruptedException e) {
						}
						
						// Redraw the whole surface on every notification
						if (_run) {
							c = _surfaceHolder.lockCanvas(null);
							_view.onDraw(c);
						}
					}
					finally {
						if (c != null)
							_surfaceHolder.unlockCanvasAndPost(c);
					}
					
				}
			}
		}
		
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball rolls drive the cursor; a press or release is a left mouse button press or
		// release.
		boolean handled = true;
		
		if (_destroying)
			return false;
		
		if (_showCursor) {
			// Left mouse button...
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this._bTrackBallDown = true;
				_bTrackBallDown = true;
				int mods = KeyState.getMods();
				redraw();
				// Modifier keys held locally are pressed just around the button-down message.
				if (mods > 0)
					Net.SendMessage(Com.Tags.ModKeyDown, new short[] { 0, (short)mods });
				
				Net.SendMessage(Com.Tags.MouseLeftDown);
				
				if (mods > 0)
					Net.SendMessage(Com.Tags.ModKeyUp, new short[] { 0, (short)mods });
				
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				this._bTrackBallDown = false;
				Net.SendMessage(Com.Tags.MouseLeftUp);
				KeyState.clearLocalMods();
				return true;
			}
			else
				KeyState.clearLocalMods();
		}
		
		// The first roll outside cursor mode only switches cursor mode on and centres the cursor;
		// movement starts with the next event.
		if (!_showCursor) {
			_cursorX = _width / 2;
			_cursorY = _height / 2;

			_showCursor = true;
			redraw();
			_yTrackCache = 0f;
			_xTrackCache = 0f;
			_trackLastTime = event.getEventTime();
			_velocityTracker.reset();
			
			// Set initial cursor position
			int deviceX = _x + (int)(_cursorX / _scale);
			int deviceY = _y + (int)(_cursorY / _scale);
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[] { (short)(_xMouseOffset + deviceX), (short)(_yMouseOffset + deviceY) });
		}
		else {
			float dt = event.getEventTime() - _trackLastTime;
			
			// The shorter the time since the last event, the larger the step
			if (dt > 100)
				dt = 100;
			
			// The step grows as events come faster: dt = 100 ms or more gives 6.3, dt = 50 gives
			// 26.3, so a roll of 0.2 moves 5.26 pixels.
			final float scalar = 6.3f + ((100f - dt) / 2.5f);
			
			_xTrackCache += event.getX() * scalar;
			_yTrackCache += event.getY() * scalar;
			
			int x = (int)_xTrackCache;
			int y = (int)_yTrackCache;
			
			// Sub-pixel rolls return before _trackLastTime is updated, so the next event sees a
			// longer dt and a smaller step.
			if (Math.abs(x) == 0 && Math.abs(y) == 0)
				return true;
			
			// Now move the cursor
			_cursorX += x;
			_cursorY += y;
			// The tracker gets content pixels here, unlike the cursor-mode drag.
			_velocityTracker.add((float)x / _scale, (float)y / _scale);
			
			boolean bChangedScroll = false;
			int hScroll = 0, vScroll = 0;
			
			// Overshoot past an edge scrolls the view by the overshoot, and only the axes that
			// overflowed get fling velocity.
			if (_cursorX < 0) {
				hScroll = _cursorX;
				_cursorX = 0;
				bChangedScroll = true;
			}
			else if (_cursorX > _width) {
				hScroll = _cursorX - _width;
				_cursorX = _width;
				bChangedScroll = true;
			}
			
			if (_cursorY < 0) {
				vScroll = _cursorY;
				_cursorY = 0;
				bChangedScroll = true;
			}
			else if (_cursorY > _height) {
				vScroll = _cursorY - _height;
				_cursorY = _height;
				bChangedScroll = true;
			}
			
			if (bChangedScroll) {
				this.setScroll(_x + hScroll, _y + vScroll, false);
				float vX = 0, vY = 0;
				if (hScroll != 0)
					vX = _velocityTracker.getVelocityX();
				if (vScroll != 0)
					vY = _velocityTracker.getVelocityY();
					
				this._animationThread.setVelocity(vX, vY);
			}
			
			// Only the whole pixels applied are removed; the fraction stays for the next event.
			_xTrackCache -= (float)x;
			_yTrackCache -= (float)y;
			_trackLastTime = event.getEventTime();
			
			int deviceX = _x + (int)(_cursorX / _scale);
			int deviceY = _y + (int)(_cursorY / _scale);
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[] { (short)(_xMouseOffset + deviceX), (short)(_yMouseOffset + deviceY) });
			
			// setScroll already asked for a repaint when the view scrolled.
			if (!bChangedScroll)
				redraw();
		}
		
		return handled;
	}

}
