/*
 * Runs the remote PC control screen: a full-screen control view surrounded by four configurable
 * toolbars. onCreate builds the view, and onResume rebuilds the toolbars every time and registers
 * the activity with KeyState; onPause unregisters it. Toolbar clicks, hardware keys and trackball
 * events either act on the view directly or open picker activities. Each picker's answer comes
 * back through onActivityResult, tagged by a request code. _longClickedToolbar carries which
 * toolbar launched a long-click picker until that result arrives.
 */
package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cybenex.PhoneMyPC.Components.IconBuilder;
import com.cybenex.PhoneMyPC.Components.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Acts as the click listener for all four toolbars and as the KeyState listener, so modifier state
 * changes can redraw the buttons.
 */
public class ActHost_PCControl extends ActHost implements Toolbar.OnClickListener, KeyState.KeyStateChangedListener
{
	//@formatter:off
	public static final int[] supportedButtonIds = new int[]
	{
		 Toolbar.B_Keyboard, Toolbar.B_CursorMode, Toolbar.B_Monitor, Toolbar.B_CenterMouse, Toolbar.B_RightMouse, Toolbar.B_Settings, Toolbar.B_Win, Toolbar.B_Alt, Toolbar.B_Ctrl, Toolbar.B_Shift, Toolbar.B_Cut, Toolbar.B_Copy, Toolbar.B_Paste
		,Toolbar.B_CAD, Toolbar.B_Quality, Toolbar.B_ArrowLeft, Toolbar.B_ArrowUp, Toolbar.B_ArrowRight, Toolbar.B_ArrowDown, Toolbar.B_ToolbarTop, Toolbar.B_ToolbarBottom, Toolbar.B_ToolbarLeft, Toolbar.B_ToolbarRight
		,Toolbar.B_ZoomIn, Toolbar.B_ZoomOut, Toolbar.B_Delete, Toolbar.B_End, Toolbar.B_Esc, Toolbar.B_F1, Toolbar.B_F2, Toolbar.B_F3, Toolbar.B_F4, Toolbar.B_F5, Toolbar.B_F6, Toolbar.B_F7, Toolbar.B_F8, Toolbar.B_F9, Toolbar.B_F10, Toolbar.B_F11
		,Toolbar.B_F12, Toolbar.B_Home, Toolbar.B_Insert, Toolbar.B_PageDown, Toolbar.B_PageUp, Toolbar.B_Pause, Toolbar.B_PrintScreen, Toolbar.B_ScrollLock, Toolbar.B_Tab, Toolbar.B_Buttons
		,Toolbar.B_Backspace, Toolbar.B_Menu, Toolbar.B_Mail, Toolbar.B_Mute, Toolbar.B_VolumeUp, Toolbar.B_VolumeDown, Toolbar.B_PlayPause, Toolbar.B_Stop, Toolbar.B_NextTrack, Toolbar.B_PreviousTrack, Toolbar.B_Features, Toolbar.B_Snapshot, Toolbar.B_LeftMouse, Toolbar.B_Sound, Toolbar.B_Help, Toolbar.B_WheelUp, Toolbar.B_WheelDown, Toolbar.B_ClickLock, Toolbar.B_Toolbars
	};

	/**
	 * Default button sets for each toolbar, passed to the Toolbar constructor in onResume together
	 * with supportedButtonIds.
	 */
	int[] topToolbarDefaults 	= { Toolbar.B_Alt, Toolbar.B_Ctrl, Toolbar.B_Shift
		, Toolbar.B_Win, Toolbar.B_Tab, Toolbar.B_Esc
	};

	int[] leftToolbarDefaults 	= { Toolbar.B_Sound, Toolbar.B_Quality, Toolbar.B_Settings
		, Toolbar.B_CAD, Toolbar.B_Features, Toolbar.B_Help
	};

	int[] rightToolbarDefaults 	= { Toolbar.B_Cut, Toolbar.B_Copy, Toolbar.B_Paste
		, Toolbar.B_LeftMouse, Toolbar.B_CenterMouse, Toolbar.B_RightMouse
	};

