/*
 * Turns the device into a remote mouse and keyboard: a ControlPadView fills the screen with four
 * toolbars around it. Hardware keys are split three ways in onKeyDown and onKeyUp: Menu and
 * remapped special keys act on toolbars, Back goes to the base class, and the rest reach KeyState
 * either as held-key state or as whole presses. The toolbars are rebuilt on every resume, after
 * which this activity becomes KeyState's listener so key-state changes redraw them; the listener
 * is cleared on pause. Pickers report back through onActivityResult, keyed by the request codes.
 */
package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.cybenex.PhoneMyPC.Components.IconBuilder;
import com.cybenex.PhoneMyPC.Components.Toolbar;

public class ActHost_MouseKeyboardControl extends ActHost implements Toolbar.OnClickListener, KeyState.KeyStateChangedListener
{
    // toolbar management
    public Toolbar _toolbarBottom = null;
    public Toolbar _toolbarTop = null;
    public Toolbar _toolbarLeft = null;
    public Toolbar _toolbarRight = null;
    /**
     * Set by onLongClick and read when the R_ToolbarLongClick result comes back.
     */
    public Toolbar _longClickedToolbar = null;

    ControlPadView _view = null;

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell the pickers
     * apart.
     */
    static final int R_Monitor = 1;
    static final int R_ToolbarLongClick = 2;
    static final int R_Quality = 3;
    static final int R_AudioSource = 4;
    static final int R_SaveFile = 5;
    
	static final String TAG = "PhoneMyPC.ControlPad";


	// recalculate any of the toolbar contents
	public void onKeyStateChanged()
	{
		// Registered in onResume, after the toolbars exist, and cleared in onPause.
		_toolbarLeft.invalidate();
		_toolbarRight.invalidate();
		_toolbarTop.invalidate();
		_toolbarBottom.invalidate();
	}

    // buttons supported on the toolbar and their defaults
    public static final int[] supportedButtonIds =
    {
        Toolbar.B_Keyboard, Toolbar.B_CenterMouse, Toolbar.B_RightMouse, Toolbar.B_Settings, Toolbar.B_Win, Toolbar.B_Alt, Toolbar.B_Ctrl, Toolbar.B_Shift, Toolbar.B_Cut, Toolbar.B_Copy, Toolbar.B_Paste, Toolbar.B_CAD,
        Toolbar.B_ArrowLeft, Toolbar.B_ArrowUp, Toolbar.B_ArrowRight, Toolbar.B_ArrowDown, Toolbar.B_ToolbarTop, Toolbar.B_ToolbarBottom, Toolbar.B_ToolbarLeft, Toolbar.B_ToolbarRight,
        Toolbar.B_ZoomIn, Toolbar.B_ZoomOut, Toolbar.B_Delete, Toolbar.B_End, Toolbar.B_Esc, Toolbar.B_F1, Toolbar.B_F2, Toolbar.B_F3, Toolbar.B_F4, Toolbar.B_F5, Toolbar.B_F6, Toolbar.B_F7, Toolbar.B_F8,
        Toolbar.B_F9, Toolbar.B_F10, Toolbar.B_F11, Toolbar.B_F12, Toolbar.B_Home, Toolbar.B_Insert, Toolbar.B_PageDown, Toolbar.B_PageUp, Toolbar.B_Pause, Toolbar.B_PrintScreen, Toolbar.B_ScrollLock, Toolbar.B_Tab,
        Toolbar.B_Buttons,
        Toolbar.B_Backspace, Toolbar.B_Menu, Toolbar.B_Mail, Toolbar.B_Mute, Toolbar.B_VolumeUp, Toolbar.B_VolumeDown, Toolbar.B_PlayPause, Toolbar.B_Stop, Toolbar.B_NextTrack, Toolbar.B_PreviousTrack, Toolbar.B_Features,
        Toolbar.B_LeftMouse, Toolbar.B_Help, Toolbar.B_Toolbars
    };


    // default buttons on the bottom toolbar
    int[] bottomToolbarDefaults =
    {
    	Toolbar.B_Keyboard,
    	Toolbar.B_Toolbars,
    	Toolbar.B_Cut,
    	Toolbar.B_Copy,
    	Toolbar.B_Paste,
        Toolbar.B_Features
    };

    // default buttons on the top toolbar
    int[] topToolbarDefaults =
    {
        Toolbar.B_Alt,
        Toolbar.B_Ctrl,
        Toolbar.B_Shift,
        Toolbar.B_Win,
        Toolbar.B_Tab,
        Toolbar.B_Esc
    };

