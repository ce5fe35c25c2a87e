/*
 * Adds mouse hover and scroll-wheel handling to PCControlView2. Hover moves are converted to
 * content coordinates using the inherited offset and scale and sent as an absolute mouse position,
 * and near an edge they start a fixed-speed scroll.
 */
package com.cybenex.PhoneMyPC;

import android.content.Context;
import android.view.MotionEvent;

public class PCControlView3_1 extends PCControlView2
{
	public PCControlView3_1(Context context)
	{
		super(context);
	}
	int _lastHoverX = -1;
	int _lastHoverY = -1;
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		int deviceX;
		int deviceY;
		
		switch(action)
		{
			case MotionEvent.ACTION_HOVER_MOVE:
				// Screen to content pixels, e.g. x 300 at scale 2 with _x 100 gives 250.
				deviceX = _x + (int)(x / _scale);
				deviceY = _y + (int)(y / _scale);

				// A value of -1 marks no earlier hover, so the first move adds nothing to the
				// tracker.
				if(_lastHoverX > -1)
				{
					int dx = x - _lastHoverX;
					int dy = y - _lastHoverY;
					_velocityTracker.add(dx, dy);
				}
				_lastHoverX = x;
				_lastHoverY = y;
				// scroll the view when hovering near an edge
				if(x < 23)
					_animationThread.setVelocity(-500.0f, 0.0f);
				else if(x > _width - 23)
					_animationThread.setVelocity(500.0f, 0.0f);
				else if(y < 23)
					_animationThread.setVelocity(0.0f, -500.0f);
				else if(y > _height - 23)
					_animationThread.setVelocity(0.0f, 500.0f);
				// The inherited mouse offsets are added before the coordinates are cast to short.
				Net.SendMessage(Com.Tags.MouseAbsolutePosition, new short[] { (short)(_xMouseOffset + deviceX), (short)(_yMouseOffset + deviceY) });
				break;
				
			case MotionEvent.ACTION_SCROLL:
				float val = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
				// Each event sends one wheel step. Negative values send 20 and positive ones 19;
				// an event without vertical scroll sends none.
				if(val < 0)
				{
					Net.SendMessage(Com.Tags.MouseWheelDown, new short[] { 1 });
				}
				else if(val > 0)
				{
					Net.SendMessage(Com.Tags.MouseWheelUp, new short[] { 1 });
				}
		}
		
		// Every generic motion event is reported as handled, including unhandled actions.
		return true;
	}
}
