/*
 * Shows a live video view full-screen and connects four edge toolbars, hardware keys and picker
 * screens to it. onResume builds the toolbars and routes their clicks to onClick. onClick zooms,
 * hides toolbars, or opens a help, quality-picker or save-file screen. Picker screens are started
 * for a result with a request code, and onActivityResult matches that code to apply the chosen
 * quality, audio source, toolbar choice or snapshot filename. Data for the picker and help screens
 * is handed over through their static setters, which run before each screen is started.
 */
package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.cybenex.PhoneMyPC.Components.IconBuilder;
import com.cybenex.PhoneMyPC.Components.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ActHost_VideoSource extends ActHost implements Toolbar.OnClickListener 
{
	// control ids
	public static final int[] supportedButtonIds = 
	{
		Toolbar.B_Settings,
		Toolbar.B_Quality,
		Toolbar.B_ToolbarTop,
		Toolbar.B_ToolbarBottom,
		Toolbar.B_ToolbarLeft,
		Toolbar.B_ToolbarRight,
		Toolbar.B_ZoomIn,
		Toolbar.B_ZoomOut,
		Toolbar.B_Buttons,
		Toolbar.B_Features,
		Toolbar.B_Snapshot,
		Toolbar.B_Sound,
		Toolbar.B_Help,
		Toolbar.B_Toolbars,
	};

	// default buttons of each toolbar
	int[] bottomToolbarDefaults = new int[]{ Toolbar.B_Sound, Toolbar.B_Snapshot, Toolbar.B_Toolbars, Toolbar.B_ZoomIn, Toolbar.B_ZoomOut };
	int[] topToolbarDefaults = new int[]{ Toolbar.B_Help };
	int[] leftToolbarDefaults = new int[]{ Toolbar.B_Settings, Toolbar.B_Quality };
	int[] rightToolbarDefaults = new int[]{ Toolbar.B_Features };

	// Controls
	public Toolbar _toolbarBottom = null;
	public Toolbar _toolbarTop = null;
	public Toolbar _toolbarLeft = null;
	public Toolbar _toolbarRight = null;
	/**
	 * Holds the toolbar that opened the long-click dialog so the R_ToolbarLongClick result can be
	 * passed back to it. A second long click before that result arrives replaces it.
	 */
	public Toolbar _longClickedToolbar = null; 

	// Internal
	LiveCamView _view = null;							// the live video view
	static final int R_ToolbarLongClick = 2;			// toolbar has been long clicked
	static final int R_Monitor = 1;						// not used
	static final int R_Quality = 3;						// choosing a quality level
	static final int R_AudioSource = 4;					// choosing an audio source
	static final int R_SaveFile = 5;					// choosing a filename for a video snapshot

	static final String TAG = "PhoneMyPC.VideoSource";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The hardware volume keys adjust the music stream on this screen, unless onKeyDown maps
		// them to toolbar buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The view is kept in _view because the click, resume and result handlers all call into
		// it.
		setContentView(_view = new LiveCamView(this));
		_view.setId(775);
	}

	@Override
	public boolean onClick(int buttonId) {
	    // An exception inside the switch is logged, and the return after the catch still reports
	    // the click as handled.
	    try {
	        switch (buttonId) {
            case Toolbar.B_ZoomIn: // zoom in
                _view.zoomIn();
                return true;
            case Toolbar.B_ZoomOut: // zoom out
                _view.zoomOut();
                return true;
            case Toolbar.B_Help: // help
                Act_Help.setDisplayData(getString(R.string.help_videosource));
                startActivity(new Intent(this, Act_Help.class));
                return true;
            case Toolbar.B_Quality: { // pick a quality level
                // Every level shares this one icon; only the labels differ.
                Bitmap chipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i_computer);
                Bitmap[] chipBitmaps = new Bitmap[5];
                String[] chipNames = new String[5];
                chipNames[0] = "Lowest";
                chipNames[1] = "Low";
                chipNames[2] = "Medium";
                chipNames[3] = "High";
                chipNames[4] = "Highest";
                boolean[] chipEnables = new boolean[chipBitmaps.length];
                for (int i = 0; i < chipBitmaps.length; i++) {
                    chipBitmaps[i] = chipBitmap;
                    chipEnables[i] = true;
                }
                // The current level's entry is disabled so that only a different level can be
                // picked. getQuality must return 0 to 4: any other value throws here, the catch
                // logs it, and no picker opens.
                chipEnables[_view.getQuality()] = false;
                // The picker contents go through a static setter before the activity starts. The
                // chosen index comes back under R_Quality and is passed straight to setQuality, so
                // index 0 means Lowest and 4 means Highest.
                Act_ImagePick.SetDisplayData("Select a Quality", chipBitmaps, chipNames, chipEnables);
                Intent intent = new Intent(this, Act_ImagePick.class);
                startActivityForResult(intent, R_Quality);
                return true;
            }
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
            // The bottom toolbar, which holds this button by default, is not passed in, so the
            // button stays reachable after it is used.
            case Toolbar.B_Toolbars: // toggle top, left and right toolbars
                showHiddenToolbars(_toolbarTop, _toolbarLeft, _toolbarRight);
                return true;
            case Toolbar.B_Snapshot: { // save a snapshot
                // The save screen returns a bare name under the extra "filename", and
                // onActivityResult hands it to saveImage.
                Intent intent = new Intent(this, Act_SaveFile.class);
                startActivityForResult(intent, R_SaveFile);
                return true;
            }
            default:
                return false;
            }
	    } catch (Exception ex) { Log.e(TAG, "" + ex.toString()); }
        return true;
	}

	@Override
	public void onLongClick(Toolbar toolbar, Class<?> dialogClass) {
		// Only one toolbar is remembered, so the result goes to whichever toolbar was long-clicked
		// last.
		_longClickedToolbar = toolbar; 
		
		// The toolbar chooses dialogClass; this activity only starts it and waits for
		// R_ToolbarLongClick.
		Intent intent = new Intent(this, dialogClass);
		startActivityForResult(intent, R_ToolbarLongClick);
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Stays true for the menu key and every mapped key, so those events are consumed. Only the
		// final branch asks the default handler.
		boolean b = true;

		// The menu key toggles all four toolbars, unlike B_Toolbars. A hardware key mapped to a
		// value of 0 or less falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// toggle toolbars
			if (App.toolbarBottomVisibility == App.TOOLBAR_SHOW_MENU) 
				_toolbarBottom.showHide(false); 
			else
				if (App.toolbarBottomVisibility == App.TOOLBAR_SHOW_ALWAYS) 
					_toolbarBottom.showHide(true); 
			
			// Each toolbar follows its own setting, as the bottom one does above:
			// TOOLBAR_SHOW_MENU calls showHide(false), TOOLBAR_SHOW_ALWAYS calls showHide(true),
			// and any other value leaves the toolbar untouched.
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
		{
			// Keys without a positive mapping are recorded in KeyState before the default handling
			// runs.
			KeyState.press(event);
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// This is null only on the first resume. The four toolbars are always created together
		// below, so the bottom one stands for all four.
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

		// This runs after any onActivityResult for the same return, so a quality or audio-source
		// choice is already applied when the view reloads its settings.
		_view.refreshSettings();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clears the static KeyState.KeyListener whenever this screen leaves the front.
		KeyState.KeyListener = null;
	}
	
	/**
	 * Opens the picker with one enabled entry per name, all sharing the sound icon. The chosen
	 * index returns under R_AudioSource and goes to setAudioSource, so it follows the order of
	 * audioSources. An empty array opens an empty picker.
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
		    // Stays 0 when the result carries no extras or the read throws, so a missing value
		    // selects the first item. Bundle.getInt also gives 0 when the key is absent.
		    int selectedItem = 0;
		    try {
		        selectedItem = data.getExtras().getInt("selectedItem");
		    } catch (Exception e) { }
			switch(requestCode) {
			case R_ToolbarLongClick:
				// catch result from toolbar long click dialog
				_longClickedToolbar.pickResultAvailable(selectedItem);
			    break;
			case R_Quality:
                _view.setQuality(selectedItem);
                break;
            case R_AudioSource:
                _view.setAudioSource(selectedItem);
                break;
			case R_SaveFile: {
			    // The name arrives without a folder or extension; saveImage adds both.
			    String filename = data.getExtras().getString("filename");
			    saveImage(filename);
			    break;
			}
			}
		}
	}

    /**
     * Writes the current frame as a JPEG at quality 100. For example, "snap" becomes
     * /sdcard/PhoneMyPC/snap.jpg. Any failure is only logged, and the file is closed.
     */
    private void saveImage(String filename) {
        File sdRoot = new File("/sdcard/PhoneMyPC");
        if (!sdRoot.exists())
            sdRoot.mkdir();
        String fullFilename = "/sdcard/PhoneMyPC/" + filename + ".jpg";
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(fullFilename);
            Bitmap bitmap = _view.getSnapshot();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            // The snapshot is recycled right after compressing, so it cannot be drawn or written
            // again.
            bitmap.recycle();
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.e(TAG, "Create image file: " + e.toString());
            // Closes the stream when the failure came after it was opened, for example when
            // getSnapshot or compress throws.
            if (fOut != null) try { fOut.close(); } catch (Exception ex) {}
        }
    }
}
