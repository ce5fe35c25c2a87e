/*
 * A toolbar button that highlights its background while pressed and calls click() on release
 * unless a long press already fired during that touch. click() either hands the button to the
 * listener or, when the button carries a key string, sends each character of it as a CharKey
 * message with a modifier bitmask. Both constructors set up the same look and long-press hook.
 */
package com.cybenex.PhoneMyPC.Components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cybenex.PhoneMyPC.App;
import com.cybenex.PhoneMyPC.Com;
import com.cybenex.PhoneMyPC.Net;

///
/// Represents a single button drawn on the toolbar.
/// 
public class ToolbarButton extends ImageView 
{
	// interface -------------------------------------------------------------------------------
	public ToolbarButton(Context context, int id, int index, OnClickListener listener)
	{
		super(context);
		// Lets the anonymous long-click listener pass this button, not itself, to onLongClick.
		_me = this;

    	Id = id;    	
    	
    	Index = index;
    	
    	_onClickListener = listener;

    	setAlpha(224);
		setLongClickable(true);
    	
		// With wide buttons and toolbarSize 2, padding is (12 * 4) / 2 = 24 px on each side;
		// otherwise it is 0.
		int padding = App.toolbarWideButtons ? (12 * (App.toolbarSize + 2)) / 2 : 0;
		setPadding(padding, 0, padding, 0);
    	setBackgroundColor(0);
    	setOnLongClickListener(new OnLongClickListener()
						        {
									@Override
									public boolean onLongClick(View v) 
									{
										// Stops the ACTION_UP that ends this same press from also
										// calling click().
										_ignoringTouchEvents = true;
										_onClickListener.onLongClick(_me);
										return true;
									}
						        } );    	
	}

	/**
	 * Buttons built with the other constructor keep _keys empty, so their click() always goes to
	 * the listener.
	 */
	public ToolbarButton(Context context, int id, int index, boolean alt, boolean ctrl, boolean shift, boolean win, String keys, OnClickListener listener)
	{
		super(context);
		_keys  = keys;	
		_bAlt = alt;
		_bCtrl = ctrl;
		_bShift = shift;
		_bWin = win;
		
		_me = this;

    	Id = id;    	
    	
    	Index = index;
    	
    	_onClickListener = listener;

    	setAlpha(224);
		setLongClickable(true);
    	
		int padding = App.toolbarWideButtons ? (12 * (App.toolbarSize + 2)) / 2 : 0;
		setPadding(padding, 0, padding, 0);
    	setBackgroundColor(0);
    	setOnLongClickListener(new OnLongClickListener()
						        {
									@Override
									public boolean onLongClick(View v) 
									{
										_ignoringTouchEvents = true;
										_onClickListener.onLongClick(_me);
										return true;
									}
						        } );    	
	}

	// constants -------------------------------------------------------------------------------
	static final int NORMAL =   0;
	static final int SELECTED = -1056964609;

	// types -----------------------------------------------------------------------------------
	public static interface OnClickListener
	{
		public void onClick 	(ToolbarButton _b);
		public void onLongClick (ToolbarButton _b);
	}

	// data members ----------------------------------------------------------------------------
	public int	Id	 = 0;
	public int	Index = 0;

    boolean _bAlt = false;
    boolean _bCtrl = false;
    boolean _bShift = false;
    boolean _bWin = false;
    String _keys = "";
	OnClickListener _onClickListener = null;

	ToolbarButton _me = null;

	// touch event listener --------------------------------------------------------------------
	boolean _ignoringTouchEvents = false;

	@Override public boolean onTouchEvent(MotionEvent e)
	{
		int action = e.getAction();

		if (action == MotionEvent.ACTION_DOWN)
		{
			// Each new press clears a flag left by an earlier long press.
			_ignoringTouchEvents = false;
			setBackgroundColor(SELECTED);
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			setBackgroundColor(NORMAL);

			if (!_ignoringTouchEvents)
				click();
		}
		else if (action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_CANCEL)
			setBackgroundColor(NORMAL);

    	// Passing the event on keeps the platform's long-press detection working, which is what
    	// triggers the listener set in the constructor.
    	return super.onTouchEvent(e);
	}

	public void click()
	{
		if (_keys.length() == 0)
			_onClickListener.onClick(this);
		else
		{
			// Alt and Shift give 1 | 4 = 5; Ctrl alone gives 2.
			int mods = (_bAlt?1:0) | (_bCtrl?2:0) | (_bShift?4:0) | (_bWin?8:0);

			try
			{
				// An exception stops the loop, so the remaining characters are not sent.
				for (int i = 0; i < _keys.length(); i++)
					Net.SendMessage(Com.Tags.CharKey, new short[]{ (short)_keys.charAt(i), (short)mods });
			}
			catch (Exception ex) {}
		}
	}
}