    // default buttons on the left toolbar
    int[] leftToolbarDefaults =
    {
        Toolbar.B_Settings,
        Toolbar.B_CAD,
        Toolbar.B_PageDown,
        Toolbar.B_Help
    };

    // default buttons on the right toolbar
    int[] rightToolbarDefaults =
    {
        Toolbar.B_LeftMouse,

        Toolbar.B_CenterMouse,
        Toolbar.B_RightMouse
    };

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {    
        super.onCreate(savedInstanceState);

        setContentView(_view = new ControlPadView(this));
        
        _view.setId(779);	// unique id allows restore of view state
    }


    // handle click to the button toolbar
    public boolean onClick(int id)
    {
    	boolean doHandleResult = false;

        switch(id)
        {
        // Each of these four buttons toggles its own toolbar; an exception is logged and the click
        // still returns true.
        case Toolbar.B_ToolbarLeft:
            try
            {
            	_toolbarLeft.showHide(false);
            	doHandleResult = true;
            }
            catch (Exception ex)
            {
            	Log.e(TAG, ""+ex.toString());
            	doHandleResult = true;
            }
        	break;

        case Toolbar.B_ToolbarTop:
            try
            {
            	_toolbarTop.showHide(false);
            	doHandleResult = true;	
            }
            catch (Exception ex)
            {
            	Log.e(TAG, ""+ex.toString());
            	doHandleResult = true;
            }
        	break;

        case Toolbar.B_ToolbarRight:
            try
            {
            	_toolbarRight.showHide(false);
            	doHandleResult = true;	
            }
            catch (Exception ex)
            {
            	Log.e(TAG, ""+ex.toString());
            	doHandleResult = true;
            }
        	break;

        case Toolbar.B_ToolbarBottom:
            try
            {
            	_toolbarBottom.showHide(false);
            	doHandleResult = true;	
            }
            catch (Exception ex)
            {
            	Log.e(TAG, ""+ex.toString());
            	doHandleResult = true;
            }
        	break;

        case Toolbar.B_Toolbars:
            // Unlike the Menu key, this button leaves the bottom toolbar alone and toggles only
            // top, left and right.
            try
            {
                // either hide or show toolbars, based on their visibility settings
            
            	// top
            	if (App.toolbarTopVisibility == App.TOOLBAR_SHOW_MENU)
            	{
                    _toolbarTop.showHide(false);        
            	}
            	else if (App.toolbarTopVisibility == App.TOOLBAR_SHOW_ALWAYS)
            	{
                    _toolbarTop.showHide(true);        
            	}

            	// left
            	if (App.toolbarLeftVisibility == App.TOOLBAR_SHOW_MENU)
            	{
                    _toolbarLeft.showHide(false);        
            	}
            	else if (App.toolbarLeftVisibility == App.TOOLBAR_SHOW_ALWAYS)
            	{
                    _toolbarLeft.showHide(true);        
            	}

            	// right
            	if (App.toolbarRightVisibility == App.TOOLBAR_SHOW_MENU)
            	{
                    _toolbarRight.showHide(false);        
            	}
            	else if (App.toolbarRightVisibility == App.TOOLBAR_SHOW_ALWAYS)
            	{
                    _toolbarRight.showHide(true);        
            	}

            	doHandleResult = true;	
            }
            catch (Exception ex)
            {
            	Log.e(TAG, ""+ex.toString());
            	doHandleResult = true;
            }
        	break;
        	
        case Toolbar.B_Help:
            try
            {
                // The help text is passed through the static setter before Act_Help is started.
                Act_Help.setDisplayData(getString(R.string.help_mousekeyboardcontrol));
                startActivity(new Intent(this, Act_Help.class));

            	doHandleResult = true;	
            }
            catch (Exception ex)
            {
            	Log.e(TAG, ""+ex.toString());
            	doHandleResult = true;
            }

            break;

        default:
        	// Ids not listed here return false, so the caller knows this screen did not handle
        	// them.
        	doHandleResult = false;
        	break;
        }

        return doHandleResult;
    }
    

    public void onLongClick(Toolbar toolbar, Class<?> toolbarActivityClass)
    {
    	// The toolbar is kept so the picker's choice can be returned to it in onActivityResult.
    	this._longClickedToolbar = toolbar;
        
        Intent picker = new Intent(this, toolbarActivityClass);
        startActivityForResult(picker, R_ToolbarLongClick);
    }
    

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean eventHandled = true;

