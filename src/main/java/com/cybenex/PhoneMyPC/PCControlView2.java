/*
 * Shows a remote PC screen that arrives as image tiles and turns touch, pinch and trackball input
 * into mouse, wheel, modifier-key, window and monitor commands for that PC. onMessage decodes each
 * tile and paints it into the shared _content bitmap under _lockContent, then notifies that lock.
 * ContentThread waits on the same lock and calls onDraw on each wake-up, so redraw() and
 * setScroll() only wake it and never draw themselves. AnimationThread turns a fling velocity into
 * a series of decaying setScroll calls. The surface callbacks run the lifecycle in order:
 * surfaceCreated starts both threads, surfaceChanged records the size and calls activate() to
 * register as listener and request the first frame, and surfaceDestroyed stops the threads and
 * frees the bitmaps. Screen points become PC points as _x + screen / _scale plus the mouse offset
 * taken from the setup response.
 */
package com.cybenex.PhoneMyPC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.cybenex.PhoneMyPC.Components.MTTouchListener;
import com.cybenex.PhoneMyPC.Components.TouchListener;

import java.util.Date;

/**
 * _content and its pixels are only touched under _lockContent, while scroll, scale and cursor
 * fields are shared among the UI thread, the animation thread and the drawing thread.
 */
public class PCControlView2  extends SurfaceView implements SurfaceHolder.Callback, IProtocolReceiver, TouchListener.GestureReceiver 
{	
    //----------------------------------------------------------------------
	// CTOR/DTOR
	//----------------------------------------------------------------------	
	static final String TAG = "PhoneMyPC.PCControlView"; 
	static int nn = 0;
	
	Activity _parent = null;
	boolean _destroying = false;
	
	int _quality = 2;
	int _monitor = 0;
	int _nMonitors = 1;
	int _whichContextMenu = 0;
	/**
	 * Added to every content coordinate before it is sent as a mouse position; onMessage fills
	 * both offsets from values 7 and 8 of a setup response.
	 */
	int _xMouseOffset = 0;
	int _yMouseOffset = 0;
	
	public PCControlView2(Context context) 
	{
		super(context);
		
		// The context must be an Activity or this cast throws; _parent is later used to start the
		// video activity, reach the keyboard service and finish on a lost connection.
		_parent = (Activity)context;
		
		setFadingEdgeLength(0);
		
		// An App.interactQuality of -1 picks the quality from the connection; any other value is
		// used as given and sent as the last value of the setup request.
		if (App.interactQuality == -1)
			_quality = Net.GetConnectionQuality();
		else
			_quality = App.interactQuality;
		
		// Registering the callback means the surface callbacks, not the constructor, create the
		// drawing and animation threads.
		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback(this);
		setKeepScreenOn(true);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
			
		// the multi-touch listener needs API level 5 or higher
		if (App.ApiLevel < 5)
			setOnTouchListener(new TouchListener(this));
		else
			setOnTouchListener(new MTTouchListener(this));
		
		// The filtering paint is only used by onDraw when the picture is shrunk and still, and by
		// getSnapshot.
		_bitmapPaint = new Paint();
		_bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	
	public int getMonitorCount()	{return _nMonitors;}
	public int getMonitorIndex()	{return _monitor;}
	/**
	 * The index is taken as given and activate() re-sends the setup request for that monitor; the
	 * swipe gesture keeps its own value in range with a modulo.
	 */
	public void setMonitorIndex(int a_nMonitor)
	{
		_monitor = a_nMonitor;
		activate();
	}
	
	public int getQuality()	{return _quality;}
	/**
	 * A new quality only takes effect through the setup request that activate() sends.
	 */
	public void setQuality(int a_nVal)
	{
		_quality = a_nVal;
		activate();
	}
	
	/**
	 * Scales that land within 10% of 1:1 snap to exactly 1, so that stepping back and forth can
	 * return to pixel-exact display; with a factor of 1.2, 0.85 gives 1.02, which becomes 1.
	 */
	public void zoomIn()
	{
		float val = _scale * App.zoomFactor;
		
		if ((val > 0.9f) && (val < 1.1f))
			val = 1f;
		
		setScale(val);
	}
	
	public void zoomOut()
	{
		float val = _scale * (1f / App.zoomFactor);
		
		if ((val > 0.9f) && (val < 1.1f))
			val = 1f;
		
		setScale(val);
	}
	
	/**
	 * Re-running setScale with the current scale re-applies the 10x limit and the fit-to-view
	 * minimum and re-clamps the scroll position.
	 */
	public void adjustScale()
	{
		setScale(_scale);
	}
	
	/**
	 * Copies the visible part of the content at the current scale into a new bitmap, shrinking the
	 * size when the scaled content is smaller than the view: 1000 content pixels at scale 0.5 on
	 * an 800 view give a width of 500.
	 */
	public Bitmap getSnapshot()
	{
		int w = _width;
		int h = _height;
		
		if (_contentWidth * _scale < _width)
			w = (int)(_contentWidth * _scale);
		
		if (_contentHeight * _scale < _height)
			h = (int)(_contentHeight * _scale);
			
		// The 20 extra rows form a strip below the picture for the caption, whose baseline sits 14
		// pixels into it.
		Bitmap b = Bitmap.createBitmap(w, h + 20, Bitmap.Config.RGB_565);
		Rect dest = new Rect(0, 0, w, h);
		// The source rectangle is the same area in content pixels: at _x 100 and scale 2, a
		// 400-pixel width covers content pixels 100 to 300.
		Rect src = new Rect(_x, _y, (int)(_x + w / _scale), (int)(_y + h / _scale));
		
		Canvas c = new Canvas(b);
		
		// Held so the network thread cannot repaint or replace _content while it is copied.
		synchronized (_lockContent)
		{
			c.drawBitmap(_content, src, dest, _bitmapPaint);
		}
		
		Paint p = new Paint();
		p.setTextSize(12f);
		p.setColor(Color.WHITE);
		p.setAntiAlias(true);
		c.drawText("PhoneMyPC Snapshot of " + Net.PCName + " on " + new Date().toLocaleString(), 10, h +14, p);
		return b;
	}
	    
	//----------------------------------------------------------------------	
	// INIT
	//----------------------------------------------------------------------	
	int _maxX = 0;
	int _maxY = 0;
	/**
	 * Top-left of the view in content pixels; with the pan margin on it can go below zero, down to
	 * _scrollLeft and _scrollTop.
	 */
	int _x = 0;
	int _y = 0;
	/**
	 * Virtual cursor position in view pixels, kept within 0.._width and 0.._height by the gesture
	 * and trackball handlers.
	 */
	int _cursorX = 0;
	int _cursorY = 0;
	boolean _showCursor = false;
	/**
	 * Marks a cursor shown only because the trackball moved; the next one-finger pan hides it
	 * again.
	 */
	boolean _temporaryCursor = false;
	float _scale = 1f;
	/**
	 * Set while a fling animates so that onDraw skips bitmap filtering, and cleared when the fling
	 * stops.
	 */
	boolean _drawLowQuality = false;
	/**
	 * True while a finger is down; onDraw then draws without filtering for speed.
	 */
	boolean _fingerDown = false;
	
	/**
	 * Fed with per-move deltas during pans and trackball moves; its velocity starts a fling or an
	 * edge scroll.
	 */
	VelocityTracker _velocityTracker = new VelocityTracker();
	boolean _useMargin = App.showPanMargin;
	/**
	 * Fractional trackball movement not yet applied to the cursor, carried from one event to the
	 * next.
	 */
	float _xTrackCache = 0f;
	float _yTrackCache = 0f;
	long _trackLastTime = 0;
	boolean _bTrackBallDown = false;
	Bitmap _cursor = null;
	SurfaceHolder _surfaceHolder = null;
	boolean _haveSurface = false;
	ContentThread _contentThread = null;
	AnimationThread _animationThread = null;
	/**
	 * Scale at the start of a pinch; each pinch step scales this value, not the previous step's
	 * result.
	 */
	float originalScale = 0;
	/**
	 * Modifier keys pressed at the start of a drag, so that its end releases the same keys.
	 */
	int _mods = 0;
	
	/**
	 * Handles every gesture the touch listener recognises, named by finger count and phase, in
	 * three coordinate spaces: listener points and _cursorX/_cursorY are view pixels, _x/_y are
	 * content pixels, and sent positions are content pixels plus the mouse offset. When the
	 * virtual cursor is shown, clicks act at the cursor rather than at the finger.
	 */
	@Override
	public void onGesture(int what, TouchListener listener)
	{
		int nx, ny;
		int dx, dy;
		int tx, ty;
		int x, y;
		short[] data;
	
		switch (what)
		{			
		// A long press with one finger or a two-finger tap moves the PC mouse to the point and
		// then right-clicks there.
		case TouchListener.LongPress1:
		case TouchListener.Tap2:
			// is virtual cursor in use? if so we use those coordinates, and not the tap point
			if (_showCursor)
			{
				nx = _cursorX;
				ny = _cursorY;
			}
			else if ((what != TouchListener.LongPress1) && (listener.downX[0] >= listener.downX[1]))
			{
				nx = listener.downX[0];
				ny = listener.downY[0];
			}
			else
			{
				nx = listener.downX[0];
				ny = listener.downY[0];
			}
			
			// View to content: at _x 100 and scale 2, a tap at view x 300 becomes 100 + 150 = 250.
			nx = _x + (int)(nx / _scale);
			ny = _y + (int)(ny / _scale);
			
			data = new short[2];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, data);
			Net.SendMessage(Com.Tags.MouseRightClick);
			
			break;

		// A one-finger tap sends one left click that carries its own position.
		case TouchListener.Tap1:
			
			if (_showCursor)
			{
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);
			}
			else
			{
				nx = _x + (int)(listener.x[0] / _scale);
				ny = _y + (int)(listener.y[0] / _scale);
			}
			
			// The held modifier keys are pressed around the click and released right after it.
			int mods = KeyState.pressModKeys();
			
			data = new short[2];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);
			
