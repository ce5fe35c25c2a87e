package com.cybenex.PhoneMyPC.Components;

import android.view.MotionEvent;
import android.view.View;

/**
 * The multi-touch TouchListener. It follows up to five pointers by id, in the order they went
 * down, and feeds TouchListener's table with down, up, move, pointer-down (5) and pointer-up (6).
 * Slot 0 is always a finger that is still down. center is the mean of the fingers down, extent
 * the size of the box around them, and downExtent the extent when the last finger went down.
 */
public class MTTouchListener extends TouchListener
{
	int[] _ids = new int[5];

	public MTTouchListener(GestureReceiver receiver)
	{
		super(receiver);
	}

	@Override
	public boolean onTouch(View view, MotionEvent me)
	{
		int action = me.getActionMasked();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			nPoints = 1;
			_ids[0] = me.getPointerId(0);
			track(me, -1);
			downX[0] = x[0];
			downY[0] = y[0];
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (nPoints >= x.length) return true;
			_ids[nPoints] = me.getPointerId(me.getActionIndex());
			nPoints++;
			track(me, -1);
			downX[nPoints - 1] = x[nPoints - 1];
			downY[nPoints - 1] = y[nPoints - 1];
			downExtentX = extentX;
			downExtentY = extentY;
			break;

		case MotionEvent.ACTION_MOVE:
			for (int h = 0, n = me.getHistorySize(); h < n; h++)
			{
				track(me, h);
				step(action);
			}
			track(me, -1);
			break;

		case MotionEvent.ACTION_POINTER_UP:
		{
			// the table sees the lifting finger's last point; then it is no longer followed
			track(me, -1);
			int slot = slotOf(me.getPointerId(me.getActionIndex()));
			if (slot < 0) return true;
			boolean used = step(action);
			nPoints--;
			for (int i = slot; i < nPoints; i++)
			{
				_ids[i] = _ids[i + 1];
				x[i] = x[i + 1];
				y[i] = y[i + 1];
				downX[i] = downX[i + 1];
				downY[i] = downY[i + 1];
			}
			measure();
			// the finger now in slot 0 has not moved
			lastX = x[0];
			lastY = y[0];
			return used;
		}

		case MotionEvent.ACTION_UP:
		{
			track(me, -1);
			boolean used = step(action);
			nPoints = 0;
			return used;
		}

		case MotionEvent.ACTION_CANCEL:
			nPoints = 0;
			break;

		default:
			return true;
		}

		return step(action);
	}

	int slotOf(int id)
	{
		for (int i = 0; i < nPoints; i++)
			if (_ids[i] == id) return i;
		return -1;
	}

	/**
	 * Moves the last values aside and reads every followed pointer's position, the current one
	 * when h is -1, else history sample h.
	 */
	void track(MotionEvent me, int h)
	{
		lastX = x[0];
		lastY = y[0];
		lastCenterX = centerX;
		lastCenterY = centerY;
		lastExtentX = extentX;
		lastExtentY = extentY;

		for (int i = 0, n = me.getPointerCount(); i < n; i++)
		{
			int slot = slotOf(me.getPointerId(i));
			if (slot < 0) continue;
			x[slot] = (int)(h < 0 ? me.getX(i) : me.getHistoricalX(i, h));
			y[slot] = (int)(h < 0 ? me.getY(i) : me.getHistoricalY(i, h));
		}
		measure();
	}

	void measure()
	{
		int sumX = 0, sumY = 0;
		minX = minY = 10000;
		maxX = maxY = 0;
		for (int i = 0; i < nPoints; i++)
		{
			sumX += x[i];
			sumY += y[i];
			minX = Math.min(minX, x[i]);
			maxX = Math.max(maxX, x[i]);
			minY = Math.min(minY, y[i]);
			maxY = Math.max(maxY, y[i]);
		}
		centerX = sumX / nPoints;
		centerY = sumY / nPoints;
		extentX = maxX - minX;
		extentY = maxY - minY;
	}
}