        // for printable or non-printable key "up" actions
		//
		// Printable characters are handled as whole key presses in onKeyDown,
		// so here only non-printable keys update the key state.  The Menu key
		// and any remapped special keys act on "down" and are ignored here,
		// while Back is passed on to the base class.
		//
		if ((keyCode == KeyEvent.KEYCODE_MENU) ||
			(keyCode == KeyEvent.KEYCODE_SEARCH) && (App.searchButtonMapping > 0) ||
			(keyCode == KeyEvent.KEYCODE_CAMERA) && (App.cameraButtonMapping > 0) ||
			(keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (App.volumeUpButtonMapping > 0) ||
			(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (App.volumeDownButtonMapping > 0) ||
			(keyCode == KeyEvent.KEYCODE_DPAD_UP) && (App.dpadUpButtonMapping > 0) ||
			(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (App.dpadLeftButtonMapping > 0) ||
			(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (App.dpadDownButtonMapping > 0) ||
			(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (App.dpadRightButtonMapping > 0) ||
			(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (App.dpadCenterButtonMapping > 0))
		{
			// already handled on key down
		}

		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			eventHandled = super.onKeyUp(keyCode, event);
		}

		else
		{
			// non-printable, and not a special case -- release the key state;
			// printable keys were already sent as a whole press on key down
			if ((event.getUnicodeChar() <= 0) && (keyCode != KeyEvent.KEYCODE_DEL))
			{
				// The return value comes from KeyState, which decides whether the release counts
				// as consumed.
				eventHandled = KeyState.keyUp(keyCode);
			}
		}

		return eventHandled;
	}


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventHandled = true;

        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
        	// toggle each toolbar according to its visibility setting
	        if (App.toolbarBottomVisibility == App.TOOLBAR_SHOW_MENU)
        	{
	            // Each toolbar's visibility setting is applied in turn: TOOLBAR_SHOW_MENU calls
	            // showHide(false), TOOLBAR_SHOW_ALWAYS calls showHide(true), and any other value
	            // leaves that toolbar as it is.
	            _toolbarBottom.showHide(false);        
        	}
        	else if (App.toolbarBottomVisibility == App.TOOLBAR_SHOW_ALWAYS)
        	{
	            _toolbarBottom.showHide(true);        
        	}
	        
	        if (App.toolbarTopVisibility == App.TOOLBAR_SHOW_MENU)
        	{
	            _toolbarTop.showHide(false);        
        	}
        	else if (App.toolbarTopVisibility == App.TOOLBAR_SHOW_ALWAYS)
        	{
	            _toolbarTop.showHide(true);        
        	}

	        if (App.toolbarLeftVisibility == App.TOOLBAR_SHOW_MENU)
        	{
	            _toolbarLeft.showHide(false);        
        	}
        	else if (App.toolbarLeftVisibility == App.TOOLBAR_SHOW_ALWAYS)
        	{
	            _toolbarLeft.showHide(true);        
        	}

	        if (App.toolbarRightVisibility == App.TOOLBAR_SHOW_MENU)
        	{
	            _toolbarRight.showHide(false);        
        	}
        	else if (App.toolbarRightVisibility == App.TOOLBAR_SHOW_ALWAYS)
        	{
	            _toolbarRight.showHide(true);        
        	}
        }
        

        else if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (App.searchButtonMapping > 0))
        {
        	// A mapping above zero is passed to the bottom toolbar's DoClick. With a mapping of
        	// zero or less, e.g. volumeUpButtonMapping = 0, Volume Up skips every remap branch
        	// and, having no character, goes to KeyState.keyDown; onKeyUp uses the same tests, so
        	// a remapped key's release is ignored.
        	_toolbarBottom.DoClick(App.searchButtonMapping);
        }

        else if ((keyCode == KeyEvent.KEYCODE_CAMERA) && (App.cameraButtonMapping > 0))
        {
        	_toolbarBottom.DoClick(App.cameraButtonMapping);
        }

        else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (App.volumeUpButtonMapping > 0))
        {
        	_toolbarBottom.DoClick(App.volumeUpButtonMapping);
        }

        else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (App.volumeDownButtonMapping > 0))
        {
        	_toolbarBottom.DoClick(App.volumeDownButtonMapping);
        }

