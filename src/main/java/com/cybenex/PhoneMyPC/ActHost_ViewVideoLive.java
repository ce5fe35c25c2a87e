/*
 * Shows a live video view built from the two values set beforehand through setDisplayData, with
 * four edge toolbars and mapped hardware keys. Toolbar clicks go to onClick, which zooms, toggles
 * the cursor mode, hides toolbars or opens help. Long-click dialogs and the audio-source picker
 * are started for a result and settled in onActivityResult by request code. onResume rebuilds the
 * four toolbars each time the screen comes back to the front.
 */
package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.cybenex.PhoneMyPC.Components.IconBuilder;
import com.cybenex.PhoneMyPC.Components.Toolbar;

public class ActHost_ViewVideoLive extends ActHost implements Toolbar.OnClickListener 
{
	// control ids
	public static final int[] supportedButtonIds = 
	{
		Toolbar.B_CursorMode,
		Toolbar.B_CenterMouse,
		Toolbar.B_RightMouse,
		Toolbar.B_Settings,
		Toolbar.B_ToolbarTop,
		Toolbar.B_ToolbarBottom,
		Toolbar.B_ToolbarLeft,
		Toolbar.B_ToolbarRight,
		Toolbar.B_ZoomIn,
		Toolbar.B_ZoomOut,
		Toolbar.B_Buttons,
		Toolbar.B_Mute,
		Toolbar.B_VolumeUp,
		Toolbar.B_VolumeDown,
		Toolbar.B_PlayPause,
		Toolbar.B_Stop,
		Toolbar.B_NextTrack,
		Toolbar.B_PreviousTrack,
		Toolbar.B_Features,
		Toolbar.B_Snapshot,
		Toolbar.B_LeftMouse,
		Toolbar.B_Sound,
		Toolbar.B_Help,
		Toolbar.B_Toolbars,
	};

	// default buttons of each toolbar
	int[] bottomToolbarDefaults = new int[]{ Toolbar.B_Toolbars, Toolbar.B_PlayPause, Toolbar.B_Stop, Toolbar.B_VolumeUp, Toolbar.B_VolumeDown, Toolbar.B_Sound };
	int[] topToolbarDefaults = new int[]{ Toolbar.B_ZoomIn, Toolbar.B_ZoomOut, Toolbar.B_ToolbarBottom };
	int[] leftToolbarDefaults = new int[]{ Toolbar.B_Settings, Toolbar.B_Features };
	int[] rightToolbarDefaults = new int[]{ Toolbar.B_CenterMouse, Toolbar.B_RightMouse };

	// Controls
	public Toolbar _toolbarBottom = null;
	public Toolbar _toolbarTop = null;
	public Toolbar _toolbarLeft = null;
	public Toolbar _toolbarRight = null;
	/**
	 * Set by onLongClick so the R_ToolbarLongClick result reaches the toolbar that asked for it. A
	 * later long click overwrites it.
	 */
	public Toolbar _longClickedToolbar = null; 

	// Internal
	ViewVideoLiveView _view = null;							// the live video view
	static final int R_ToolbarLongClick = 2;		// toolbar has been long clicked
	static final int R_AudioSource = 4;				// choosing an audio source

	static final String TAG = "ViewVideoLive";

	/**
	 * These are static, so they keep the values from the last setDisplayData call and start at 0,
	 * 0 if it was never called.
	 */
	static int _winX = 0, _winY = 0;

	public static void setDisplayData(int winX, int winY)
	{
		// this needs to be set prior to creating this activity
		_winX = winX;
		_winY = winY;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The view gets the values as they stand at creation. A later setDisplayData call does not
		// reach a view already built.
		setContentView(_view = new ViewVideoLiveView(this, _winX, _winY));
		_view.setId(775);
	}

    /**
     * Supported ids with no case here return false and are left unhandled.
     */
    @Override
    public boolean onClick(int buttonId) {
        // A thrown exception is logged, and the return after the catch still reports the click as
        // handled.
        try {
        switch (buttonId) {
        case Toolbar.B_CursorMode: // toggle cursor mode
            _view.toggleCursorMode();
            return true;
        case Toolbar.B_ZoomIn: // zoom in
            _view.zoomIn();
            return true;
        case Toolbar.B_ZoomOut: // zoom out
            _view.zoomOut();
            return true;
        case Toolbar.B_ToolbarTop: // hide top toolbar
            _toolbarTop.showHide(false);
            return true;
        case Toolbar.B_ToolbarBottom: // hide bottom toolbar
            _toolbarBottom.showHide(false);
            return true;
        case Toolbar.B_ToolbarLeft: // hide left toolbar
            _toolbarLeft.showHide(false);
            return true;
        case Toolbar.B_ToolbarRight: // hide right toolbar
            _toolbarRight.showHide(false);
            return true;
        // The bottom toolbar is not passed in, so this button, which is a bottom default, stays
        // visible after use.
        case Toolbar.B_Toolbars: // toggle top, left and right toolbars
            showHiddenToolbars(_toolbarTop, _toolbarLeft, _toolbarRight);
            return true;
        case Toolbar.B_Help: // help
            Act_Help.setDisplayData(getString(R.string.help_viewvideolive));
            startActivity(new Intent(this, Act_Help.class));
            return true;
        default:
            return false;
        }
        } catch (Exception ex) { Log.e(TAG, "" + ex.toString()); }
        return true;
    }