			Net.SendMessage(Com.Tags.MouseLeftClick, data);
			
			KeyState.releaseModKeys(mods);
			
			break;

		// Two left clicks are sent after the move to give the PC a double click at that point.
		case TouchListener.DoubleTap1:
			
			// is virtual cursor in use? if so we use those coordinates, and not the double-tap point
			if (_showCursor)
			{
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);
			}
			else
			{
				nx = _x + (int)(listener.downX[0] / _scale);
				ny = _y + (int)(listener.downY[0] / _scale);						
			}
			
			data = new short[2];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, data);
			Net.SendMessage(Com.Tags.MouseLeftClick);
			Net.SendMessage(Com.Tags.MouseLeftClick);

			break;
			
		// Starts a left-button drag: the held modifiers go down first, then the mouse moves and
		// the left button is pressed.
		case TouchListener.BegDrag1:

			_fingerDown = true;
			
			// is virtual cursor in use? if so we use those coordinates, and not the double-tap point
			if (_showCursor)
			{
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);
			}
			else
			{
				nx = _x + (int)(listener.downX[0] / _scale);
				ny = _y + (int)(listener.downY[0] / _scale);						
			}
			
			// Saved in _mods because the drag end releases these keys, even if the local key state
			// changes meanwhile.
			_mods = KeyState.getMods();
			
			// if a currently held key then press it
			if (_mods > 0)
			{			
				data = new short[2];
				data[1] = (short)_mods;
				
				Net.SendMessage(Com.Tags.ModKeyDown, data);
			}
			
			data = new short[2];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, data);
			Net.SendMessage(Com.Tags.MouseLeftDown);						
			
			break;

		// Cursor mode moves the cursor by the finger's motion; otherwise the mouse follows the
		// finger.
		case TouchListener.ConDrag1:
		
			if (_showCursor)
			{
				// These deltas are last minus current, so subtracting them moves the cursor in the
				// finger's direction.
				dx = listener.lastX - listener.x[0];
				dy = listener.lastY - listener.y[0];
				
				tx = (int)(dx / _scale);
				ty = (int)(dy / _scale);
				
				_cursorX -= dx;
				_cursorY -= dy;
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);
				
				_velocityTracker.add(-dx, -dy);
				
				// A cursor pushed past a view edge is held at that edge and the tracked velocity
				// starts an animated scroll of the content.
				if (_cursorX < 0) 
				{
					_cursorX = 0;
					nx = _x;
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else if (_cursorX > _width)
				{
					_cursorX = _width;
					nx =  _x + (int)(_cursorX / _scale);
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				if (_cursorY < 0)
				{
					_cursorY = 0;
					ny = _y;
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else if (_cursorY > _height)
				{
					_cursorY = _height;
					ny = _y + (int)(_cursorY / _scale);
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
			}
			else
			{
				nx = _x + (int)(listener.x[0] / _scale);
				ny = _y + (int)(listener.y[0] / _scale);
				
				// Only one edge applies per event, tested left, right, top, then bottom; a finger
				// within 23 pixels of it scrolls at a fixed 500 through the animation thread.
				x = listener.x[0];
				y = listener.y[0];
				
				// auto-scroll when dragging close to an edge
				if (x < 23)
					_animationThread.setVelocity(-500f, 0f);
				else if (x > _width - 23)
					_animationThread.setVelocity(500f, 0f);
				else if (y < 23)
					_animationThread.setVelocity(0f, -500f);
				else if (y > _height - 23)
					_animationThread.setVelocity(0f, 500f);
			}

			data = new short[2];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);			
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, data);
			redraw();
			break;
			
		// The redraw lets onDraw switch back to the filtered paint now that no finger is down.
		case TouchListener.EndDrag1:
			_fingerDown = false;
			redraw();
			Net.SendMessage(Com.Tags.MouseLeftUp);

			if (_mods > 0)
			{
				data = new short[2];
				data[1] = (short)_mods;
			
				Net.SendMessage(Com.Tags.ModKeyUp, data);
			}

			break;
			
		// nx and ny first hold the content point at the view centre, worked out at the old scale.
		case TouchListener.DoubleTap2:
			
			// reset to 1:1 around the centre of the view
			nx = _x + (int)(_width / 2 / _scale);
			ny = _y + (int)(_height / 2 / _scale);
			
			_scale = 1f;
			
			nx -= _width / 2;
			ny -= _height / 2;
			
			// The scroll limits depend on _scale, so they must be rebuilt after the change and
			// before setScroll clamps against them.
			adjustScrollValues();
			setScroll(nx, ny);
			break;
		
		// Opens the live video screen, passing it the PC point under the finger or cursor.
		case TouchListener.LongPress2:
			
			// use latest x/y trackball coord if we are in trackball mode
			if (_showCursor)
			{
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);	
			}
			else
			{		
				nx = _x + (int)(listener.downX[0] / _scale);
				ny = _y + (int)(listener.downY[0] / _scale);			
			}
			
			// we are accessing properties... we could be disposed (rare but possible), so trap the exception
			try
			{
				ActHost_ViewVideoLive.setDisplayData(_xMouseOffset + nx, _yMouseOffset + ny);
				_parent.startActivity(new Intent(getContext(),ActHost_ViewVideoLive.class));
			}
			catch (Exception ex)
			{
				Log.e(TAG, "onGesture.LongPress2: " + ex.toString());
			}

			break;
			
		// Starts a two-finger wheel gesture: the accumulators are cleared and the scroll axis is
		// chosen again.
		case TouchListener.BegPan2:
			
			_accumY = 0;
			_accumX = 0;
			panDirectionFound = false;
			_fingerDown = true;				
			break;
		
		// Accumulates the movement of the two fingers' centre; the first motion over 5 pixels
		// fixes the axis and sends one wheel step, and later steps follow each time the total on
		// that axis passes App.wheelScrollSensitivity.
		case TouchListener.ConPan2:
		case TouchListener.EndPan2:
			
			// 2-finger swipe on the pc
			_accumX += (listener.lastCenterX - listener.centerX);
			_accumY += (listener.lastCenterY - listener.centerY);
			
			if (panDirectionFound)
			{
				if (panDirection == 1)
				{
					// With a sensitivity of 20, an accumulated 25 sends one wheel-down and starts
					// counting again from 0, so fast swipes give at most one step per event.
					if (_accumY > App.wheelScrollSensitivity)
					{
						Net.SendMessage(Com.Tags.MouseWheelDown, new short[]{1});
						_accumY = 0;
					}
					else if (_accumY < -App.wheelScrollSensitivity)
					{
						Net.SendMessage(Com.Tags.MouseWheelUp, new short[]{1});
						_accumY = 0;
					}
				}
				else
				{
					if (_accumX > App.wheelScrollSensitivity)
					{
						Net.SendMessage(Com.Tags.MouseWheelRight, new short[]{1});
						_accumX = 0;
					}
					else if (_accumX < -App.wheelScrollSensitivity)			
					{
						Net.SendMessage(Com.Tags.MouseWheelLeft, new short[]{1});
						_accumX = 0;
					}
				}				
			}
			else
			{
				int dist = Math.abs(_accumX);
				int distY = Math.abs(_accumY);
				
				if (dist > 5 || distY > 5)
				{
					panDirectionFound = true;
					
					// Ties go to the vertical axis: 6 down and 6 across counts as a vertical
					// scroll.
					if (distY >= dist)
					{
						panDirection = 1;
						
						if (_accumY > 0)	Net.SendMessage(Com.Tags.MouseWheelDown, new short[]{1});
						else				Net.SendMessage(Com.Tags.MouseWheelUp, new short[]{1});
					}
					else
					{
						panDirection = 0;
						
						if (_accumX > 0)	Net.SendMessage(Com.Tags.MouseWheelRight, new short[]{1});
						else				Net.SendMessage(Com.Tags.MouseWheelLeft, new short[]{1});
					}
				}
			}

			if (what != TouchListener.EndPan2)
			{
				_fingerDown = false;
				redraw();
			}
			break;
				
		// Starts a one-finger pan: the velocity history is cleared, and a temporary trackball
		// cursor is hidden.
		case TouchListener.BegPan1:
		
			_velocityTracker.reset();
			_fingerDown = true;
			
			if (_temporaryCursor) 
			{
				_temporaryCursor = false;
				_showCursor = false;
			}				

			break;

		case TouchListener.ConPan1:
		case TouchListener.EndPan1:
			
			// Last minus current: a finger moving 40 pixels left gives dx 40, and at scale 2 tx
			// 20, so the content scrolls 20 pixels to the right and follows the finger.
			dx = listener.lastX - listener.x[0];
			dy = listener.lastY - listener.y[0];
			
			tx = (int)(dx / _scale);
			ty = (int)(dy / _scale);
			
			// With the cursor shown, the pan moves the cursor and the PC mouse instead of the
			// content, scrolling only when the cursor hits an edge.
			if (_showCursor)
			{
				_cursorX -= dx;
				_cursorY -= dy;
				
				_velocityTracker.add(-dx, -dy);
				
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);				
				
				if (_cursorX < 0) 
				{
					_cursorX = 0;
					nx = _x;
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else if (_cursorX > _width)
				{
					_cursorX = _width;
					nx =  _x + (int)(_cursorX / _scale);
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				if (_cursorY < 0)
				{
					_cursorY = 0;
					ny = _y;
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else if (_cursorY > _height)
				{
					_cursorY = _height;
					ny = _y + (int)(_cursorY / _scale);
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else
					redraw();
				
				data = new short[2];
				data[0] = (short)(_xMouseOffset + nx);
				data[1] = (short)(_yMouseOffset + ny);			
				
				Net.SendMessage(Com.Tags.MouseAbsolutePosition, data);
			
				if (what == TouchListener.EndPan1)
					_fingerDown = false;				
			}
			else
			{						
				// Without a cursor the pan scrolls the view directly, and on release the tracked
				// velocity is handed to the animation thread as a fling.
				_velocityTracker.add(tx, ty);
				
				if (what == TouchListener.EndPan1)
				{
					_fingerDown = false;
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else
				{
					setScroll(_x + tx, _y + ty);
				}						
			}
			
			break;

		// Records the starting scale that the pinch steps scale from.
		case TouchListener.BegZoom:
			_fingerDown = true;
			originalScale = _scale;
			_accumX = 0;
			break;
		
		case TouchListener.ConZoom:
		case TouchListener.EndZoom:
			
			float oldScale = _scale;			
			// The change is the ratio of the fingers' current spread to their spread at
			// touch-down: start scale 1, down extents 200 + 100 = 300, now 450, giving 1.5.
			_scale = originalScale * (listener.extentX + listener.extentY) / (listener.downExtentX + listener.downExtentY);
			
			if (_scale > 10f)
			{
				_scale = 10f;		
			}
			else if (_contentWidth > 0 && (_contentWidth * _scale < _width) && (_contentHeight * _scale < _height))
			{
				// The content may not shrink below the view on both axes; 1920 x 1080 in an 800 x
				// 480 view is limited to min(0.417, 0.444) = 0.417.
				float scaleX = ((float)_width / (float)_contentWidth);
				float scaleY = ((float)_height / (float)_contentHeight);
				
				_scale = Math.min(scaleX, scaleY);			
			}
			
			// Shifts the scroll so the content point at the view centre stays in place across the
			// scale change.
			x = (int)(_x + (_width / (2f * oldScale)) - (_width / (2f * _scale)));
			y = (int)(_y + (_height / (2f * oldScale)) - (_height / (2f * _scale)));
			
			// The movement of the fingers' centre is added as well, so the pinch also pans.
			x = (int)(x + (float)(listener.lastCenterX - listener.centerX) / _scale);
			y = (int)(y + (float)(listener.lastCenterY - listener.centerY) / _scale);
			
			// Rebuilds the limits for the new scale before setScroll clamps the position.
			adjustScrollValues();
			
			if (what == TouchListener.EndZoom)
				_fingerDown = false;
			
			setScroll(x, y);
			break;

		// 2-click drag mode
		case TouchListener.BegDrag2:
			_fingerDown = true;
			
			if (_showCursor)
			{
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);
			}
			else
			{
				nx = _x + (int)(listener.downX[0] / _scale);
				ny = _y + (int)(listener.downY[0] / _scale);						
			}
			
			_mods = KeyState.getMods();
			
			// if a currently held key then press it
			if (_mods > 0)
			{			
				data = new short[2];
				data[1] = (short)_mods;
				
				Net.SendMessage(Com.Tags.ModKeyDown, data);
			}
			
			data = new short[2];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, data);
			Net.SendMessage(Com.Tags.MouseCenterDown);						
			break;

		// 2-click drag mode
		case TouchListener.ConDrag2:
		
			// Unlike the one-finger drag, this version has no auto-scroll near the edges and does
			// not redraw on each move.
			if (_showCursor)
			{
				dx = listener.lastX - listener.x[0];
				dy = listener.lastY - listener.y[0];
				
				tx = (int)(dx / _scale);
				ty = (int)(dy / _scale);
				
				_cursorX -= dx;
				_cursorY -= dy;
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);
				
				_velocityTracker.add(-dx, -dy);
				
				if (_cursorX < 0) 
				{
					_cursorX = 0;
					nx = _x;
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else if (_cursorX > _width)
				{
					_cursorX = _width;
					nx =  _x + (int)(_cursorX / _scale);
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				if (_cursorY < 0)
				{
					_cursorY = 0;
					ny = _y;
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
				else if (_cursorY > _height)
				{
					_cursorY = _height;
					ny = _y + (int)(_cursorY / _scale);
					_animationThread.setVelocity(_velocityTracker.getVelocityX(), _velocityTracker.getVelocityY());
				}
			}
			else
			{
				nx = _x + (int)(listener.x[0] / _scale);
				ny = _y + (int)(listener.y[0] / _scale);
			}

			data = new short[2];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);			
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, data);
			break;
			
		// Releases the centre button, then the modifier keys saved when the drag started.
		case TouchListener.EndDrag2:
			_fingerDown = false;
			redraw();
			Net.SendMessage(Com.Tags.MouseCenterUp);

			if (_mods > 0)
			{
				data = new short[2];
				data[1] = (short)_mods;
			
				Net.SendMessage(Com.Tags.ModKeyUp, data);
			}

			break;

		// Starts a three-finger swipe, which acts at most once per gesture.
		case TouchListener.BegPan3:
			_accumY = 0;
			_accumX = 0;
			panDirectionFound = false;
			break;
			
		case TouchListener.ConPan3:
			
			// Once motion passes 5 pixels, a single window command is sent at the touch point:
			// down or right gives PickWindowMinimize, up or left gives PickWindowMaximize.
			if (!panDirectionFound)
			{
				_accumX += (listener.x[0] - listener.lastX);
				_accumY += (listener.y[0] - listener.lastY);
				
				int dist = Math.abs(_accumX);
				int distY = Math.abs(_accumY);
				
				if (dist <= 5 && distY <= 5)
					break;
				
				panDirectionFound = true;
				
				// use latest x/y trackball coord if we are in trackball mode
				if (_showCursor)
				{
					nx = _x + (int)(_cursorX / _scale);
					ny = _y + (int)(_cursorY / _scale);	
				}
				else
				{		
					nx = _x + (int)(listener.downX[0] / _scale);
					ny = _y + (int)(listener.downY[0] / _scale);			
				}
				
				if (distY >= dist)
				{
					panDirection = 1;
					
					if (_accumY > 0)	Net.SendMessage(Com.Tags.PickWindowMinimize, new short[]{(short)(_xMouseOffset + nx), (short)(_yMouseOffset + ny)});
					else				Net.SendMessage(Com.Tags.PickWindowMaximize, new short[]{(short)(_xMouseOffset + nx), (short)(_yMouseOffset + ny)});
				}
				else
				{
					panDirection = 0;
					
					if (_accumX > 0)	Net.SendMessage(Com.Tags.PickWindowMinimize, new short[]{(short)(_xMouseOffset + nx), (short)(_yMouseOffset + ny)});
					else				Net.SendMessage(Com.Tags.PickWindowMaximize, new short[]{(short)(_xMouseOffset + nx), (short)(_yMouseOffset + ny)});
				}
			}
			break;

		// _accumX and _accumY here hold the last finger position; the first PickWindowMove uses a
		// four-element array with the absolute pick point.
		case TouchListener.BegDrag3:

			_accumX =listener.x[0];
			_accumY =listener.y[0];
			
			// use latest x/y trackball coord if we are in trackball mode
			if (_showCursor)
			{
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);	
			}
			else
			{		
				nx = _x + (int)(listener.downX[0] / _scale);
				ny = _y + (int)(listener.downY[0] / _scale);			
			}

			data = new short[4];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);
			
			Net.SendMessage(Com.Tags.PickWindowMove, data);
			break;
			
		// sends a two-dimensional delta from the last position
		case TouchListener.ConDrag3:
		case TouchListener.EndDrag3:
			// A finger moving from 100 to 112 sends a delta of 12; the stored position advances so
			// that each message carries only the new motion.
			int ddx = (listener.x[0] - _accumX);
			int ddy = (listener.y[0] - _accumY);
			_accumX = listener.x[0];
			_accumY = listener.y[0];
			
			data = new short[2];
			data[0] = (short)(ddx);
			data[1] = (short)(ddy);
			
			Net.SendMessage(Com.Tags.PickWindowMove, data);
			break;

		case TouchListener.DoubleTap3:
			
			// use latest x/y trackball coord if we are in trackball mode
			if (_showCursor)
			{
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);	
			}
			else
			{		
				nx = _x + (int)(listener.downX[0] / _scale);
				ny = _y + (int)(listener.downY[0] / _scale);			
			}
			
			Net.SendMessage(Com.Tags.PickWindowRestore, new short[]{(short)(_xMouseOffset + nx), (short)(_yMouseOffset + ny)});
			break;

		case TouchListener.BegZoom3:
			
			// _accumX and _accumY here hold the last pinch extents, which the following zoom steps
			// subtract from.
			_accumX =listener.downExtentX;
			_accumY =listener.downExtentY;

			// use latest x/y trackball coord if we are in trackball mode
			if (_showCursor)
			{
				nx = _x + (int)(_cursorX / _scale);
				ny = _y + (int)(_cursorY / _scale);	
			}
			else
			{		
				nx = _x + (int)(listener.downX[0] / _scale);
				ny = _y + (int)(listener.downY[0] / _scale);			
			}

			data = new short[4];
			data[0] = (short)(_xMouseOffset + nx);
			data[1] = (short)(_yMouseOffset + ny);
			
			Net.SendMessage(Com.Tags.PickWindowSize, data);
			break;
			
		// sends the scaled, doubled change of the pinch extent
		case TouchListener.ConZoom3:
		case TouchListener.EndZoom3:
			int newx = listener.extentX;
			int newy = listener.extentY;
			// The extent change is turned into content pixels and doubled: growing by 30 at scale
			// 1.5 gives 30 / 1.5 = 20, sent as 40.
			int newdx = (newx - _accumX);
			int newdy = (newy - _accumY);
			_accumX = newx;
			_accumY = newy;
			
			newdx = (int)(newdx / _scale);
			newdy = (int)(newdy / _scale);
			newdx *= 2;
			newdy *= 2;
			
			data = new short[2];
			data[0] = (short)(newdx);
			data[1] = (short)(newdy);
			
			Net.SendMessage(Com.Tags.PickWindowSize, data);
			break;

		// swipe to switch between monitors, only when there is more than one
		case TouchListener.BegPan4:
			_accumX = 0;
			_accumY = 0;
			panDirectionFound = false;
			// With one monitor the direction counts as already found, so the swipe does nothing.
			if (_nMonitors > 1)
				panDirectionFound = false;
			else
				panDirectionFound = true;
			
			break;
		
		case TouchListener.ConPan4:
		case TouchListener.EndPan4:
			
			// Motion over 5 pixels picks the next monitor for down or right and the previous one
			// for up or left, once per swipe.
			if (!panDirectionFound)
			{
				_accumX += (listener.lastX - listener.x[0]);
				_accumY += (listener.lastY - listener.y[0]);
								
				int dist = Math.abs(_accumX);
				int distY = Math.abs(_accumY);
				
				if (dist > 5 || distY > 5)
				{
					panDirectionFound = true;

					if (distY >= dist)
					{
						panDirection = 1;
						
						if (_accumY > 0)			_monitor++;
						else	
						{
							_monitor--;
							if (_monitor < 0) _monitor = _nMonitors -1;
						}
					}
					else
					{
						panDirection = 0;
						
						if (_accumX > 0)			_monitor++;
						else			
						{
							_monitor--;
							if (_monitor < 0) _monitor = _nMonitors -1;
						}
					}
					
					// The modulo wraps forward: with 3 monitors, moving on from index 2 gives 3 %
					// 3 = 0; moving back from 0 already wrapped to 2 above.
					_monitor = _monitor % _nMonitors;
					activate();
				}
			}

			break;
			
		// A five-finger tap toggles the on-screen keyboard, which sends its input through
		// onCreateInputConnection.
		case TouchListener.Tap5:
			InputMethodManager man = (InputMethodManager)_parent.getSystemService(Context.INPUT_METHOD_SERVICE);
			man.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;
			
		default:
			break;
	}
	}

	/**
	 * Works out the scroll range for the current scale and view size and pulls _x/_y back inside
	 * the upper limits.
	 */
	private void adjustScrollValues()
	{
		// guard against bad code
		if (_content == null) return;

		// With the margin on, the view may scroll half a view past each edge: 1920 content on an
		// 800 view at scale 1 gives a range of -400 to 1520, against 0 to 1120 without it.
		if (_useMargin)
		{			
			_scrollLeft = -(int)(_width / _scale) / 2;
			_scrollTop = -(int)(_height / _scale) / 2;
			_scrollWidth = _contentWidth - (int)(_width / _scale) / 2;
			_scrollHeight = _contentHeight - (int)(_height / _scale) / 2;
			
			if (_scrollWidth < 0) _scrollWidth = 0;
			if (_scrollHeight < 0) _scrollHeight = 0;			
		}
		else
		{
			_scrollLeft = 0;
			_scrollTop = 0;
			_scrollWidth = _contentWidth - (int)(_width / _scale);
			_scrollHeight = _contentHeight - (int)(_height / _scale);
			
			if (_scrollWidth < 0) _scrollWidth = 0;
			if (_scrollHeight < 0) _scrollHeight = 0;
		}
		
		
		// _maxX/_maxY ignore the margin; activate and onMessage clamp the position they send to
		// the PC against them.
		_maxX = _contentWidth - (int)(_width / _scale); 
		_maxY = _contentHeight - (int)(_height / _scale);
		
		if (_maxX < 0) _maxX = 0;
		if (_maxY < 0) _maxY = 0;

		// Only the upper limits are applied here; setScroll applies the lower ones.
		if (_x > _scrollWidth) _x = _scrollWidth;
		if (_y > _scrollHeight) _y = _scrollHeight;
	}

	/**
	 * Zero-size calls are ignored; otherwise the new size re-clamps the scroll, reloads the cursor
	 * image and sends a new setup request for the new size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		if ((width > 0) && (height > 0))
		{
			_width = width;
			_height = height;
			
			adjustScrollValues();
			setScroll(_x, _y);

			// The cursor bitmap is decoded again on each size change; surfaceDestroyed recycles
			// it.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
			_cursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor, opts);
		
			activate();			
		}
	}

	/**
	 * A fresh pair of threads is made for each surface, since surfaceDestroyed stops and joins the
	 * previous content thread.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		_destroying = false;
		_contentThread = new ContentThread(_surfaceHolder, this, _lockContent);
		_animationThread = new AnimationThread(this);
		_animationThread.start();
		_contentThread.start();		
	}

	/**
	 * Stops both threads before anything else so neither draws or scrolls while the surface goes
	 * away, then releases PC-side state only if this view is still the network listener.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{		
		boolean retry = true;		
		_contentThread.stopRunning();
		_animationThread.stopRunning();
	
		_destroying = true;
		
		// if this was THE active surface view for activity, tell server this is done!
		if (Net.GetListener() == this)
		{
			// Sends a left-button release so no press is left held on the PC; a failing send does
			// not stop the rest of the cleanup.
			try { Net.SendMessage(Com.Tags.MouseLeftUp); } catch (Exception ex) {}
			App.resetHost(false);
			
			if (App.Audio != null)
			{
				App.Audio.destroy();
				App.Audio = null;				
			}
		}
		
		try
		{
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);			
		}
		catch (Exception ex)
		{}
		
		// Swaps in a new shared canvas, which drops the old one bound to _content before that
		// bitmap is recycled below.
		_canvas = new Canvas();
		// Repeats the join if it is interrupted; the bitmaps are freed only after the drawing
		// thread has ended.
		while (retry) 
		{
			try 
			{
				_contentThread.join();
				  
				if (_cursor != null)
					_cursor.recycle();

				// under the lock, as the network thread draws into _content under it
				synchronized (_lockContent)
				{
					if (_content != null)
						_content.recycle();

					_content = null;
				}
				_cursor = null;
				
				retry = false;
			
			} 
			catch (InterruptedException e) {}
		}	
	}
	
	/**
	 * Notifying under the lock wakes ContentThread for one onDraw; the drawing thread keeps the
	 * lock except while it waits, so this blocks until any draw in progress is done.
	 */
	private void redraw()
	{
		synchronized (_lockContent)
		{
			_lockContent.notify();
		}		
	}

	//----------------------------------------------------------------------	
	// VIEW CORE CODE
	//----------------------------------------------------------------------	
	Bitmap _content = null;
	/**
	 * Guards _content and is the wake-up signal for ContentThread; tile painting and surface
	 * drawing never overlap because both hold it.
	 */
	Object _lockContent = new Object();
	int _width = 0;
	int _height;
	int _contentWidth = 0;
	int _contentHeight = 0;
	/**
	 * Scroll limits in content pixels, rebuilt by adjustScrollValues; setScroll clamps _x to
	 * _scrollLeft.._scrollWidth and _y to _scrollTop.._scrollHeight.
	 */
	int _scrollLeft = 1;
	int _scrollTop = 1;
	int _scrollWidth = 0;
	int _scrollHeight = 0;
	
	/**
	 * Called by ContentThread with the locked surface canvas, not by the view system.
	 */
	@Override 
	public void onDraw(Canvas c)
	{	
		if (_content == null) return;		
		
		// When the content doesn't fill the view or the position is past an edge, the margin
		// colour is painted first and setScale re-clamps the scale and position.
		if ((_contentWidth * _scale < _width) || (_contentHeight * _scale < _height) || 
				(_x < 0) || (_y < 0) || (_x > _contentWidth - (_width/_scale)) || (_y > _contentHeight - (_height/_scale)))
		{
			c.drawColor(App.panMarginColors[App.panMarginColor]);
			setScale(_scale);
		}
		
		// draw content
		try
		{
			// Translate then scale: a content pixel p lands at (p - _x) * _scale, so at _x 100 and
			// scale 2, content x 150 draws at view x 100.
			Matrix m = new Matrix();
			m.setTranslate(-_x, -_y);
			m.postScale(_scale, _scale);
			
			// The filtering paint is used only when shrinking with nothing moving; at 1:1 or
			// larger, or during a fling or touch, the faster unfiltered path draws.
			if ((_scale >= 1.0f) || _drawLowQuality || _fingerDown)
				c.drawBitmap(_content, m, null);
			else
			{
				c.drawBitmap(_content, m, _bitmapPaint);
			}
	
			if (_showCursor)
			{
				m.setTranslate(_cursorX, _cursorY);
				c.drawBitmap(_cursor, m, null);
			}
		}
		catch (Exception ex) 
		{
			Log.e(TAG, "onDraw: " + ex.toString());
		}	
	}

	Paint _bitmapPaint;
	
	/**
	 * Keyboard text goes through a new PCControlViewInputConnection bound to this view each time
	 * the input method connects.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo info)
	{
		return new PCControlViewInputConnection(this, false);
	}
	
	/**
	 * Set by the first network error so the message box and the grey-out happen once.
	 */
	boolean bErrored = false;
	
	/**
	 * Greys the last screen image to show that the link is gone, or closes the activity if no
	 * image has arrived yet.
	 */
	@Override
	public void onError(Exception ex)
	{
		if (bErrored) return;
		
		bErrored = true;
		Utility.ShowSimpleMessage(getContext(), "Network Error", "The connection to the PC has been lost. Press the Back button when you wish to try again.");
		
		synchronized (_lockContent)
		{		
			if (_content != null)
			{
				Canvas c = new Canvas(_content);
	
				Paint paint = new Paint();
	
				// Saturation 0 turns the picture greyscale; drawing the bitmap onto itself through
				// this filter converts it in place.
				ColorMatrix cm = new ColorMatrix();            
				cm.setSaturation(0);
	
				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(f);
	
				c.drawBitmap(_content, 0, 0, paint);        
				redraw();
			}
			else
			{
				_parent.finish();
			}
		}
	}
	
	/**
	 * Source ids from the last enumeration, in the same order as the names shown to the user, so
	 * setAudioSource can look them up by index.
	 */
	String[] _audioGuids = null;
	
	/**
	 * Runs for every protocol message; audio messages are handled and returned early, live-view
	 * responses request the next update, and any message whose value 2 (tile width) is non-zero is
	 * painted into _content.
	 */
	@Override
	public void onMessage(Message msg)
	{
		String[] audioSources;
		int newx;
		int clampedY;
		
		// After the surface is gone, messages are only destroyed.
		if (_destroying)
		{
			if (msg != null)
				msg.destroy();
			return;
		}
	
		Bitmap bit = null;
		
		try
		{
			// The values become the list of names to choose from and the keys are kept as ids, so
			// both arrays rely on the same map order.
			if (msg.Tag == Com.Tags.EnumerateAudioSources_Response)
			{
				try
				{
					audioSources = msg.Values.values().toArray(new String[0]);
					_audioGuids = msg.Values.keySet().toArray(new String[0]);
					
					((ActHost_PCControl)_parent).selectAudioSource(audioSources);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "onMessage.EnumerateAudioSources: " + ex.toString());
				}
				return;
			}
			else if (msg.Tag == Com.Tags.AudioSource_Data)
			{
				if (App.Audio != null)
					App.Audio.write(msg);
				
				return;
			}

			// special messages
			// if zoom level is beyond pixel barrier, 
			// then when we get new frame, need to adjust scrolling
			if ((msg.Tag == Com.Tags.ViewLive_Response) || (msg.Tag == Com.Tags.ViewLive_Setup_Response))
			{				
				// need to evaluate [x]. if coords are out of range, then adjust
				if (_x < 0)
				{
					newx = 0;
				}
				else if (_x > _maxX)
				{
					newx = _maxX;
				}
				else
					newx = _x;
				
				if (_y < 0)
				{
					clampedY = 0;
				}
				else if (_y > _maxY)
				{
					clampedY = _maxY;
				}
				else
					clampedY = _y;
				
				
				// Each live-view response at once requests the next update at the current position
				// clamped to 0.._maxX and 0.._maxY, with the visible width in content pixels: 800
				// / 2 = 400 at scale 2.
				_shorts[0] = (short)newx;
				_shorts[1] = (short)clampedY;
				_shorts[2] = (short)(_width / _scale);
				
				Net.SendMessage(Com.Tags.ViewLive_Request, _shorts);
			}
			
			// if the message carries an image tile, then draw it
			if (msg.ShortData.data[2] != 0)
			{
				// Values 0 to 3 place the decoded tile in content pixels; the drawBitmap below
				// stretches it to that rectangle.
				bit = BitmapFactory.decodeByteArray(msg.Data.data, 0, msg.Data.size);
				int x = msg.ShortData.data[0];
				int y = msg.ShortData.data[1];
				int w = msg.ShortData.data[2];
				int h = msg.ShortData.data[3];

				synchronized (_lockContent)
				{		
					// if frame, then need to create/recreate the frame bitmap
					if (msg.Tag == Com.Tags.ViewLive_Setup_Response)
					{
						// A setup response also gives the content size, the monitor count and the
						// mouse offset; _content is created again only when its size changes.
						_contentWidth = msg.ShortData.data[4];
						_contentHeight = msg.ShortData.data[5];
						_nMonitors = msg.ShortData.data[6];
						_xMouseOffset = msg.ShortData.data[7];
						_yMouseOffset = msg.ShortData.data[8];
						
						if (_content != null)
						{
							// if wrong dimension, recreate
							if ((_content.getWidth() != _contentWidth) || (_content.getHeight() != _contentHeight))
							{
								_content.recycle();
								_content = Bitmap.createBitmap(_contentWidth, _contentHeight, Bitmap.Config.RGB_565);
							}
						}
						else
							_content = Bitmap.createBitmap(_contentWidth, _contentHeight, Bitmap.Config.RGB_565);
						
						adjustScrollValues();
					}
					else if (_content == null) return;
					
					// The single shared canvas is pointed at the current _content on each tile, as
					// _content may have been replaced.
					_canvas.setBitmap(_content);
					
					_rect.left = x;
					_rect.top = y;
					_rect.right = x + w;
					_rect.bottom = y + h;

					_canvas.drawBitmap(bit, null, _rect, null);
					// Wakes ContentThread for each painted tile; the draw starts once this lock is
					// released.
					_lockContent.notify();
				}
			}
		}
		catch (Exception ex)
		{
			String exStr = "";
			StackTraceElement[] ste = ex.getStackTrace();
			
			for (int i =0; i < ste.length; i++)
				exStr = exStr + ste[i].toString() + "\n";
			
			Log.e(TAG, "onMessage: " + ex.toString() + " - " + exStr);
		}
		finally
		{
			// Runs after the early returns too, so every message is destroyed and each decoded
			// tile bitmap is freed.
			msg.destroy();
			
			if ((bit != null) && !bit.isRecycled()) bit.recycle();
			System.gc();
		}
	}

	/**
	 * Reused request buffer: x and y in content pixels and the visible width in content pixels.
	 */
	short[] _shorts = new short[3];
	Rect _rect = new Rect();
	Canvas _canvas = new Canvas();				
	/**
	 * Makes this view the network listener and sends a setup request for the current monitor, size
	 * and quality at the clamped position; the reply comes back to onMessage and resizes _content.
	 */
	public void activate()
	{
		// move to last known position on the zoomed pc
		Net.SetListener(this);
		int newx, newy;
		
		// need to evaluate [x]. if coords are out of range, then adjust
		if (_x < 0)
			newx = 0;
		else if (_x > _maxX)
		{
			newx = _maxX;
		}
		else
			newx = _x;
		
		if (_y < 0)
			newy = 0;
		else if (_y > _maxY)
			newy = _maxY;
		else
			newy = _y;
		
		
		// Seven values: x, y, visible width in content pixels, monitor index, view width, view
		// height and quality.
		try { Net.SendMessage(Com.Tags.ViewLive_Setup_Request, new short[]{(short)newx, (short)newy, (short)(_width /_scale), (short)_monitor, (short)_width, (short)_height, (short)_quality}); } catch (Exception ex) {}
		_shorts[0] = (short)newx;
		_shorts[1] = (short)newy;
		_shorts[2] = (short)(_width /_scale);
	}

	public void refreshSettings()
	{
		_useMargin = App.showPanMargin;
		redraw();
	}
	
	/**
	 * Drawing loop: it keeps _syncStart, which is the view's _lockContent, for its whole run,
	 * releasing it only inside wait(), so each notify gives exactly one onDraw.
	 */
	class ContentThread extends Thread
	{
		private SurfaceHolder _surfaceHolder;
		private boolean _run = true;
		PCControlView2 _view = null;
		Object _syncStart = null;
		
		public ContentThread(SurfaceHolder surfaceHolder, PCControlView2 view, Object sync)
		{
			this._surfaceHolder = surfaceHolder;
			this._view = view;
			this._syncStart = sync;
		}
		
		public void stopRunning()
		{
			_run = false;
			synchronized (_syncStart)
			{
				_syncStart.notify();
			}
		}
		
		@Override
		public void run()
		{
			Canvas c;
			
			// Taken once, outside the loop; stopRunning can only get in while this thread is
			// waiting.
			synchronized (_syncStart)
			{
				while (_run)
				{
					try
					{
						_syncStart.wait();
					}
					catch (InterruptedException ex) {}
					
					c = null;
					
					try
					{
						// _run is checked after waking because stopRunning wakes the thread with
						// the same notify used for redraws.
						if (_run)
						{
							c = _surfaceHolder.lockCanvas(null);
							_view.onDraw(c);
						}
					}
					finally
					{
						if (c != null)
							_surfaceHolder.unlockCanvasAndPost(c);
					}
					
				}
			}
		}		
	}

	/**
	 * Fling loop: sleeps on its own lock until setVelocity starts a fling, then moves the view
	 * every 20 ms until the speed decays.
	 */
	class AnimationThread extends Thread
	{
		PCControlView2 _view;
		float _vX, _vY;
		boolean _run = true;
		boolean _valid = false;
		
		Object _syncStart = new Object();

		public AnimationThread(PCControlView2 view)
		{
			_view = view;
		}
		
		public void stopRunning()
		{
			_run = false;
			synchronized (_syncStart)
			{
				_syncStart.notify();
			}
		}
		
		/**
		 * Replaces the current velocity even mid-fling; the lock is notified only when the thread
		 * was idle.
		 */
		public void setVelocity(float vX, float vY)
		{
			_vX = vX;
			_vY = vY;
			_drawLowQuality = true;

			if (!_valid)
			{
				_valid = true;
				
				synchronized (_syncStart)
				{
					_syncStart.notify();
				}
			}
		}
		
		@Override
		public void run()
		{
			float newX, newY;
			
			while (_run)
			{
				if (_valid)
				{
					// Each 20 ms step moves v / 50 pixels and keeps 85% of the speed: a velocity
					// of 500 moves 10 pixels, then 8, and ends after about 15 steps, when both
					// axes are below 50.
					newX = (float)_vX * 0.85f;
					newY = (float)_vY * 0.85f;
					
					if ((Math.abs(newX) < 50f) && (Math.abs(newY) < 50f))
					{
						_valid = false;
						_drawLowQuality = false;
					}				
					
					// move view and cursor relative to velocity
					_view.setScroll((int)(_view._x + _vX / 50f), (int)(_view._y + _vY / 50f));
					_vX = newX;
					_vY = newY;
					
					if (_valid)
						try { Thread.sleep(20); } catch (InterruptedException ex) {}				
				}
				else
				{
					synchronized (_syncStart)
					{
						try 
						{
							// Checked under the lock, so a wake-up sent since the check above is
							// not lost.
							if (!_valid && _run)
								_syncStart.wait();
						}
						catch (InterruptedException ex)	{}
					}
				}
			}
		}
	}

	/**
	 * The index must come from the names of the last enumeration, and App.Audio must exist, since
	 * its sample rate, bits and channels are sent along with the chosen id.
	 */
	public void setAudioSource(int idx)
	{			
		Net.SendMessage(Com.Tags.AudioSource_Begin, 
				new short[] {(short)(App.Audio.SampleRate), (short)(App.Audio.BitsPerSample), (short)(App.Audio.Channels)}, "device:" + _audioGuids[idx]);
	}

	/**
	 * Turning the cursor on centres it in the view and moves the PC mouse there at once; turning
	 * it off also clears the temporary flag.
	 */
	public void toggleCursorMode()
	{
		_showCursor = !_showCursor;
		
		if (_showCursor)
		{
			_cursorX = _width / 2;
			_cursorY = _height / 2;					
			
			_velocityTracker.reset();				

			int deviceX = _x + (int)(_cursorX / _scale);
			int deviceY = _y + (int)(_cursorY / _scale);	
			
			// move to last known position
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[]{(short)(_xMouseOffset + deviceX),(short)(_yMouseOffset + deviceY)});
		}
		else
		{
			_temporaryCursor = false;
		}
		
		redraw();
	}
	
	/**
	 * Shared scratch state for the multi-finger gestures: motion totals for pans and swipes, or
	 * last positions and extents for window moves and resizes.
	 */
	int _accumX = 0;
	int _accumY = 0;
	
	/**
	 * Set once a swipe has moved over 5 pixels; panDirection is then 1 for vertical and 0 for
	 * horizontal.
	 */
	boolean panDirectionFound = false;
	int panDirection = 0;

	/**
	 * Applies a new scale, limited to 10x and to no smaller than the content fitting the view, and
	 * re-scrolls so the centre of the view stays on the same content point.
	 */
	private void setScale(float newScale)
	{
		int xx, yy;
		
		float oldScale = _scale;
		
		_scale = newScale;
		
		if (_scale > 10f)
		{
			_scale = 10f;
		}
		else if (_contentWidth > 0 && (_contentWidth * _scale < _width) && (_contentHeight * _scale < _height))
		{
			float scaleX = ((float)_width / (float)_contentWidth);
			float scaleY = ((float)_height / (float)_contentHeight);
			
			_scale = Math.min(scaleX, scaleY);						
		}
				
		// At _x 0, an 800 view going from scale 1 to 2 gives 0 + 400 - 200 = 200, and the centre
		// stays on content x 400.
		xx = (int)(_x + (_width / (2.0f * oldScale)) - (_width / (2.0f * _scale)));
		yy = (int)(_y + (_height / (2.0f * oldScale)) - (_height / (2.0f * _scale)));
	
		adjustScrollValues();
		setScroll(xx, yy);		
	}
	
	/**
	 * Clamps the requested top-left to the scroll range from adjustScrollValues, stores it and
	 * redraws; it is the only place where _x and _y change outside adjustScrollValues.
	 */
	private void setScroll(int x, int y)
	{
		int outx, outy;
		
		if (x < _scrollLeft) x = _scrollLeft;
		if (y < _scrollTop) y = _scrollTop;
		if (x > _scrollWidth) outx = _scrollWidth;
		else outx = x;			
		if (y > _scrollHeight) outy = _scrollHeight;
		else outy = y;
		
		_x = outx;
		_y = outy;

		redraw();
	}

	// trackball mode
	@Override
	public boolean onTrackballEvent(MotionEvent event) 
	{
		// With the cursor shown, the trackball button acts as the left mouse button and motion
		// moves the cursor with acceleration; with it hidden, the first event shows a temporary
		// cursor.
		float dt;		
		
		int historySize;
		int x, y;
		short[] data;
		boolean changedXScroll = false;
		boolean changedYScroll = false;
		int scrollTargetX = 0;
		int scrollTargetY = 0;
		
		if (_destroying) return false;
		
		// if we had a cursor, then handle the trackball button
		if (_showCursor)
		{
			 // A press sends the held modifiers down, the left button down and the modifiers up
			 // again, so the keys only frame the press.
			 if (event.getAction() == MotionEvent.ACTION_DOWN)
			{		
				// the button is mapped elsewhere, leave the event to the system
				if (App.dpadCenterButtonMapping > 0) return false;
				
				_bTrackBallDown = true;
				_bTrackBallDown = true;
				
				int mods = KeyState.getMods();
				
				// if a currently held key then press it
				if (mods > 0)
				{			
					data = new short[2];
					data[1] = (short)mods;
					
					Net.SendMessage(Com.Tags.ModKeyDown, data);
				}
				
				Net.SendMessage(Com.Tags.MouseLeftDown);
				
				if (mods > 0)
				{
					data = new short[2];
					data[1] = (short)mods;
				
					Net.SendMessage(Com.Tags.ModKeyUp, data);
				}				

				return true;					
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{			
				_bTrackBallDown = false;
			
				Net.SendMessage(Com.Tags.MouseLeftUp);
				KeyState.clearLocalMods();
				return true;
			}
		
			KeyState.clearLocalMods();
		}
		
		// if virtual cursor is in action
		if (_showCursor)
		{
			// Each sample is weighted by 55 minus the time since the last event, capped at 50 ms:
			// samples 10 ms apart count 45 times, samples 50 ms or more apart count 5 times, so
			// fast rolling accelerates.
			dt = event.getEventTime() - _trackLastTime;
			if (dt > 50f) dt = 50f;
			dt = 55f - dt;
			
			_xTrackCache += (event.getX() * (float)dt);
			_yTrackCache += (event.getY() * (float)dt);			
			
			historySize = event.getHistorySize();
			for (int i=0; i < historySize; i++)
			{					
				dt = event.getHistoricalEventTime(i) - _trackLastTime;				
				if (dt > 50f) dt = 50f;
				dt = 55f - dt;
				
				_xTrackCache += (event.getHistoricalX(i) * (float)dt);
				_yTrackCache += (event.getHistoricalY(i) * (float)dt);
			}
			
			// Only the whole-pixel part moves the cursor; the remainder stays in the caches for
			// the next event.
			x = (int)_xTrackCache;
			y = (int)_yTrackCache;
			
			if ((Math.abs(x)==0) && (Math.abs(y)==0)) return true;
			
			_cursorX += x;
			_cursorY += y;
			_velocityTracker.add(x / _scale, y / _scale);
			
			changedXScroll = false;
			changedYScroll = false;
			scrollTargetX = 0;
			scrollTargetY = 0;
			
			// Movement past an edge holds the cursor there and scrolls the view by the overshoot:
			// a cursor at -12 scrolls 12 content pixels left.
			if (_cursorX < 0) 
			{
				scrollTargetX = _cursorX;
				_cursorX = 0;
				changedXScroll = true;
			}
			else if (_cursorX > _width)
			{
				scrollTargetX = (_cursorX - _width);
				_cursorX = _width;
				changedXScroll = true;				
			}
			
			if (_cursorY < 0)
			{					
				scrollTargetY = _cursorY;
				_cursorY = 0;
				changedYScroll = true;
			}
			else if (_cursorY > _height)
			{
				scrollTargetY = (_cursorY - _height);
				_cursorY = _height;					
				changedYScroll = true;
			}
			
			// Only the axes that hit an edge pass their tracked velocity on, so the fling
			// continues in that direction only.
			if (changedXScroll || changedYScroll)
			{
				setScroll(_x + scrollTargetX, _y + scrollTargetY);

				float vvx = 0;
				float vvy = 0;
				
				if (changedXScroll)				vvx = _velocityTracker.getVelocityX();
				if (changedYScroll)				vvy = _velocityTracker.getVelocityY();
				
				_animationThread.setVelocity(vvx, vvy);
			}
					
			_xTrackCache -= x;
			_yTrackCache -= y;
			
			_trackLastTime = event.getEventTime();
			
			// move to current position
			int deviceX = _x + (int)(_cursorX / _scale);
			int deviceY = _y + (int)(_cursorY / _scale);	
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[]{(short)(_xMouseOffset + deviceX), (short)(_yMouseOffset + deviceY)});
			
			if (!changedXScroll && !changedYScroll)
				redraw();
			
			return true;
		}
		else
		{
			// first trackball movement: show a temporary cursor at the centre and move the mouse there
			_cursorX = _width / 2;
			_cursorY = _height / 2;					
			
			_showCursor = true;
			_temporaryCursor = true;
			
			redraw();					
			
			// Fresh caches and timestamp keep leftover motion or a long idle time from skewing the
			// first weighted move.
			_xTrackCache = 0f;
			_yTrackCache = 0f;
			
			_trackLastTime = event.getEventTime();
			_velocityTracker.reset();

			// move to last known position
			int deviceX = _x + (int)(_cursorX / _scale);
			int deviceY = _y + (int)(_cursorY / _scale);
			
			Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[]{(short)(_xMouseOffset + deviceX), (short)(_yMouseOffset + deviceY)});				
			return true;
		}	
	}	
}