        else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (App.dpadUpButtonMapping > 0))
        {
        	_toolbarBottom.DoClick(App.dpadUpButtonMapping);
        }

        else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (App.dpadLeftButtonMapping > 0))
        {
        	_toolbarBottom.DoClick(App.dpadLeftButtonMapping);
        }

        else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (App.dpadDownButtonMapping > 0))
        {
        	_toolbarBottom.DoClick(App.dpadDownButtonMapping);
        }

        else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (App.dpadRightButtonMapping > 0))
        {
        	_toolbarBottom.DoClick(App.dpadRightButtonMapping);
        }

        else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (App.dpadCenterButtonMapping > 0))
        {
        	_toolbarBottom.DoClick(App.dpadCenterButtonMapping);
        }

        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// Back is the only key whose result comes from the base class.
        	eventHandled = super.onKeyDown(keyCode, event);
        }
        
        else
        {
        	// update the state only
        	if ((event.getUnicodeChar() <= 0) && (keyCode != KeyEvent.KEYCODE_DEL))
			{
        		// Non-printable keys other than Delete only change held-key state; the matching
        		// release reaches KeyState.keyUp in onKeyUp.
        		eventHandled = KeyState.keyDown(keyCode);
			}

        	// the entire keystroke
        	else
        	{
        		// Printable keys, and Delete though it has no character, are sent as one press
        		// from the KeyEvent; for example 'a' is sent here on down and its up returns true
        		// without action, while Shift goes to keyDown and later keyUp.
        		eventHandled = KeyState.press(event);
        	}
        }

        // Every branch except Back and the KeyState calls returns true, consuming the key.
        return eventHandled;
    }


    // picker support
	public void selectAudioSource(String[] names)
	{
		Resources resources = getResources();
		// One icon is built and reused for every entry, giving three parallel arrays as long as
		// names, all rows visible; an empty names array gives an empty picker.
		IconBuilder iconBuilder = new IconBuilder(resources);
		Bitmap bm = iconBuilder.generateIcon(R.drawable.tb_sound);
		
		int el = names.length;
		
		Bitmap[] bms = new Bitmap[el];
		String[] nms = new String[el];
		boolean[] visible = new boolean[el];
		
		for (int i = 0; i < el; i++)
		{
			nms[i] = names[i];
			bms[i] = bm;
			visible[i] = true;
		}
		
		// The picker's data is set through static SetDisplayData before it starts; its choice
		// comes back under R_AudioSource.
		Act_ImagePick.SetDisplayData("Select an Audio Source", bms, nms, visible);

        Intent picker = new Intent(this, Act_ImagePick.class);
        startActivityForResult(picker, R_AudioSource);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

   		// selectedItem stays 0 when the Intent or its extras are null, since the
   		// NullPointerException is caught, and getInt also gives 0 for a missing key.
   		int selectedItem = 0;
   		if (resultCode == RESULT_OK)
   		{
   			try
   			{
   				selectedItem = data.getExtras().getInt("selectedItem");
   			}
   			catch (Exception ex) {}


   			// Only R_ToolbarLongClick has a case; results under other codes, R_AudioSource
   			// included, reach none.
   			switch (requestCode)
   			{
   			case R_ToolbarLongClick:
   	        	_longClickedToolbar.pickResultAvailable(selectedItem);
   	        	break;
   			}
   		}
	}
    
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

        // cleanup old, possibly changed toolbars
        if (_toolbarBottom != null)
        {
            _toolbarBottom.remove(this);
            _toolbarTop.remove(this);
            _toolbarLeft.remove(this);
            _toolbarRight.remove(this);
        }

        // load the toolbars
        _toolbarBottom = new Toolbar(this, TAG, 1, supportedButtonIds, bottomToolbarDefaults);
        _toolbarBottom.setOnClickListener(this);
        
        _toolbarTop = new Toolbar(this, TAG, 0, supportedButtonIds, topToolbarDefaults);
        _toolbarTop.setOnClickListener(this);
        
        _toolbarLeft = new Toolbar(this, TAG, 2, supportedButtonIds, leftToolbarDefaults);
        _toolbarLeft.setOnClickListener(this);
        
        _toolbarRight = new Toolbar(this, TAG, 3, supportedButtonIds, rightToolbarDefaults);
        _toolbarRight.setOnClickListener(this);

        KeyState.KeyListener = this;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		KeyState.KeyListener = null;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