	int[] bottomToolbarDefaults 	= { Toolbar.B_CursorMode, Toolbar.B_Keyboard, Toolbar.B_Monitor
		, Toolbar.B_Toolbars, Toolbar.B_ZoomIn, Toolbar.B_ZoomOut
	};

	//@formatter:on

	static final String TAG = "PCControl";	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide what
	 * the returned selectedItem means.
	 */
	static final int R_Monitor = 1;
	static final int R_ToolbarLongClick = 2;	
	static final int R_Quality = 3;	
	static final int R_AudioSource = 4;	
	static final int R_SaveFile = 5;	
	
	public Toolbar _toolbarBottom = null;
	public Toolbar _toolbarTop = null;	
	public Toolbar _toolbarLeft = null;	
	public Toolbar _toolbarRight = null;
	
	/**
	 * Set in onLongClick and read when the R_ToolbarLongClick result arrives, so the pick is
	 * delivered to the toolbar that asked for it.
	 */
	public Toolbar _longClickedToolbar = null;

	PCControlView2 _view = null;

	/**
	 * Redraws every toolbar so buttons can show the current key state. It is only called while
	 * registered (onResume to onPause), and the toolbars are created before registration, so none
	 * is null here.
	 */
	@Override
	public void onKeyStateChanged()
	{
		_toolbarLeft.invalidate();
		_toolbarRight.invalidate();
		_toolbarTop.invalidate();
		_toolbarBottom.invalidate();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// On API level 12 and above PCControlView3_1 is used; it must be a PCControlView2 subtype,
		// since both go into the same field.
		if(App.ApiLevel >= 12)
			_view = new PCControlView3_1(this);
		else
			_view = new PCControlView2(this);
		
		setContentView(_view);
		_view.setId(773);
		
	}

