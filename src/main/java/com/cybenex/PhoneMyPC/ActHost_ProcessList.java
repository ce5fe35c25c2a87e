/*
 * Shows the host PC's process list and sends per-process actions back to it over Net. onCreate
 * registers this activity as the network listener and asks for the list. onMessage parses each
 * "name,id" reply into the parallel _names and _ids arrays and posts this Runnable, so run() binds
 * the adapter on the UI thread. Tapping a row stores its index and raises a long click, which
 * opens the context menu built in init. Each menu item sends an action tagged with its menu id
 * together with the selected process id.
 */
package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybenex.PhoneMyPC.Components.Toolbar;

/**
 * Runnable because run() is posted to _handler to update the list from network callbacks.
 */
public class ActHost_ProcessList extends ActHost implements Toolbar.OnClickListener, IProtocolReceiver, Runnable {
	static final String TAG = "PhoneMyPC.ProcessList"; 
	// Result IDs
	static final int R_ToolbarLongClick = 2;
	
	
	/// +++++++++++++++++++++ CLASS INITIALIZATION ++++++++++++++++++++++++++ ///
	public static final int[] supportedButtonIds = { Toolbar.B_Settings, Toolbar.B_Help, Toolbar.B_Features };
	
	int[] bottomToolbarDefaults = { Toolbar.B_Settings, Toolbar.B_Help, Toolbar.B_Features };	
	/// ----------------------- CLASS INITIALIZATION ------------------------ ///
	
	
	// Toolbars
	public Toolbar _toolbarBottom = null;
	
	// Reference to the Toolbar doing the long click
	public Toolbar _longClickedToolbar = null;
	
	// The list view
	AbsListView _view = null;

	/**
	 * _names and _ids are parallel: index i of each describes the same process. Both are replaced
	 * only together in onMessage.
	 */
	String[] _names = null;
	String[] _ids = null;
	/**
	 * Created while the activity is constructed, so posted work runs on that thread's looper.
	 */
	Handler _handler = new Handler();
	String _content = null;
	/**
	 * When non-null, run() shows this message instead of the list.
	 */
	String _errorMessage = null;
	/**
	 * Stays -1 until a row is tapped; the context menu does nothing while it is negative.
	 */
	int _selectedItemIndex = -1;
	/**
	 * Guards onError so the lost-connection message is shown only once.
	 */
	boolean bErrored = false;
	
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize the view
		init();
		
		// Reset the network host
		App.resetHost(false);
		
