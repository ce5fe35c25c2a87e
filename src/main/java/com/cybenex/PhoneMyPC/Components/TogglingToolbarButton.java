package com.cybenex.PhoneMyPC.Components;

import android.content.Context;
import android.graphics.Canvas;

import com.cybenex.PhoneMyPC.App;
import com.cybenex.PhoneMyPC.Com;
import com.cybenex.PhoneMyPC.KeyState;
import com.cybenex.PhoneMyPC.Net;

public class TogglingToolbarButton extends ToolbarButton
{
	// interface -------------------------------------------------------------------------------
	public TogglingToolbarButton(Context context, int id, int index, OnClickListener listener)
	{
		super(context, id, index, listener);
	}

	// message handler -------------------------------------------------------------------------
	@Override protected void onDraw(Canvas canvas)
	{			
		super.onDraw(canvas);
		
		// B_Sound shows whether App.Audio exists rather than its own clicks, so its state is
		// recomputed on every draw.
		switch (Id)
		{
			case Toolbar.B_Sound:
				state = (App.Audio != null);
				break;
		}
		
		if (state)
			canvas.drawBitmap(IconBuilder._lockLocked, 0, 0, null);
		else
			canvas.drawBitmap(IconBuilder._lockOff,    0, 0, null);
	}

	// implementation --------------------------------------------------------------------------
	static final int STATE_OFF    = 0;
	static final int STATE_ON     = 1;
	static final int STATE_LOCKED = 2;

	boolean state = false;
	int _mods = 0;

	@Override
	public void click() 
	{
			// B_ClickLock latches: the first click sends ModKeyDown with the current modifiers and then
			// MouseLeftDown. The second sends MouseLeftUp and then ModKeyUp, in the reverse order.
			if (Id == Toolbar.B_ClickLock)
			{
				if (!state)
				{
					// Saved so that the release path sends the same modifiers that were pressed,
					// even if KeyState changes in between.
					_mods = KeyState.getMods();
					
					if (_mods > 0)
						Net.SendMessage(Com.Tags.ModKeyDown, new short[]{0, (short)_mods});

					Net.SendMessage(Com.Tags.MouseLeftDown);
				}
				else
				{
					Net.SendMessage(Com.Tags.MouseLeftUp);
					if (_mods > 0)
						Net.SendMessage(Com.Tags.ModKeyUp, new short[]{0, (short)_mods});
				}
				
				state = !state;
			}
			else
				_onClickListener.onClick(this);
		
		invalidate();
	}
}
