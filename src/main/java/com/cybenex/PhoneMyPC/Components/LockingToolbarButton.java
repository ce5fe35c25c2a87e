/*
 * Toolbar button for the Win, Alt, Ctrl and Shift modifiers that draws the normal button face and
 * then one of three lock overlays chosen from the matching KeyState modifier value. A click calls
 * the matching KeyState add method and redraws. The overlay bitmaps come from IconBuilder's static
 * fields, so an IconBuilder must be built before these buttons draw.
 */
package com.cybenex.PhoneMyPC.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.cybenex.PhoneMyPC.KeyState;

public class LockingToolbarButton extends ToolbarButton {

	/**
	 * onDraw compares the KeyState modifier values against these three numbers.
	 */
	static final int STATE_OFF = 0;
	static final int STATE_ON = 1;
	static final int STATE_LOCKED = 2;

	public LockingToolbarButton(Context context, int id, int index,
			ToolbarButton.OnClickListener listener) {
		super(context, id, index, listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Ids outside the four modifiers keep state off and get the lock-off overlay; a value
		// other than 0, 1 or 2 draws no overlay.
		int state = STATE_OFF;
		switch (Id) {
		case Toolbar.B_Win: // Win
			state = KeyState.modWin;
			break;
		case Toolbar.B_Alt: // Alt
			state = KeyState.modAlt;
			break;
		case Toolbar.B_Ctrl: // Ctrl
			state = KeyState.modCtrl;
			break;
		case Toolbar.B_Shift: // Shift
			state = KeyState.modShift;
			Log.d("OH", "Drawing Shift as: " + state);
			break;
		}
		switch (state) {
		case STATE_OFF:
			// Drawn after super.onDraw at the top-left corner so the overlay sits on top of the
			// button face.
			canvas.drawBitmap(IconBuilder._lockOff, 0, 0, null);
			break;
		case STATE_ON:
			canvas.drawBitmap(IconBuilder._lockOn, 0, 0, null);
			break;
		case STATE_LOCKED:
			canvas.drawBitmap(IconBuilder._lockLocked, 0, 0, null);
			break;
		}
	}

	@Override
	public void click() {
		switch (Id) {
		case Toolbar.B_Win: // Win
			KeyState.addWin();
			break;
		case Toolbar.B_Alt: // Alt
			KeyState.addAlt();
			break;
		case Toolbar.B_Ctrl: // Ctrl
			KeyState.addCtrl();
			break;
		case Toolbar.B_Shift: // Shift
			KeyState.addShift();
			break;
		}
		// Requests a redraw so onDraw reads the updated modifier state.
		invalidate();
	}
}