	@Override
	public void onLongClick(Toolbar toolbar, Class<?> dialogClass) {
		_longClickedToolbar = toolbar; 

		Intent intent = new Intent(this, dialogClass);
		startActivityForResult(intent, R_ToolbarLongClick);
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Stays true for the menu key and every mapped key, so those are consumed. Unlike the
        // video-source screen, unmapped keys go to the default handler without a KeyState.press
        // call.
        boolean b = true;

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
		    // toggle toolbars
			if (App.toolbarBottomVisibility == App.TOOLBAR_SHOW_MENU) 
				_toolbarBottom.showHide(false); 
			else
				if (App.toolbarBottomVisibility == App.TOOLBAR_SHOW_ALWAYS) 
					_toolbarBottom.showHide(true); 
			
			// As with the bottom toolbar above: TOOLBAR_SHOW_MENU calls showHide(false),
			// TOOLBAR_SHOW_ALWAYS calls showHide(true), and other values leave the toolbar as it
			// is.
			if (App.toolbarTopVisibility == App.TOOLBAR_SHOW_MENU) 
				_toolbarTop.showHide(false); 
			else
				if (App.toolbarTopVisibility == App.TOOLBAR_SHOW_ALWAYS) 
					_toolbarTop.showHide(true); 

			if (App.toolbarLeftVisibility == App.TOOLBAR_SHOW_MENU) 
				_toolbarLeft.showHide(false); 
			else
				if (App.toolbarLeftVisibility == App.TOOLBAR_SHOW_ALWAYS) 
					_toolbarLeft.showHide(true); 

			if (App.toolbarRightVisibility == App.TOOLBAR_SHOW_MENU) 
				_toolbarRight.showHide(false); 
			else
				if (App.toolbarRightVisibility == App.TOOLBAR_SHOW_ALWAYS) 
					_toolbarRight.showHide(true); 
		}
        else if (keyCode == KeyEvent.KEYCODE_SEARCH && App.searchButtonMapping > 0)
            _toolbarBottom.DoClick(App.searchButtonMapping);
        else if (keyCode == KeyEvent.KEYCODE_CAMERA && App.cameraButtonMapping > 0)
            _toolbarBottom.DoClick(App.cameraButtonMapping);
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && App.volumeUpButtonMapping > 0)
            _toolbarBottom.DoClick(App.volumeUpButtonMapping);
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && App.volumeDownButtonMapping > 0)
            _toolbarBottom.DoClick(App.volumeDownButtonMapping);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && App.dpadUpButtonMapping > 0)
            _toolbarBottom.DoClick(App.dpadUpButtonMapping);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && App.dpadLeftButtonMapping > 0)
            _toolbarBottom.DoClick(App.dpadLeftButtonMapping);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && App.dpadDownButtonMapping > 0)
            _toolbarBottom.DoClick(App.dpadDownButtonMapping);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && App.dpadRightButtonMapping > 0)
            _toolbarBottom.DoClick(App.dpadRightButtonMapping);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && App.dpadCenterButtonMapping > 0)
            _toolbarBottom.DoClick(App.dpadCenterButtonMapping);
		else 
	        b = super.onKeyDown(keyCode, event);

        return b;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// This is null only on the first resume. All four toolbars are set together below, so
		// checking one covers the rest.
		if (_toolbarBottom != null)
		{
			// detach the old toolbars before new ones are created
			_toolbarBottom.remove(this); 
			_toolbarTop.remove(this);	 
			_toolbarLeft.remove(this);	 
			_toolbarRight.remove(this);	 
		}
		// positions: 0 top, 1 bottom, 2 left, 3 right
		_toolbarBottom = new Toolbar(this, TAG, 1, supportedButtonIds, bottomToolbarDefaults);
		_toolbarBottom.setOnClickListener(this);
		_toolbarTop = new Toolbar(this, TAG, 0, supportedButtonIds, topToolbarDefaults);
		_toolbarTop.setOnClickListener(this);
		_toolbarLeft = new Toolbar(this, TAG, 2, supportedButtonIds, leftToolbarDefaults);
		_toolbarLeft.setOnClickListener(this);
		_toolbarRight = new Toolbar(this, TAG, 3, supportedButtonIds, rightToolbarDefaults);
		_toolbarRight.setOnClickListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clears the static KeyState.KeyListener when the screen leaves the front.
		KeyState.KeyListener = null;
	}
	
	/**
	 * Fills the picker with one enabled entry per name, all with the sound icon. The index the
	 * user picks returns under R_AudioSource in that same order.
	 */
	public void selectAudioSource(String[] audioSources) {
	    Bitmap bm = new IconBuilder(getResources()).generateIcon(R.drawable.tb_sound);
        Bitmap[] musicBitmaps = new Bitmap[audioSources.length];
        String[] musicNames = new String[audioSources.length];
        boolean[] musicEnables = new boolean[musicNames.length];
        for (int i=0; i < musicNames.length; ++i) {
            musicNames[i] = audioSources[i];
            musicBitmaps[i] = bm;
            musicEnables[i] = true;
        }
        Act_ImagePick.SetDisplayData("Select an Audio Source", musicBitmaps, musicNames, musicEnables);
        Intent intent = new Intent(this, Act_ImagePick.class);
        startActivityForResult(intent, R_AudioSource);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
		    // Bundle.getInt yields 0 when the "selectedItem" extra is absent.
		    int selectedItem = data.getExtras().getInt("selectedItem");
			switch(requestCode) {
			case R_ToolbarLongClick:
				// Goes to the toolbar stored by the most recent onLongClick.
				_longClickedToolbar.pickResultAvailable(selectedItem);
			    break;
			case R_AudioSource:
                // The index matches the position of the name in the array last passed to
                // selectAudioSource.
                _view.setAudioSource(selectedItem);
                break;
			}
		}
	}
}
