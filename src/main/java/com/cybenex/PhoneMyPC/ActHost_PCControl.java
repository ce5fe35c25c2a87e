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
 * Hosts the remote PC view and four configurable toolbars. Hardware keys are either mapped to
 * toolbar button ids or forwarded through KeyState.
 */
public class ActHost_PCControl extends ActHost implements Toolbar.OnClickListener, KeyState.KeyStateChangedListener
{
	//@formatter:off
	public static final int[] supportedButtonIds = new int[]
	{
		 1,  2,  3,  5,  6,  7,  8,  9, 10, 11, 22, 23, 24
		,12, 13, 14, 15, 16, 17, 18, 19, 20, 21
		,25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40
		,41, 42, 43, 44, 45, 46, 47, 48, 49,  4
		,50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68
	};

	int[] topToolbarDefaults 	= { 9, 10, 11
		, 8, 49, 29
	};

	int[] leftToolbarDefaults 	= { 63, 13, 7
		, 12, 60, 64
	};

	int[] rightToolbarDefaults 	= { 22, 23, 24
		, 62, 5, 6
	};

	int[] bottomToolbarDefaults 	= { 2, 1, 3
		, 68, 25, 26
	};

	//@formatter:on

	static final String TAG = "PCControl";	
	static final int R_Monitor = 1;
	static final int R_ToolbarLongClick = 2;	
	static final int R_Quality = 3;	
	static final int R_AudioSource = 4;	
	static final int R_SaveFile = 5;	
	
	public Toolbar _toolbarBottom = null;
	public Toolbar _toolbarTop = null;	
	public Toolbar _toolbarLeft = null;	
	public Toolbar _toolbarRight = null;
	
	public Toolbar _longClickedToolbar = null;

	PCControlView2 _view = null;

	/**
	 * This runs only while KeyState.KeyListener points here, between onResume and onPause, so all
	 * four toolbars are non-null.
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

		// Unmapped volume keys fall through to super, so they adjust media volume rather than
		// ringer volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if(App.ApiLevel >= 12)
			_view = new PCControlView3_1(this);
		else
			_view = new PCControlView2(this);
		
		setContentView(_view);
		_view.setId(773);
		
	}

	@Override
	public boolean onClick(int id)
	{
		 // Any exception, such as a stored monitor or quality index outside the list, is logged
		 // and the click still counts as handled.
		 try
		 {
			 switch(id)
			 {
				 case 3: // pick a monitor
				 {
					 Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.i_computer);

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
					 
					 // Titles are the monitor indices "0" to n-1. The current monitor is greyed
					 // out so the user can only choose a different one.
					 enables[_view.getMonitorIndex()] = false;
					 
					 Act_ImagePick.SetDisplayData("Select a Monitor", bms, titles, enables);
					 
					 
					Intent intent = new Intent(this, Act_ImagePick.class);			// Create intent
					startActivityForResult(intent, R_Monitor);						// Brings up another activity
					return true;
				 }
				 
				 case 13: // pick a quality
				 {
					 Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.i_computer);

					 // Item index 0 to 4 is both the title order and the value passed to
					 // setQuality, so getQuality must lie in that range.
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

				 case 2: // toggle cursor mode
				 {
					 _view.toggleCursorMode();
					 return true;
				 }

				 case 18: // hide top toolbar
				 {
					_toolbarTop.showHide(false);
					return true;
				 }
				 
				 case 19: // hide bottom toolbar
				 {
					_toolbarBottom.showHide(false);
					return true;
				 }
				 
				 case 20: // hide left toolbar
				 {
					_toolbarLeft.showHide(false);
					return true;
				 }

				 case 21: // hide right toolbar
				 {
					_toolbarRight.showHide(false);
					return true;
				 }
				 
				 case 64: // help
				 {
					 Act_Help.setDisplayData(getString(R.string.help_pccontrol));
					 Intent i = new Intent(this, Act_Help.class);
					 this.startActivity(i);
					 return true;
				 }
				 
				 case 25: // zoom in
				 {
					 _view.zoomIn();
					 return true;
				 }
				 
				 case 26: // zoom out
				 {
					 _view.zoomOut();
					 return true;
				 }
				 
				// Unlike the menu key, this leaves the bottom toolbar alone, so the toolbar
				// holding this button stays reachable.
				case 68: // toggle top, left and right toolbars
				{
					showHiddenToolbars(_toolbarTop, _toolbarLeft, _toolbarRight);
					return true;
				}
				
				case 61: // save a snapshot to file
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

		// Ids not handled here return false.
		return false;
	}
	
	@Override
	public void onLongClick(Toolbar toolbar, Class<?> target)
	{
		_longClickedToolbar = toolbar;
		Intent intent = new Intent(this, target);						// Create intent
		startActivityForResult(intent, R_ToolbarLongClick);				// Brings up another activity
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean ret;
    	
    	// This mirrors onKeyDown: any key consumed on the way down is also consumed on the way up,
    	// so the default handling never sees half a keystroke.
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
    	
    	// A visibility value of 1 hides the toolbar and 0 shows it. Any other value leaves that
    	// toolbar as it is.
    	if(keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		if(App.toolbarBottomVisibility == 1)
    			_toolbarBottom.showHide(false);
    		else if (App.toolbarBottomVisibility == 0)
    			_toolbarBottom.showHide(true);

    		if(App.toolbarTopVisibility == 1)
    			_toolbarTop.showHide(false);
    		else if (App.toolbarTopVisibility == 0)
    			_toolbarTop.showHide(true);

    		if(App.toolbarLeftVisibility == 1)
    			_toolbarLeft.showHide(false);
    		else if (App.toolbarLeftVisibility == 0)
    			_toolbarLeft.showHide(true);

    		if(App.toolbarRightVisibility == 1)
    			_toolbarRight.showHide(false);
    		else if (App.toolbarRightVisibility == 0)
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
	
	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		// Every trackball event, including plain movement, fires the centre mapping when one is
		// set.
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

		// The toolbars are rebuilt on every resume, so the old ones are removed first. All four
		// are created together, so checking the bottom one covers the others. It is null only on
		// the first resume.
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
		
		_view.refreshSettings();

		// This is set only after all four toolbars exist, because onKeyStateChanged invalidates
		// each of them. It is cleared in onPause.
		KeyState.KeyListener = this;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		KeyState.KeyListener = null;
	}
	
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

		// Every source stays selectable, and the picked index refers back into values.
		Act_ImagePick.SetDisplayData("Select an Audio Source", bms, titles, enables);
		 
		Intent intent = new Intent(this, Act_ImagePick.class);			// Create intent
		startActivityForResult(intent, R_AudioSource);					// Brings up another activity
	}
		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// -1 is Activity.RESULT_OK. Cancelled pickers change nothing.
		if (resultCode != -1)
			return; // didn't get what we're looking for

		// If the result carries no extras, the selection falls back to item 0.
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
				// The result is sent back to the toolbar that was long-clicked, which onLongClick
				// stored.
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
				final String file = data.getExtras().getString("filename");
				saveImage(file);
				break;
			}

		}
	}

	private void saveImage(final String filename)
	{
		// mkdir creates only the last directory level. For a filename of "shot", the file is
		// /sdcard/PhoneMyPC/shot.jpg.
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
			if (stream != null) try { stream.close(); } catch (Exception e) {}
		}

	}

}
