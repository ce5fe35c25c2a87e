/*
 * Hosts a PCLiveView2 as the whole screen and surrounds it with four toolbars whose buttons and
 * mapped hardware keys all arrive at onClick. The picker dialogs get their images, titles and
 * enabled flags through the static Act_ImagePick.SetDisplayData before the activity starts, and
 * each one is started for a result. onActivityResult reads the returned "selectedItem" index and
 * routes it by request code to the view or to the toolbar that was long-clicked. The toolbars are
 * rebuilt on every onResume, so the toolbar fields are null until the first resume.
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

public class ActHost_PCLiveView extends ActHost implements Toolbar.OnClickListener {
	static final String TAG = "PhoneMyPC.PCLiveView"; 
	// Result IDs
	static final int R_Monitor = 1;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, so each
	 * must stay distinct within this class.
	 */
	static final int R_ToolbarLongClick = 2;
	static final int R_Quality = 3;
	/**
	 * Unlike the other codes, this one is requested from selectAudioSource and not from a toolbar
	 * button.
	 */
	static final int R_AudioSource = 4;
	static final int R_SaveFile = 5;
	
	
	/// +++++++++++++++++++++ CLASS INITIALIZATION ++++++++++++++++++++++++++ ///
	public static final int[] supportedButtonIds = {Toolbar.B_Monitor, Toolbar.B_Settings, Toolbar.B_Quality, Toolbar.B_ToolbarTop, Toolbar.B_ToolbarBottom, Toolbar.B_ToolbarLeft, Toolbar.B_ToolbarRight, Toolbar.B_ZoomIn, Toolbar.B_ZoomOut, Toolbar.B_Buttons, Toolbar.B_Features, Toolbar.B_Snapshot, Toolbar.B_Sound, Toolbar.B_Help, Toolbar.B_Toolbars};
	
	/**
	 * Default button sets handed to each Toolbar constructor in onResume; each id also appears in
	 * supportedButtonIds.
	 */
	int[] bottomToolbarDefaults = { Toolbar.B_Sound, Toolbar.B_Monitor, Toolbar.B_Toolbars, Toolbar.B_Snapshot, Toolbar.B_ZoomIn, Toolbar.B_ZoomOut };
	int[] topToolbarDefaults = { Toolbar.B_Help };
	int[] leftToolbarDefaults = { Toolbar.B_Settings, Toolbar.B_Quality };
	int[] rightToolbarDefaults = { Toolbar.B_Features };	
	/// ----------------------- CLASS INITIALIZATION ------------------------ ///
	
	
	// Toolbars
	public Toolbar _toolbarBottom = null;
	/**
	 * All four are assigned together in onResume. onClick and onKeyDown dereference them, so a key
	 * or click before the first resume throws.
	 */
	public Toolbar _toolbarTop = null;
	public Toolbar _toolbarLeft = null;
	public Toolbar _toolbarRight = null;
	
	// Reference to the Toolbar doing the long click
	public Toolbar _longClickedToolbar = null;  
	
	// The view
	PCLiveView2 _view = null;
	
	
	/**
	 * Only the view is built here; the toolbars are built in onResume because they must be
	 * recreated each time the activity comes back.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Let the volume keys control the media (music) stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Create the live view control
		_view = new PCLiveView2(this);
		setContentView(_view);
		_view.setId(774);		
	}
	
	// When the user clicks a button
    public boolean onClick(int id) {		
    	// Every handled id leaves this true, so the toolbar learns whether this activity handled
    	// the id; only the default case reports false.
    	boolean result = true;
		switch(id) {
		case Toolbar.B_Monitor:
			// Monitor selection
			try {				
				// Get the images
				Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.i_computer);
				// One picker entry per monitor, titled by its index; with 2 monitors the titles
				// are "0" and "1".
				int totalMonitors = _view.getMonitorCount();
				Bitmap[] images = new Bitmap[totalMonitors];
				String[] titles = new String[totalMonitors];
				boolean[] enabled = new boolean[totalMonitors];				
				for(int i=0; i<totalMonitors; i++) { 
					titles[i] =  String.valueOf(i); 
					images[i] = image; 
					enabled[i] = true;
				}
				
				//  Allow the selection of any but the current monitor
				int selected = _view.getMonitorIndex();
				// Disables the current monitor so it cannot be picked again. With monitor 1 active
				// the flags are {true, false}. An index outside the count throws, the catch logs
				// it, and no picker opens.
				enabled[selected] = false;
				
				// Send off the monitor selection request
				Act_ImagePick.SetDisplayData("Select a Monitor", images, titles, enabled);					
				// The picker reads its data from the static call above and not from this intent,
				// so that call must come first.
				Intent intent = new Intent(this, Act_ImagePick.class);
				startActivityForResult(intent, R_Monitor);
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }				
			break;

		case Toolbar.B_Quality:
			// Quality selection
			try {
				Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.i_computer);
				// Quality levels are 0 to 4, and the picked position is passed straight to
				// setQuality; for example, "Medium" is position 2.
				int totalQ = 5;
				Bitmap[] images = new Bitmap[totalQ];
				String[] titles = new String[5];
				titles[0] = "Lowest";
				titles[1] = "Low";
				titles[2] = "Medium";
				titles[3] = "High";
				titles[4] = "Highest";
				boolean[] enabled = new boolean[totalQ];
				for(int i=0; i<totalQ; i++) {
					images[i] = image;
					enabled[i] = true;
				}
				
				// Allow the selection of any but the current quality
				enabled[_view.getQuality()] = false;
				
				// Send off the quality selection request
				Act_ImagePick.SetDisplayData("Select a Quality", images, titles, enabled);
				Intent intent = new Intent(this, Act_ImagePick.class);
				startActivityForResult(intent, R_Quality);
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }
			break;
			
		case Toolbar.B_ZoomIn:
			try { _view.zoomIn(); } catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }		
			break;
		case Toolbar.B_ZoomOut:
			try { _view.zoomOut(); } catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }			
			break;
		case Toolbar.B_Snapshot:
			// The snapshot is not taken here; it is saved in onActivityResult once the file-name
			// activity returns RESULT_OK.
			try {
				Intent intent = new Intent(this, Act_SaveFile.class);
				startActivityForResult(intent, R_SaveFile);
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }
			break;
			
		case Toolbar.B_Help:
			try {
				Act_Help.setDisplayData(getString(R.string.help_pcliveview));
				Intent intent = new Intent(this, Act_Help.class);
				startActivity(intent);
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }
			break;
			
			
		case Toolbar.B_Toolbars:
			// Toggle the toolbars according to their visibility settings
			try {
				// The bottom toolbar is not passed, so this button only affects the top, left and
				// right toolbars.
				showHiddenToolbars(_toolbarTop, _toolbarLeft, _toolbarRight);
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }
			break;
			
			
		case Toolbar.B_ToolbarLeft:
			try {				
				// The edge buttons call showHide(false) on their own toolbar; a failure is only
				// logged.
				_toolbarLeft.showHide(false);				
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }
			break;
			
		case Toolbar.B_ToolbarRight:
			try {				
				_toolbarRight.showHide(false);				
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }
			break;
			
		case Toolbar.B_ToolbarBottom:
			try {
				_toolbarBottom.showHide(false);
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }
			break;

			
		case Toolbar.B_ToolbarTop:
			try {				
				_toolbarTop.showHide(false);				
			} catch (Exception ex) { Log.e("PhoneMyPC.PCLiveView", "" + ex.toString()); }
			break;
			
			
		default:
			result = false;
			break;
		}
    	
    	return result;    	
    }

	// When the user longclicks a button   	
	public void onLongClick(Toolbar sender, Class<?> cls) {
		// Remembered so onActivityResult can hand the pick back to the toolbar that asked for it.
		_longClickedToolbar = sender;
		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, R_ToolbarLongClick);		
	}
	
	
	public boolean onKeyDown(int keycode, KeyEvent event) {	
		boolean result = true;
		
		// Menu key: toolbars set to TOOLBAR_SHOW_MENU get showHide(false), those set to
		// TOOLBAR_SHOW_ALWAYS get showHide(true), and any other setting is left alone.
		if(keycode == KeyEvent.KEYCODE_MENU) {
			if(App.toolbarBottomVisibility == App.TOOLBAR_SHOW_MENU) _toolbarBottom.showHide(false);
			else if(App.toolbarBottomVisibility == App.TOOLBAR_SHOW_ALWAYS) _toolbarBottom.showHide(true);
			
			if(App.toolbarTopVisibility == App.TOOLBAR_SHOW_MENU) _toolbarTop.showHide(false);
			else if(App.toolbarTopVisibility == App.TOOLBAR_SHOW_ALWAYS) _toolbarTop.showHide(true);
			
			if(App.toolbarLeftVisibility == App.TOOLBAR_SHOW_MENU) _toolbarLeft.showHide(false);
			else if(App.toolbarLeftVisibility == App.TOOLBAR_SHOW_ALWAYS) _toolbarLeft.showHide(true);
			
			if(App.toolbarRightVisibility == App.TOOLBAR_SHOW_MENU) _toolbarRight.showHide(false);
			else if(App.toolbarRightVisibility == App.TOOLBAR_SHOW_ALWAYS) _toolbarRight.showHide(true);
		} else if(keycode == KeyEvent.KEYCODE_SEARCH && App.searchButtonMapping > 0) {
			_toolbarBottom.DoClick(App.searchButtonMapping);
		} else if(keycode == KeyEvent.KEYCODE_CAMERA && App.cameraButtonMapping > 0) {
			_toolbarBottom.DoClick(App.cameraButtonMapping);
		} else if(keycode == KeyEvent.KEYCODE_VOLUME_UP && App.volumeUpButtonMapping > 0) {
			_toolbarBottom.DoClick(App.volumeUpButtonMapping);
		} else if(keycode == KeyEvent.KEYCODE_VOLUME_DOWN && App.volumeDownButtonMapping > 0) {
			_toolbarBottom.DoClick(App.volumeDownButtonMapping);
		} else if(keycode == KeyEvent.KEYCODE_DPAD_UP && App.dpadUpButtonMapping > 0) {
			_toolbarBottom.DoClick(App.dpadUpButtonMapping);
		} else if(keycode == KeyEvent.KEYCODE_DPAD_LEFT && App.dpadLeftButtonMapping > 0) {
			_toolbarBottom.DoClick(App.dpadLeftButtonMapping);
		} else if(keycode == KeyEvent.KEYCODE_DPAD_DOWN && App.dpadDownButtonMapping > 0) {
			_toolbarBottom.DoClick(App.dpadDownButtonMapping);
		} else if(keycode == KeyEvent.KEYCODE_DPAD_RIGHT && App.dpadRightButtonMapping > 0) {
			_toolbarBottom.DoClick(App.dpadRightButtonMapping);
		} else if(keycode == KeyEvent.KEYCODE_DPAD_CENTER && App.dpadCenterButtonMapping > 0) {
			_toolbarBottom.DoClick(App.dpadCenterButtonMapping);		
		} else {
			// Keys not mapped to a button are recorded in KeyState before normal handling.
			KeyState.press(event);
			result = super.onKeyDown(keycode, event);
		}
		
		return result;
	}
	
	
	protected void onResume() {
		super.onResume();
		// Only the bottom toolbar is null-checked because all four are created together below.
		// Removing the old ones first prevents a second set from being added on each resume.
		if(_toolbarBottom != null) { _toolbarBottom.remove(this); _toolbarTop.remove(this); _toolbarLeft.remove(this); _toolbarRight.remove(this); }
		// Toolbar positions: 0 top, 1 bottom, 2 left, 3 right
		_toolbarBottom = new Toolbar(this, "PhoneMyPC.PCLiveView", 1, supportedButtonIds, bottomToolbarDefaults); 
		_toolbarBottom.setOnClickListener(this);
		_toolbarTop = new Toolbar(this, "PhoneMyPC.PCLiveView", 0, supportedButtonIds, topToolbarDefaults); 
		_toolbarTop.setOnClickListener(this);
		_toolbarLeft = new Toolbar(this, "PhoneMyPC.PCLiveView", 2, supportedButtonIds, leftToolbarDefaults); 
		_toolbarLeft.setOnClickListener(this);
		_toolbarRight = new Toolbar(this, "PhoneMyPC.PCLiveView", 3, supportedButtonIds, rightToolbarDefaults); 
		_toolbarRight.setOnClickListener(this);
		
		// Lets the view pick up settings that may have changed while another activity was in
		// front.
		_view.refreshSettings();
	}

	protected void onPause() {
		super.onPause();
		// Clears the static key listener while paused.
		KeyState.KeyListener = null;
	}

	// Activity Results
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing.
		if(resultCode != RESULT_OK) return;
		
		// Get the result
		int selected = 0;
		// With no extras, the index stays 0.
		try { selected = data.getExtras().getInt("selectedItem"); } catch (Exception ee) {}
		switch(requestCode) {
		case R_Monitor:
			_view.setMonitorIndex(selected);
			break;
		case R_Quality:
			_view.setQuality(selected);
			break;
		case R_AudioSource:
			_view.setAudioSource(selected);
			break;
		case R_ToolbarLongClick:
			_longClickedToolbar.pickResultAvailable(selected);
			break;
			
		case R_SaveFile:
			// The save activity returns a bare name; saveImage adds the folder and the ".jpg"
			// extension.
			saveImage(data.getExtras().getString("filename"));
			break;
		}
	}

	/**
	 * Writes the current snapshot as a JPEG at quality 100. The name "shot" becomes
	 * "/sdcard/PhoneMyPC/shot.jpg", and the folder is created if it is missing. Any failure is
	 * logged and the stream is closed.
	 */
	private void saveImage(String filename) {
		File file = new File("/sdcard/PhoneMyPC");
	    if(!file.exists())
	      file.mkdir();
	    
	    String fullPath = "/sdcard/PhoneMyPC/" + filename + ".jpg";
	    
	    OutputStream outStream = null;
	    try {
	    	outStream = new FileOutputStream (fullPath);
		    Bitmap img = _view.getSnapshot();
		    img.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		    // The bitmap is recycled right after compression, so the snapshot object cannot be
		    // drawn or reused afterwards.
		    img.recycle();
		    outStream.flush();
		    outStream.close();
	    } catch (Exception e){Log.e(TAG, "Create image file: " + e.toString());
	    	if (outStream != null) try { outStream.close(); } catch (Exception ex) {}}
	    
	    
	}	
	
	// Pick Audio Source
	public void selectAudioSource(String[] sources) {
		// Every entry shares one sound icon. The source strings become the titles, and none are
		// disabled, so any source can be picked. The picked index reaches setAudioSource through
		// onActivityResult.
		Bitmap image = new IconBuilder(getResources()).generateIcon(R.drawable.tb_sound);
		int totalQ = sources.length;
		Bitmap[] images = new Bitmap[totalQ];
		String[] titles = new String[totalQ];
		boolean[] enabled = new boolean[totalQ];				
		for(int i=0; i<totalQ; i++) { 
			titles[i] = sources[i]; 
			images[i] = image; 
			enabled[i] = true;
		}				
		
		// Send off the audio source selection request
		Act_ImagePick.SetDisplayData("Select an Audio Source", images, titles, enabled);					
		Intent intent = new Intent(this, Act_ImagePick.class);
		startActivityForResult(intent, R_AudioSource);
	}
	
}