		// Set ourselves as the network listener and request the process list
		Net.SetListener(this);
		// A failed send is swallowed, and the list simply stays empty.
		try { Net.SendMessage(Com.Tags.ProcessList); } catch (Exception ex) {}
	}   	
	
	/**
	 * Called from onCreate and onConfigurationChanged. It replaces _view, so the context-menu
	 * listener is set again each time and the adapter is reattached later by run().
	 */
	private void init() {
		// Create the list view
		setContentView(R.layout.list_activity);
		TextView tv = (TextView)findViewById(R.id.view_title);
		tv.setText("Process List");
		_view = (AbsListView) findViewById(R.id.view_list);

		_view.setCacheColorHint(0xFFA0A0C0);
		_view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			MenuItem.OnMenuItemClickListener onClickListner = new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// Message tag is the process list base (50) plus the menu item id
						Net.SendMessage(Com.Tags.ProcessList + item.getItemId(), _ids[_selectedItemIndex].getBytes());
					} catch(Exception ex) {}
					return true;
				}
			};
			
			public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// Without a tapped row there is no process to act on, so no menu is built.
				if(_selectedItemIndex < 0) return; 
				conMenu.setHeaderIcon(R.drawable.i_computer);
				conMenu.setHeaderTitle("Modify " + _names[_selectedItemIndex]);
				 // The menu ids 1 to 8 are the offsets added to the message tag; picking "High"
				 // (id 4) sends ProcessList + 4. The submenu itself has id 0 and no listener.
				 conMenu.add(0, 1, 1, "Terminate").setOnMenuItemClickListener(onClickListner);
				 conMenu.add(0, 2, 2, "Close Main Window").setOnMenuItemClickListener(onClickListner);
				 SubMenu s = conMenu.addSubMenu(0, 0, 4, "Set Priority...");			 
				 s.add(0, 3, 3, "Real Time").setOnMenuItemClickListener(onClickListner);
				 s.add(0, 4, 4, "High").setOnMenuItemClickListener(onClickListner);
				 s.add(0, 5, 5, "Above Normal").setOnMenuItemClickListener(onClickListner);
				 s.add(0, 6, 6, "Normal").setOnMenuItemClickListener(onClickListner);
				 s.add(0, 7, 7, "Below Normal").setOnMenuItemClickListener(onClickListner);
				 s.add(0, 8, 8, "Idle").setOnMenuItemClickListener(onClickListner);
			}
		});
	}
	
	// When the user clicks a button   	
	public boolean onClick(int id) {
    	// Only Help and the bottom-toolbar button are handled here; every other id returns false.
    	boolean result = false;
		switch(id) {
		case Toolbar.B_Help:
			try {
				Act_Help.setDisplayData(getString(R.string.help_processlist));
				Intent intent = new Intent(this, Act_Help.class);
				startActivity(intent);
			} catch (Exception ex) { Log.e(TAG, "" + ex.toString()); }
			result = true;
			break;
			
			
		case Toolbar.B_ToolbarBottom:
			try {
				_toolbarBottom.showHide(false);
			} catch (Exception ex) { Log.e(TAG, "" + ex.toString()); }
			result = true;
			break;
		}
    	
    	return result;    	
    }
	
	
	public void onLongClick(Toolbar sender, Class<?> cls) {
		_longClickedToolbar = sender;
		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, R_ToolbarLongClick);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the picker's result back to the toolbar that was long-clicked.
		if (resultCode == RESULT_OK && requestCode == R_ToolbarLongClick)
			_longClickedToolbar.pickResultAvailable(data.getExtras().getInt("selectedItem"));
	}
	
	
	public boolean onKeyDown(int keycode, KeyEvent event) {	
		boolean result = true;
		
		if(keycode == KeyEvent.KEYCODE_MENU) {
			// Menu toggles the single toolbar, Search opens the button palette, and any other key
			// goes to the default handling.
			_toolbarBottom.showHide(false);
		} else if(keycode == KeyEvent.KEYCODE_SEARCH) {
			_toolbarBottom.showButtonPalette(); 
		} else {
			result = super.onKeyDown(keycode, event);		 
		}
		
		return result;
	}
	
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Just recreate the interface
		super.onConfigurationChanged(newConfig);
		// The new layout has no adapter, so the toolbar is reloaded and run() is posted to rebind
		// the names already held.
		init();
		loadToolbar();
		
		// Update the listview...
		_handler.post(this);
	}
	
	public void onError(Exception ex) {
		if(!bErrored) {
			bErrored = true;
			Utility.ShowSimpleMessage(this, "Network Error", "The connection to the PC has been lost. Press the Back button when you wish to try again.");
		}
	}

	public void onMessage(Message msg) {
		// Only process-list replies are parsed; messages with any other tag are released and
		// ignored.
		if(msg.Tag != Com.Tags.ProcessList) msg.destroy();
		else {
			// Decodes exactly Data.size bytes of the buffer with the platform default charset.
			if(msg != null) _content = new String(msg.Data.data, 0, msg.Data.size);
				try {
					// Break down the result into "name,id" lines
					String[] lines = _content.split("\n");
					String[] names = new String[lines.length];
					String[] ids = new String[lines.length];
					int comma;
					for(int i=0; i<lines.length; i++) {
						// lastIndexOf keeps commas inside names, e.g. "a,b,1234" gives name "a,b"
						// and id "1234". A line with no comma throws, and the catch leaves the
						// previous list in place: the new one is stored only once it is whole.
						comma = lines[i].lastIndexOf(',');
						names[i] = lines[i].substring(0, comma);
						ids[i] = lines[i].substring(comma + 1);						
					}
					_names = names;
					_ids = ids;
					_handler.post(this);			
				} catch (Exception ex) {		
					Log.d(TAG, "onMessage: " + ex.toString());
				} finally {
					// The message is released whether parsing succeeded or failed.
					msg.destroy();
				}
		}		
	}

	/**
	 * Runs on the handler's thread, so it is the only place the list view is touched after a
	 * network reply.
	 */
	public void run() {
		if(_errorMessage != null) {
			Utility.ShowTerminalMessage(this, "Network Error", _errorMessage);
			return;
		}
	
		// Show the names
		if(ListView.class.isInstance(_view)) ((ListView)_view).setAdapter(new ListAdapter(this, _names, null, false, 4));
		else ((GridView)_view).setAdapter(new ListAdapter(this, _names, null, false, 4));
		// A normal tap records the row and then performs a long click on the list, which opens the
		// context menu registered in init.
		_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parentView, View childView, int position, long pos) {
				_selectedItemIndex = position;
				parentView.performLongClick();
			}
		});
		
	}
	
	
	
	
	/// ----------------------- Default Activity Overrides ---------------------------- ///
	
	@Override protected void onStart() {
		super.onStart();
	}
	
	@Override protected void onRestart() {
		super.onRestart();	
	}	
	
    @Override protected void onResume() {
    	super.onResume();
    	loadToolbar();
    }

    /**
     * Called from onResume and onConfigurationChanged; the old toolbar is removed before the new
     * one is created.
     */
    private void loadToolbar() {
    	if(_toolbarBottom != null) _toolbarBottom.remove(this);
		_toolbarBottom = new Toolbar(this, "PhoneMyPC.ProcessList", 1, supportedButtonIds, bottomToolbarDefaults); 
		_toolbarBottom.setOnClickListener(this);
    }           
    
    @Override protected void onPause() {
    	super.onPause();
	}

    @Override protected void onStop() {
    	super.onStop();	
    }       
    
    @Override protected void onDestroy() {
    	super.onDestroy();
    }
}
