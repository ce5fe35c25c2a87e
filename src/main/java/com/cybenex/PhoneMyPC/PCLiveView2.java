/*
 * Shows a PC screen on a SurfaceView and turns touch gestures into zoom, pan, fling and monitor
 * switches. Network messages reach onMessage, which decodes each image tile, draws it into the
 * shared _content bitmap under _lockContent and notifies that lock; ContentThread waits on the
 * same lock and repaints the surface through onDraw. Each ViewLive response is answered at once
 * with a new ViewLive_Request carrying the clamped position and visible width, so frames keep
 * flowing while responses arrive. _x, _y and _scale change through setScale and setScroll, which
 * clamp against the bounds adjustScrollValues computes. surfaceCreated starts the content and
 * animation threads; surfaceDestroyed stops them, releases the host and audio, and recycles the
 * bitmap.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

import com.cybenex.PhoneMyPC.Components.MTTouchListener;
import com.cybenex.PhoneMyPC.Components.TouchListener;

import java.util.Date;

public class PCLiveView2 extends SurfaceView implements SurfaceHolder.Callback, IProtocolReceiver, TouchListener.GestureReceiver
{
	static final String TAG = "PhoneMyPC.PCLiveView2";
	Activity _parent = null;
	boolean _destroying = false;
	
	/**
	 * Sent in the setup request; the constructor replaces 2 with the app setting, or with the
	 * connection quality when that setting is -1.
	 */
	int _quality = 2;
	int _monitor = 0;
	/**
	 * Stays 1 until field 6 of a setup response replaces it; the four-finger pan cycles _monitor
	 * modulo this count.
	 */
	int _nMonitors = 1;

    int _whichContextMenu = 0;
	/**
	 * Field 7 and 8 of a setup response; a long press adds them to the pressed content position
	 * before handing it to the video view.
	 */
	int _xMouseOffset=0;
	int _yMouseOffset=0;
	/**
	 * Whole PC screen at content size in RGB_565, created or resized by setup responses and filled
	 * tile by tile; read and written only under _lockContent, except in onDraw, which runs while
	 * ContentThread holds it.
	 */
	Bitmap _content = null;
	/**
	 * Both guards _content and wakes ContentThread: each notify on it that arrives while the
	 * thread waits gives one repaint.
	 */
	Object _lockContent = new Object();
	/**
	 * _width and _height are the surface size in screen pixels; the content sizes are the PC
	 * screen size in content pixels.
	 */
	int _width = 0, _contentWidth = 0, _contentHeight = 0, _height;
	/**
	 * Limits setScroll clamps _x and _y into, in content pixels; _scrollWidth and _scrollHeight
	 * are the largest allowed positions, not sizes.
	 */
	int _scrollLeft = 1,_scrollTop = 1,_scrollWidth = 0,_scrollHeight = 0;
	/**
	 * Largest top-left that keeps the view inside the content with no margin; positions sent to
	 * the PC are clamped to these even when the margin lets _x and _y go past them.
	 */
	int _maxX = 0, _maxY = 0;
	/**
	 * Top-left of the visible area in content pixels; negative when the pan margin is on and the
	 * view is past the left or top edge.
	 */
	int _x = 0, _y = 0, _cursorX = 0, _cursorY = 0;
	/**
	 * Screen pixels per content pixel, capped at 10.
	 */
	float _scale = 1f;
	/**
	 * True while a fling animates, so onDraw draws without the filtering paint.
	 */
	boolean _drawLowQuality = false;
	boolean _fingerDown=false;
	VelocityTracker _velocityTracker = new VelocityTracker();
	/**
	 * When true, panning may go half a screen past each content edge.
	 */
	boolean _useMargin = App.showPanMargin;
	float _xTrackCache = 0f, _yTrackCache = 0f;
	long _trackLastTime = 0;
	boolean _bTrackBallDown = false;

	/** Handle to the surface manager object we interact with */
	SurfaceHolder _surfaceHolder = null;
	boolean _haveSurface = false;

	ContentThread _contentThread = null;
	AnimationThread _animationThread = null;
	/**
	 * Scale when the pinch began; the pinch scales relative to it, not step by step.
	 */
	float originalScale = 0f;
	int _mods = 0;
	/**
	 * Movement summed over a four-finger pan until it passes the 5-pixel threshold that picks a
	 * direction.
	 */
	int _accumX = 0;
	int _accumY = 0;
	/**
	 * Once true, the rest of that pan is ignored, so one gesture switches at most one monitor.
	 */
	boolean panDirectionFound = false;
	int panDirection = 0; // 0==left-right, 1=up-down
	/**
	 * Makes onError show its message and grey the picture only once.
	 */
	boolean bErrored = false;
	/**
	 * Reused for every ViewLive_Request: position x, position y, visible width in content pixels.
	 */
	short[] _shorts = new short[3];
	/**
	 * The context is cast to Activity, so the view must be created by one.
	 */
	public PCLiveView2(Context context)
	{
		super(context);
			_parent = (Activity)context;
			setFadingEdgeLength(0);
			if (App.viewliveQuality == -1)
			{
				_quality = Net.GetConnectionQuality();
			}
			else
			{
				_quality = App.viewliveQuality;
			}
			_surfaceHolder = getHolder();
			_surfaceHolder.addCallback(this);

			setKeepScreenOn(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			// Before API level 5 Android delivers no multi-touch events, so the single-touch
			// listener is used there.
			if (App.ApiLevel < 5)
				setOnTouchListener(new TouchListener(this));
			else
				setOnTouchListener(new MTTouchListener(this));
			// Filtering paint, used only when a still picture is drawn shrunk.
			_bitmapPaint = new Paint();
			_bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	public int getMonitorCount()	{		return _nMonitors;	}
	public int getMonitorIndex()	{			return _monitor;	}

	/**
	 * activate resends the setup request, which makes the PC stream the new monitor.
	 */
	public void setMonitorIndex(int monitor)
	{
		 _monitor = monitor;
		 activate();
	}

	public int getQuality()	{		return _quality;	}

	public void setQuality(int quality)
	{
		 _quality = quality;
		 activate();
	}

	/**
	 * Multiplies by App.zoomFactor and snaps to exactly 1 within 10%, so 0.95 becomes 1.0 and the
	 * picture returns to pixel for pixel.
	 */
	public void zoomIn()
	{
		float scale = _scale * App.zoomFactor;
		if (scale>0.9f && scale<1.1f)
			scale = 1.0f;
		setScale(scale);
	}

	public void zoomOut()
	{
		float scale = _scale * (1f / App.zoomFactor);
		if (scale>0.9f && scale<1.1f)
			scale = 1.0f;
		setScale(scale);
	}
	/**
	 * Reapplies the current scale so the cap, the fit-to-screen rule and the scroll clamps take
	 * effect again.
	 */
	public void adjustScale()
	{
		setScale(_scale);
	}
	/**
	 * Draws the visible part of the content into a new bitmap, narrowed when the scaled content is
	 * smaller than the view, with 20 extra rows for a caption; content 800 wide at scale 0.5 on a
	 * 480-wide view gives width 400.
	 */
	public Bitmap getSnapshot()
	{
		int width = _width, height = _height;
		
		if (_contentWidth * _scale < _width)
			width = (int)(_contentWidth * _scale);
		if (_contentHeight * _scale < _height)
			height = (int)(_contentHeight * _scale);
		
		Bitmap bmp = Bitmap.createBitmap(width, height + 20, Bitmap.Config.RGB_565);
		Rect destRect = new Rect(0, 0, width, height);
		// The same area in content pixels: screen size divided by scale, from the top-left.
		Rect srcRect = new Rect(_x, _y, (int)(_x+(width/_scale)), (int)(_y+(height/_scale)));
		Canvas c = new Canvas(bmp);
		synchronized(_lockContent)
		{
			c.drawBitmap(_content, srcRect, destRect, _bitmapPaint);
		}
		Paint p = new Paint();
		p.setTextSize(12f);
		p.setColor(Color.WHITE);
		p.setAntiAlias(true);
		c.drawText("PhoneMyPC Snapshot of " + Net.PCName + " on " + new Date().toLocaleString(),
				 10f, height + 14, p);
		return bmp;
	}

	/**
	 * Makes this view the network listener and sends the setup request: clamped position, visible
	 * width in content pixels (480 at scale 0.5 is 960), monitor, surface size and quality;
	 * failures are silently dropped.
	 */
	public void activate()
	{
		Net.SetListener(this);

		try
		{
			// _x and _y may lie in the margin, but the PC is only asked for positions inside
			// 0.._maxX and 0.._maxY.
			int newx = _x, newy = _y;
			if (newx < 0) newx = 0;
			 else if (newx > _maxX) newx = _maxX;
			 if (newy < 0) newy = 0;
			 else if (newy > _maxY) newy = _maxY;
			Net.SendMessage(Com.Tags.ViewLive_Setup_Request,
							new short[] {(short)newx, (short)newy,
					    		(short)(_width / _scale),
					    		(short)_monitor,
					    		(short)_width, (short)_height, (short)_quality
							});
		}
		catch (Exception ex)
		{
		}
	}
	
	public void refreshSettings()
	{
		_useMargin = App.showPanMargin;
		redraw();
	}

	public void onGesture(int gestureId, TouchListener listener)
	{
		switch (gestureId)
		{
		 // multi-finger pan begins: switching monitors only when there is more than one
		 case TouchListener.BegPan4:
			_accumX = _accumY = 0;
			// With one monitor the direction counts as found at once, so the pan never switches.
			if (_nMonitors > 1)
			{
				panDirectionFound = false;
			}
			else
			{
				panDirectionFound = true;
			}
			break;
		 case TouchListener.BegPan1:
			// Each new drag starts with fresh velocity samples.
			_velocityTracker.reset();
			 _fingerDown = true;
			 break;
		 // pinch begins
		 case TouchListener.BegZoom:
			 _fingerDown = true;
			 originalScale = _scale;
			 _accumX = 0;
			 break;

		 // pinch continues / ends
		 case TouchListener.EndZoom:
		 case TouchListener.ConZoom:
		 {
			float prevScale = _scale;
			// Pinch span now over span at the start, times the starting scale: spans 300 then 450
			// from scale 1 give 1.5.
			_scale = originalScale * ((float)listener.extentX + listener.extentY)
					/((float)listener.downExtentX+listener.downExtentY);
			if (_scale > 10.0f)
				_scale = 10.0f;
			else if (_contentWidth > 0 && _contentWidth * _scale < _width && _contentHeight * _scale < _height)
			{
				float scaleX = (float)_width / (float)_contentWidth;
				float scaleY = (float)_height / (float)_contentHeight;
				_scale = Math.min(scaleX, scaleY);
			}

			// Keeps the view's center fixed in content pixels: _x 100, width 480, scale 1 to 2
			// gives 100 + 240 - 120 = 220.
			int x = (int)(_x + (_width / (2f * prevScale)) - (_width / (2f * _scale)));
			int y = (int)(_y + (_height / (2f * prevScale)) - (_height / (2f * _scale)));
			// Then moves by how far the pinch center travelled, converted to content pixels.
			x += (int)(listener.lastCenterX - listener.centerX)/_scale;
			y += (int)(listener.lastCenterY - listener.centerY)/_scale;
			// The bounds depend on the new scale, so they are recomputed before setScroll clamps.
			adjustScrollValues();
			if (gestureId == TouchListener.EndZoom)
				_fingerDown = false;
			setScroll(x, y);
		 break;
		 }

		 // multi-finger pan: the first clear direction switches to the next or previous monitor
		 case TouchListener.ConPan4:
		 case TouchListener.EndPan4:
			 if (!panDirectionFound)
			 {
				 _accumX += (listener.lastX - listener.x[0]);
				 _accumY += (listener.lastY - listener.y[0]);
				 int absX = Math.abs(_accumX);
				 int absY = Math.abs(_accumY);
				// A direction is chosen once the summed movement passes 5 pixels on either axis;
				// the vertical axis wins ties.
				if (absX > 5 || absY > 5)
				{
					panDirectionFound = true;
					if (absY >= absX)
					{
						panDirection = 1;
						// A positive sum goes to the next monitor, wrapping to 0, and a negative
						// one to the previous, wrapping to the last: with 3 monitors, next from 2
						// is 0 and previous from 0 is 2.
						if (_accumY > 0)
						{
							_monitor = (_monitor + 1) % _nMonitors;
						}
						else
						{
							_monitor--;
							if (_monitor < 0)
								_monitor = (_nMonitors - 1);
						}
					}
					else
					{
						panDirection = 0;
						if (_accumX > 0)
						{
							_monitor = (_monitor + 1) % _nMonitors;
						}
						else
						{
							_monitor--;
							if (_monitor < 0)
								_monitor = (_nMonitors - 1);
						}
					}
					// Resends the setup request for the newly chosen monitor.
					activate();
				}
			}
			break;

		// single-finger pan continues / ends with a fling
		case TouchListener.ConPan1:
		case TouchListener.EndPan1:
		{
			// Finger movement in screen pixels becomes content pixels: 40 pixels at scale 2 scroll
			// 20.
			int distX = listener.lastX - listener.x[0];
			int distY = listener.lastY - listener.y[0];
			int newX = (int)(distX / _scale);
			int newY = (int)(distY / _scale);
			_velocityTracker.add(newX, newY);
			// On release the tracked velocity goes to the animation thread, which carries on
			// scrolling, instead of one more direct scroll.
			if (gestureId == TouchListener.EndPan1)
			{
				 _fingerDown = false;
				_animationThread.setVelocity(_velocityTracker.getVelocityX(),
											_velocityTracker.getVelocityY());
			}
			else
				setScroll(_x + newX, _y + newY);
			break;
		}

		 // reset to 1:1 around the current center
		 case TouchListener.DoubleTap2:
		 {
			// Center of the view in content pixels before the scale changes.
			int xx = _x + (int)(_width / 2 / _scale);
			int yy = _y + (int)(_height / 2 / _scale);
			_scale = 1.0f;
			// At scale 1 half the view is the same in screen and content pixels, so this centers
			// the view on that point: center 700 with a 480-wide view gives x 460.
			xx -= _width / 2;
			yy -= _height / 2;

			adjustScrollValues();
			setScroll(xx, yy);
			break;
		 }

		 // open the video view at the pressed position
		 case TouchListener.LongPress2:
		 {
			// Pressed point converted from screen to content pixels.
			int newx = _x + (int)(listener.downX[0] / _scale);
			int newy = _y + (int)(listener.downY[0] / _scale);
			 try
			 {
				int clampX = _x, clampY = _y;
				if (_x >= 0)
					clampX = (_x > _maxX) ? _maxX : _x;
				if (_y >= 0)
					clampY = (_y > _maxY) ? _maxY : _y;

				// The mouse offsets turn the content position into the position handed to the
				// video view before it starts.
				ActHost_ViewVideoLive.setDisplayData(_xMouseOffset + newx, _yMouseOffset + newy);
				_parent.startActivity(new Intent(getContext(),
						ActHost_ViewVideoLive.class));
			 }
			 catch (Exception ex)
			 {
				Log.e(TAG, "onGesture.LongPress2: " + ex.toString());
			 }
			 break;
		 }

		 default:
			 break;
			}
	}

	/**
	 * The visible width sent to the PC depends on the surface size, so the bounds are recomputed,
	 * the position reclamped and the setup request resent.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		{
			_width = width;
			_height = height;
			adjustScrollValues();
			setScroll(_x, _y);
		}
		activate();
	}

	/**
	 * Does nothing until a setup response has created _content. With the margin a 480-wide view at
	 * scale 1 gives _scrollLeft -240 and _scrollWidth content width minus 240, so the right edge
	 * can go 240 past the content.
	 */
	private void adjustScrollValues()
	{
		if (_content != null)
		{
			if (_useMargin)
			{
				_scrollLeft = -(int)(_width / _scale) / 2;
				_scrollTop = -(int)(_height / _scale) / 2;
				_scrollWidth = _contentWidth - (int)(_width / _scale) / 2;
				_scrollHeight = _contentHeight - (int)(_height / _scale) / 2;
				// Content narrower than half the view makes this negative; 0 keeps the upper limit
				// at or above the lower one.
				if (_scrollWidth < 0)
					_scrollWidth = 0;
				if (_scrollHeight < 0)
					_scrollHeight = 0;
			}
			else
			{
				_scrollLeft = 0;
				_scrollTop = 0;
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
		    // Only the upper limits are applied here; setScroll applies the lower ones.
		    if (_x > _scrollWidth)
		        _x = _scrollWidth;
		    if (_y > _scrollHeight)
		        _y = _scrollHeight;
		}
	}
	
	/**
	 * New threads for each surface, since a finished Thread cannot be started again; ContentThread
	 * shares _lockContent as its wake-up lock.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		 _destroying = false;
		_contentThread = new ContentThread(_surfaceHolder, this, _lockContent);
		_animationThread = new AnimationThread(this);
		_animationThread.start();
		_contentThread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		boolean retry = true;
		
		_contentThread.stopRunning();
		_animationThread.stopRunning();
		_destroying = true;
		// Host and audio are released only while this view is still the network listener.
		if (Net.GetListener() == this)
		{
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
		catch (Exception ex){}
		{
			// Replaces the canvas onMessage draws tiles through, dropping its hold on the bitmap
			// about to be recycled.
			_canvas = new Canvas();
			// The join is retried until it returns without interruption, so the bitmap is recycled
			// only after ContentThread has finished.
			while (retry)
			{
				try
				{
					_contentThread.join();
					// under the lock, as the network thread draws into _content under it
					synchronized (_lockContent)
					{
						if (_content != null)
							_content.recycle();
						_content = null;
					}
					retry = false;
				}
				catch (InterruptedException e) {	}
			}
		}
	}
    Paint _bitmapPaint;

	/**
	 * Wakes ContentThread for one repaint.
	 */
	private void redraw()
	{
		synchronized(_lockContent)
		{
			_lockContent.notify();
		}
	}
	/**
	 * Called by ContentThread with the locked surface canvas while it holds _lockContent. When the
	 * content does not cover the view, the background is filled grey first and setScale reclamps
	 * the position.
	 */
	public void onDraw(Canvas canvas)
	{
		if (_content != null)
		{
			if (_contentWidth*_scale < _width
					|| _contentHeight*_scale < _height
					|| _x < 0 || _y < 0
					|| (_x > _contentWidth - (_width/_scale)
							||  (_y > _contentHeight - (_height/_scale)))
								)
			{
				canvas.drawColor(0xFF404040);
				setScale(_scale);
			}
			// A content point (px, py) lands at ((px - _x) * scale, (py - _y) * scale).
			Matrix m = new Matrix();
			m.setTranslate(-_x, -_y);
			m.postScale(_scale, _scale);
			// At scale 1 or above, or while a fling or a finger is moving, the bitmap is drawn
			// with no paint; the filtering paint serves only a still, shrunk picture.
			if (_scale >= 1f || _drawLowQuality || _fingerDown)
				canvas.drawBitmap(_content, m, null);
			else
				canvas.drawBitmap(_content, m, _bitmapPaint);
		}
	}

	/**
	 * Reports a lost connection once, then greys the current picture by drawing it onto itself
	 * through a zero-saturation filter and repainting.
	 */
	public void onError(Exception ex)
	{
		if (!bErrored)
		{
			bErrored = true;
			Utility.ShowSimpleMessage(getContext(), "Network Error",
				"The connection to the PC has been lost. " +
				"Press the Back button when you wish to try again.");
			synchronized (_lockContent)
			{
				// Before the first frame, or once the surface is gone, there is no picture to grey.
				if (_content == null) return;
				final Canvas c = new Canvas(_content);
				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(f);
				c.drawBitmap(_content, 0, 0, paint);
				redraw();
			}
		}
	}
	
	/**
	 * Handles every message from Net. Once the surface is being destroyed, messages are destroyed
	 * unread; otherwise the finally block destroys the message and recycles any decoded tile.
	 */
	public void onMessage(Message tmp)
	{
		if (_destroying)
		{
			if (tmp != null)
				tmp.destroy();
			return;
		}
		Bitmap bit = null;
		try
		{
			Message msg = tmp;
			if (msg.Tag == Com.Tags.EnumerateAudioSources_Response)
			{
				try
				{
					// values() and keySet() of the same map iterate in the same order, so name i
					// matches _audioGuids[i], which setAudioSource uses.
					String[] vals = msg.Values.values().toArray(new String[0]);
					_audioGuids = msg.Values.keySet().toArray(new String[0]);
					((ActHost_PCLiveView)_parent).selectAudioSource(vals);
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
			// The next frame is requested before this one is decoded, with the same clamping as
			// activate.
			if (msg.Tag == Com.Tags.ViewLive_Response || msg.Tag == Com.Tags.ViewLive_Setup_Response)
			{
				int newx = _x, newy = _y;
				if (newx < 0) newx = 0;
				 else if (newx > _maxX) newx = _maxX;
				 if (newy < 0) newy = 0;
				 else if (newy > _maxY) newy = _maxY;
				 _shorts[0] = (short)newx;
				 _shorts[1] = (short)newy;
				 _shorts[2] = (short)(_width / _scale);
				Net.SendMessage(Com.Tags.ViewLive_Request, _shorts);
			}
			// Short data: 0 and 1 are the tile position, 2 and 3 its size, and in setup responses
			// 4 to 8 the content size, monitor count and mouse offsets; width 0 means no tile.
			if (msg.ShortData.data[2] != 0) 
			{
				// Decoded before taking the lock, so the lock is held only for the copy.
				bit = BitmapFactory.decodeByteArray(msg.Data.data, 0, msg.Data.size);
				int x = msg.ShortData.data[0];
				int y = msg.ShortData.data[1];
				int w = msg.ShortData.data[2];
				int h = msg.ShortData.data[3];
				synchronized (_lockContent)
				{
					if (msg.Tag == Com.Tags.ViewLive_Setup_Response)
					{
						_contentWidth = msg.ShortData.data[4];
						_contentHeight = msg.ShortData.data[5];
						_nMonitors = msg.ShortData.data[6];
						_xMouseOffset = msg.ShortData.data[7];
						_yMouseOffset = msg.ShortData.data[8];
						// The bitmap is recreated only when the PC screen size changes; otherwise
						// new tiles draw over the old picture.
						if (_content != null)
						{
							if (_content.getWidth() != _contentWidth
									|| _content.getHeight() != _contentHeight)
							{
								_content.recycle();
								_content = Bitmap.createBitmap(_contentWidth, _contentHeight, Bitmap.Config.RGB_565);
							}
						}
						else
						{
							_content = Bitmap.createBitmap(_contentWidth, _contentHeight, Bitmap.Config.RGB_565);
						}
						adjustScrollValues();
					}
					else if (_content == null)
						return;
					// Rebound on every tile because _content may have been replaced since the last
					// one.
					_canvas.setBitmap(_content);
					_rect.left = x;
					_rect.top = y;
					_rect.right = x + w;
					_rect.bottom = y + h;
					// The decoded image is stretched to fill the tile rectangle.
					_canvas.drawBitmap(bit, null, _rect, null);
					_lockContent.notify();
				}
			}
		}
		catch (Exception ex)
		{
			// The whole stack trace goes into the log line.
			String ex_str = "";
			StackTraceElement[] ste = ex.getStackTrace();
			for (int i = 0; i<ste.length; i++)
			{
				ex_str += ste[i].toString() + "\n";
			}
			Log.e(TAG, "onMessage: " + ex.toString() + " - " + ex_str);
		}
		finally
		{
			tmp.destroy();
			if (bit != null && !bit.isRecycled())
					bit.recycle();
			System.gc();
		}
	}

	String[] _audioGuids = null;

	/**
	 * iSource indexes the list from the last enumeration; App.Audio must exist, since its format
	 * is sent along with the device id.
	 */
	public void setAudioSource(int iSource)
	{
		try
		{
		Net.SendMessage(Com.Tags.AudioSource_Begin, 
				new short[] { (short)App.Audio.SampleRate, (short)App.Audio.BitsPerSample, (short)App.Audio.Channels },
				"device:" + _audioGuids[iSource]);
		}
		catch (Exception ex)
		{
			
		}
	}
	Canvas _canvas = new Canvas();
	Rect _rect = new Rect();
	/**
	 * Same cap, fit-to-screen rule and fixed center as the pinch, without the finger offset.
	 */
	private void setScale(float scale)
	{
		float prevScale = _scale;
		_scale = scale;
			if (_scale > 10.0f)
				_scale = 10.0f;
			else if (_contentWidth > 0 && _contentWidth * _scale < _width && _contentHeight * _scale < _height)
			{
				float scaleX = (float)_width / (float)_contentWidth;
				float scaleY = (float)_height / (float)_contentHeight;
				_scale = Math.min(scaleX, scaleY);
			}

			int x = (int)(_x + (_width / (2f * prevScale)) - (_width / (2f * _scale)));
			int y = (int)(_y + (_height / (2f * prevScale)) - (_height / (2f * _scale)));
			adjustScrollValues();
			setScroll(x, y);
	}

	/**
	 * Lower limits are applied first and upper ones last, so the upper limit wins when the range
	 * is empty: before the first setup, left 1 and width 0 turn any x into 0.
	 */
	private void setScroll(int x, int y)
	{
			if (x < _scrollLeft)
				x = _scrollLeft;
			if (y < _scrollTop)
				y = _scrollTop;
			x =  (x > _scrollWidth) ? _scrollWidth : x;
			y =  (y > _scrollHeight) ? _scrollHeight : y;
			_x = x; _y = y;
			redraw();
	}

	/**
	 * Fling animation: every 20 ms it scrolls by velocity/50 and multiplies velocity by 0.85,
	 * stopping once both axes fall below 50; vX 1000 moves 20, then 17 at 850, and so on.
	 */
	class AnimationThread extends Thread
	{
		PCLiveView2 _view;
		float _vX, _vY;
		boolean _run = true, _valid = false;
		Object _syncStart = new Object();
		public AnimationThread(PCLiveView2 view)	{	_view = view;	}

		public void stopRunning()
		{
			_run = false;
			synchronized (_syncStart)
			{
				_syncStart.notify();
			}
		}

		public void setVelocity(float vX, float vY)
		{
			_vX = vX;
			_vY = vY;
			_drawLowQuality = true;
			// Only an idle thread needs waking; a running one reads the new velocity on its next
			// step.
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
			while (_run)
			{
				if (_valid)
				{
					float vX = _vX * 0.85f;
					float vY = _vY * 0.85f;
					if (Math.abs(vX) < 50f && Math.abs(vY) < 50f)
					{
						_valid = false;
						_drawLowQuality = false;
					}
					_view.setScroll((int)(_view._x + (_vX/50)), (int)(_view._y + (_vY/50)));
					_vX = vX;
					_vY = vY;
					if (_valid)
					{
						try
						{
							Thread.sleep(20);
						}
						catch (InterruptedException e){ }
					}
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
						catch (InterruptedException e){ }
					}
				}
			}
		}
	}
			
	/**
	 * Holds _lockContent for its whole loop and releases it only while waiting, so onMessage and
	 * onError cannot change _content during a repaint.
	 */
	class ContentThread extends Thread
	{
		private boolean _run = true;

		/** Handle to the surface manager object we interact with */
		private SurfaceHolder _surfaceHolder;
		
		PCLiveView2 _view = null;
		Object _syncStart = null;
		  
		public ContentThread(SurfaceHolder surfaceHolder, PCLiveView2 panel, Object syncStart)
		{
			_surfaceHolder = surfaceHolder;
			_view = panel;
			_syncStart = syncStart;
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
			synchronized (_syncStart)
			{
				while (_run)
				{
					Canvas c = null;
					try
					{
						try
						{
							_syncStart.wait();
						}
						catch (InterruptedException e) { }
						// stopRunning also notifies, so _run is checked again before drawing.
						if (_run)
						{
							c = _surfaceHolder.lockCanvas(null);
							_view.onDraw(c);
						}
					}
					finally
					{
						// The canvas is posted only if lockCanvas returned one, and even if onDraw
						// throws.
						if (c != null)
						{
							_surfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
			}
		}
	}
}