	/**
	 * Returns true when the id was handled here and false for ids not listed. An exception is
	 * logged and still reported as handled, so a failed action is not passed on.
	 */
	@Override
	public boolean onClick(int id)
	{
		 try
		 {
			 switch(id)
			 {
				 case Toolbar.B_Monitor: // pick a monitor
				 {
					 Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.i_computer);

					 // Builds one picker entry per monitor, titled by its index ("0", "1", …), all
					 // sharing the same icon.
					 int n = _view.getMonitorCount();

					 Bitmap [] bms = new Bitmap[n];
					 String [] titles = new String[n];
					 boolean [] enables = new boolean[n];
					 
					 for(int i=0; i<n; i++)
					 {
						 titles[i] = String.valueOf(i);
						 bms[i] = bm;
						 enables[i] = true;
					 }
					 
					 // The current monitor is greyed out so only a different one can be chosen. An
					 // index outside 0..n-1 throws, which the catch below logs, and no picker
					 // opens.
					 enables[_view.getMonitorIndex()] = false;
					 
					 // The picker data is handed over through a static setter before the activity
					 // starts, not through the intent.
					 Act_ImagePick.SetDisplayData("Select a Monitor", bms, titles, enables);
					 
					 
					Intent intent = new Intent(this, Act_ImagePick.class);			// Create intent
					startActivityForResult(intent, R_Monitor);						// Brings up another activity
					return true;
				 }
				 
				 case Toolbar.B_Quality: // pick a quality
				 {
					 Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.i_computer);

					 // Quality levels are indices 0 to 4, from Lowest to Highest. The index
					 // returned by the picker is passed straight to setQuality; for example,
					 // choosing "Medium" gives 2.
					 final int count = 5;
					 
					 Bitmap [] bms = new Bitmap[count];
					 String [] titles = new String[count];
					 titles[0] = "Lowest";
					 titles[1] = "Low";
					 titles[2] = "Medium";
					 titles[3] = "High";
					 titles[4] = "Highest";
					 boolean[] enables = new boolean[count];
					 
					 for(int i=0; i<count; i++)
					 {
						 bms[i] = bm;
						 enables[i] = true;
					 }
					 
					 enables[_view.getQuality()] = false;
					 
					 Act_ImagePick.SetDisplayData("Select a Quality", bms, titles, enables);
					 
					 
					Intent intent = new Intent(this, Act_ImagePick.class);
					startActivityForResult(intent, R_Quality);
					return true;
				 }

				 case Toolbar.B_CursorMode: // toggle cursor mode
				 {
					 _view.toggleCursorMode();
					 return true;
				 }

				 // The four hide actions only hide a toolbar. B_Toolbars below brings the top,
				 // left and right ones back through showHiddenToolbars.
				 case Toolbar.B_ToolbarTop: // hide top toolbar
				 {
					_toolbarTop.showHide(false);
					return true;
				 }
				 
				 case Toolbar.B_ToolbarBottom: // hide bottom toolbar
				 {
					_toolbarBottom.showHide(false);
					return true;
				 }
				 
				 case Toolbar.B_ToolbarLeft: // hide left toolbar
				 {
					_toolbarLeft.showHide(false);
					return true;
				 }

				 case Toolbar.B_ToolbarRight: // hide right toolbar
				 {
					_toolbarRight.showHide(false);
					return true;
				 }
				 
				 case Toolbar.B_Help: // help
				 {
					 Act_Help.setDisplayData(getString(R.string.help_pccontrol));
					 Intent i = new Intent(this, Act_Help.class);
					 this.startActivity(i);
					 return true;
				 }
				 
				 case Toolbar.B_ZoomIn: // zoom in
				 {
					 _view.zoomIn();
					 return true;
				 }
				 
				 case Toolbar.B_ZoomOut: // zoom out
				 {
					 _view.zoomOut();
					 return true;
				 }
				 
				case Toolbar.B_Toolbars: // toggle top, left and right toolbars
				{
					showHiddenToolbars(_toolbarTop, _toolbarLeft, _toolbarRight);
					return true;
				}
				
				// Act_SaveFile is expected to return a "filename" extra, which the R_SaveFile
				// branch of onActivityResult passes to saveImage.
				case Toolbar.B_Snapshot: // save a snapshot to file
				{
					Intent intent = new Intent(this, Act_SaveFile.class);			// Create intent
					startActivityForResult(intent, R_SaveFile);						// Brings up another activity
					return true;
				}
			 }
		 }
		 catch(Exception ex)
		 {
			 Log.e(TAG, ex.toString());
			 return true;
		 }

		return false;
	}
	
	/**
	 * The toolbar chooses the activity class to open; its result is routed back to the same
	 * toolbar through _longClickedToolbar.
	 */
	@Override
	public void onLongClick(Toolbar toolbar, Class<?> target)
	{
		_longClickedToolbar = toolbar;
		Intent intent = new Intent(this, target);						// Create intent
		startActivityForResult(intent, R_ToolbarLongClick);				// Brings up another activity
	}
	
    /**
     * Mirrors onKeyDown so a key consumed on press is also consumed on release. Unmapped volume
     * keys fall back to super, so the system adjusts the music stream chosen in onCreate.
     * Printable keys and DEL were already sent on press, so their release is just swallowed; other
     * keys go to KeyState.keyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean ret;
    	
    	if(keyCode == KeyEvent.KEYCODE_MENU)
        	ret = true;
    	else if(keyCode == KeyEvent.KEYCODE_SEARCH 	&& App.searchButtonMapping > 0)
    		ret = true;
    	else if(keyCode == KeyEvent.KEYCODE_CAMERA 	&& App.cameraButtonMapping > 0)
    		ret = true;
    	else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	{
    		if(App.volumeUpButtonMapping > 0)
    			ret = true;
    		else
    			ret = super.onKeyUp(keyCode, event);
    	}
    	else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    	{
    		if(App.volumeDownButtonMapping > 0)
    			ret = true;
    		else
    			ret = super.onKeyUp(keyCode, event);
    	}

    	else if(keyCode == KeyEvent.KEYCODE_DPAD_UP	  	&& App.dpadUpButtonMapping > 0)
    		ret = true;
    	else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT	&& App.dpadLeftButtonMapping > 0)
    		ret = true;
    	else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN	&& App.dpadDownButtonMapping > 0)
    		ret = true;
    	else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT	&& App.dpadRightButtonMapping > 0)
    		ret = true;
    	else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER	&& App.dpadCenterButtonMapping > 0)
    		ret = true;
    	
    	else if(keyCode == KeyEvent.KEYCODE_BACK)
    		ret = super.onKeyUp(keyCode, event);
    	else if(event.getUnicodeChar() > 0 || keyCode == KeyEvent.KEYCODE_DEL)
    		ret = true;
    	else
    		ret = KeyState.keyUp(keyCode);

    	return ret;
    }	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = true;
    	
    	// For each toolbar, the TOOLBAR_SHOW_MENU setting calls showHide(false) and
    	// TOOLBAR_SHOW_ALWAYS calls showHide(true); any other setting leaves that toolbar
    	// untouched.
    	if(keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		if(App.toolbarBottomVisibility == App.TOOLBAR_SHOW_MENU)
    			_toolbarBottom.showHide(false);
    		else if (App.toolbarBottomVisibility == App.TOOLBAR_SHOW_ALWAYS)
    			_toolbarBottom.showHide(true);

    		if(App.toolbarTopVisibility == App.TOOLBAR_SHOW_MENU)
    			_toolbarTop.showHide(false);
    		else if (App.toolbarTopVisibility == App.TOOLBAR_SHOW_ALWAYS)
    			_toolbarTop.showHide(true);

    		if(App.toolbarLeftVisibility == App.TOOLBAR_SHOW_MENU)
    			_toolbarLeft.showHide(false);
    		else if (App.toolbarLeftVisibility == App.TOOLBAR_SHOW_ALWAYS)
    			_toolbarLeft.showHide(true);

    		if(App.toolbarRightVisibility == App.TOOLBAR_SHOW_MENU)
    			_toolbarRight.showHide(false);
    		else if (App.toolbarRightVisibility == App.TOOLBAR_SHOW_ALWAYS)
    			_toolbarRight.showHide(true);
    	}
    	
      	else if (keyCode == KeyEvent.KEYCODE_SEARCH && App.searchButtonMapping > 0)
      		_toolbarBottom.DoClick(App.searchButtonMapping);

      	else if (keyCode == KeyEvent.KEYCODE_CAMERA && App.cameraButtonMapping > 0)
      		_toolbarBottom.DoClick(App.cameraButtonMapping);
      	
      	else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
      	{
          	if(App.volumeUpButtonMapping > 0)
          		_toolbarBottom.DoClick(App.volumeUpButtonMapping);
          	else
          		ret = super.onKeyDown(keyCode, event);
      	}
      	else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
      	{
          	if(App.volumeDownButtonMapping > 0)
          		_toolbarBottom.DoClick(App.volumeDownButtonMapping);
          	else
          		ret = super.onKeyDown(keyCode, event);
      	}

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
    	
    	else if(keyCode == KeyEvent.KEYCODE_BACK)
    		ret = super.onKeyDown(keyCode, event);
    	else if(event.getUnicodeChar() > 0 || keyCode == KeyEvent.KEYCODE_DEL)
    		ret = KeyState.press(event);
    	else
    		ret = KeyState.keyDown(keyCode);
    	
    	
    	return ret;
    }	
	
	/**
	 * Any trackball event, movement included, fires the D-pad centre mapping when one is set;
	 * otherwise the default handling runs.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		if(App.dpadCenterButtonMapping > 0)
		{
  	 		_toolbarBottom.DoClick(App.dpadCenterButtonMapping);
  	 		return true;
		}

		return super.onTrackballEvent(event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Only the bottom toolbar is checked, because all four are created together below. On the
		// first resume they are all null and nothing is removed; on later resumes the old
		// instances are removed before replacements are built.
		if(_toolbarBottom != null)
		{
			_toolbarBottom.remove(this);
			_toolbarTop.remove(this);
			_toolbarLeft.remove(this);
			_toolbarRight.remove(this);
		}

		// toolbar positions: 0 top, 1 bottom, 2 left, 3 right
		_toolbarBottom = new Toolbar(this,TAG, 1, supportedButtonIds, bottomToolbarDefaults);
		_toolbarBottom.setOnClickListener(this);
		
		_toolbarTop= new Toolbar(this,TAG, 0, supportedButtonIds, topToolbarDefaults);
		_toolbarTop.setOnClickListener(this);
		
		_toolbarLeft = new Toolbar(this,TAG, 2, supportedButtonIds, leftToolbarDefaults);
		_toolbarLeft.setOnClickListener(this);
		
		_toolbarRight = new Toolbar(this,TAG, 3, supportedButtonIds, rightToolbarDefaults);
		_toolbarRight.setOnClickListener(this);
		
		// Settings may have changed in other activities while this one was paused, so the view
		// reloads them on every resume.
		_view.refreshSettings();

		// Registered only after all four toolbars exist, so onKeyStateChanged never touches a null
		// toolbar; onPause clears it again.
		KeyState.KeyListener = this;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		KeyState.KeyListener = null;
	}
	
	/**
	 * Shows a picker of the given audio source names, all enabled and sharing one sound icon. The
	 * chosen index comes back as R_AudioSource and goes to the view's setAudioSource. An empty
	 * array opens a picker with no entries.
	 */
	public void selectAudioSource(String [] values)
	{
		Bitmap bm = new IconBuilder(getResources()).generateIcon(R.drawable.tb_sound);
		
		int n = values.length;

		Bitmap [] bms = new Bitmap[n];
		String [] titles = new String[n];
		boolean [] enables = new boolean[n];
		
		for(int i=0; i<n; i++)
		{
			titles[i] = values[i];
			bms[i] = bm;
			enables[i] = true;
		}

		Act_ImagePick.SetDisplayData("Select an Audio Source", bms, titles, enables);
		 
		Intent intent = new Intent(this, Act_ImagePick.class);			// Create intent
		startActivityForResult(intent, R_AudioSource);					// Brings up another activity
	}
		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// -1 is Activity.RESULT_OK; a cancelled or failed pick changes nothing.
		if (resultCode != -1)
			return; // didn't get what we're looking for

		// If data or its extras are missing, the exception is swallowed and selectedItem stays 0,
		// so the first entry is applied.
		int selectedItem = 0;
		try {selectedItem = data.getExtras().getInt("selectedItem");}
		catch(Exception ex) {}

		switch(requestCode)
		{
			case(R_Monitor):
				_view.setMonitorIndex(selectedItem);
				break;

			case(R_ToolbarLongClick):
			{
				_longClickedToolbar.pickResultAvailable(selectedItem);
				break;
			}
				
			case(R_Quality ):
				_view.setQuality(selectedItem);
				break;
				
			case(R_AudioSource):
				_view.setAudioSource(selectedItem);
				break;

			case(R_SaveFile):
			{
				// Unlike selectedItem, this read is not guarded, and missing extras throw here.
				final String file = data.getExtras().getString("filename");
				saveImage(file);
				break;
			}

		}
	}

	/**
	 * Writes the view's snapshot as a JPEG to a fixed folder, creating the folder with a single
	 * mkdir. For example, the filename "shot1" becomes "/sdcard/PhoneMyPC/shot1.jpg", and an
	 * existing file of that name is overwritten.
	 */
	private void saveImage(final String filename)
	{
		File root = new File("/sdcard/PhoneMyPC");
		if(root.exists() == false)
			root.mkdir();

		String fullname = "/sdcard/PhoneMyPC/" + filename + ".jpg";
		
		OutputStream stream = null;
		try
		{
			stream = new FileOutputStream(fullname);
			Bitmap snapshot = _view.getSnapshot();
			// The snapshot is written at JPEG quality 100 and recycled straight after, so it must
			// not be reused. A failure is only logged, and the file is closed.
			snapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			snapshot.recycle();
			stream.flush();
			stream.close();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Create image file: " + ex.toString());
			// Closing is attempted again here because the exception may have come before the close
			// in the try block.
			if (stream != null) try { stream.close(); } catch (Exception e) {}
		}

	}

}
