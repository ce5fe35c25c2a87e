/*
 * Fetches the PC's open windows and lets the user send a window command (show, hide, minimize and
 * so on) to one of them. onCreate registers this activity as the Net listener and sends a
 * WindowList request. onMessage parses the reply into the parallel _names and _ids arrays and
 * posts run() through _handler, so the adapter is attached on the thread that created the
 * activity. A tap stores the row index and opens the context menu, whose item id is added to the
 * WindowList tag to form the command sent with that row's id.
 */
package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybenex.PhoneMyPC.Components.Toolbar;

public class ActHost_WindowList extends ActHost implements Toolbar.OnClickListener, IProtocolReceiver, Runnable {
	static final String TAG = "PhoneMyPC.WindowList";

	static final int R_ToolbarLongClick = 2;
	/**
	 * Both arrays are passed to the Toolbar built in loadToolbar; the first lists the buttons
	 * allowed, the second those shown by default.
	 */
	public static final int[] supportedButtonIds = new int[] { Toolbar.B_Settings, Toolbar.B_Help, Toolbar.B_Features };
	int[] bottomToolbarDefaults = new int[] { Toolbar.B_Settings, Toolbar.B_Help, Toolbar.B_Features };
	
	public Toolbar _toolbarBottom = null;
	/**
	 * Set by onLongClick and read back in onActivityResult, so the picked result reaches the
	 * toolbar that asked for it.
	 */
	public Toolbar _longClickedToolbar = null;
	AbsListView _view = null;
	
	String[] _names = null;
	String[] _ids = null;
	Handler _handler = new Handler();
	String _content = null;
	/**
	 * Once set it is never cleared, so every later run() shows the error instead of the list.
	 */
	String _errorMessage = null;
	/**
	 * Stays -1 until a row is tapped; while negative the context menu gets no header or items.
	 */
	int _selectedItemIndex = -1;
	
	/**
	 * Keeps onError from stacking a second dialog when several network errors arrive.
	 */
	boolean bErrored = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		App.resetHost(false);
		// The listener is registered before the request is sent, so the reply is delivered to
		// onMessage.
		Net.SetListener(this);
		
		// request the window list
		try { Net.SendMessage(Com.Tags.WindowList); } catch (Exception e) { }
	}


	private void init() {
		setContentView(R.layout.list_activity);
		((TextView)findViewById(R.id.view_title)).setText("Window List");
		_view = (AbsListView)findViewById(R.id.view_list);
		
		_view.setCacheColorHint(0xFFA0A0C0);
		
		_view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			// One listener serves all seven items; the item id picks the command, so "Minimize"
			// (id 3) sends WindowList + 3 with the tapped row's id as bytes.
			MenuItem.OnMenuItemClickListener onClickListner = new MenuItem.OnMenuItemClickListener() { 
				public boolean onMenuItemClick(MenuItem item) { 
					try { 
						// window commands start at 60, offset by the menu item id
						Net.SendMessage(Com.Tags.WindowList + item.getItemId(), _ids[_selectedItemIndex].getBytes());
					} catch (Exception e) { }
					return true; 
				} 
			};
			
			public void onCreateContextMenu(ContextMenu conMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (_selectedItemIndex >= 0) {
					conMenu.setHeaderTitle("Modify " + _names[_selectedItemIndex]);
					conMenu.add(Menu.NONE, 1, 1, "Show").setOnMenuItemClickListener(onClickListner);
					conMenu.add(Menu.NONE, 2, 2, "Hide").setOnMenuItemClickListener(onClickListner);
					conMenu.add(Menu.NONE, 3, 3, "Minimize").setOnMenuItemClickListener(onClickListner);
					conMenu.add(Menu.NONE, 4, 4, "Maximize").setOnMenuItemClickListener(onClickListner);
					conMenu.add(Menu.NONE, 5, 5, "Restore").setOnMenuItemClickListener(onClickListner);
					conMenu.add(Menu.NONE, 6, 6, "Bring To Front").setOnMenuItemClickListener(onClickListner);
					conMenu.add(Menu.NONE, 7, 7, "Close").setOnMenuItemClickListener(onClickListner);
				}
			}
		});
	}
	
	/**
	 * Returns false for button ids it does not handle, so the toolbar can treat them itself;
	 * exceptions are logged and count as handled.
	 */
	public boolean onClick(int id) {
		try {
			switch (id) {
				case Toolbar.B_Help: { Act_Help.setDisplayData(getString(R.string.help_windowlist)); startActivity(new Intent(this, Act_Help.class)); break; }
				case Toolbar.B_ToolbarBottom: { _toolbarBottom.showHide(false); break; } 
				default: return false;
			}	
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "" + ex.toString()); return true; }
	}
	
	public void onLongClick(Toolbar caller, Class<?> selectorClass) {
		_longClickedToolbar = caller;
		Intent i = new Intent(this, selectorClass);
		startActivityForResult(i, R_ToolbarLongClick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the picker's result back to the toolbar that was long-clicked.
		if (resultCode == RESULT_OK && requestCode == R_ToolbarLongClick)
			_longClickedToolbar.pickResultAvailable(data.getExtras().getInt("selectedItem"));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled=true;
		// Menu and Search are taken by the bottom toolbar and reported as handled; every other key
		// goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) { _toolbarBottom.showHide(false); }
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) { _toolbarBottom.showButtonPalette(); }
		else { bHandled = super.onKeyDown(keyCode, event); }
		return bHandled;
	}	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	 
	  // init() sets a new layout, so the toolbar is rebuilt and run() is posted again to attach an
	  // adapter to the new view from the stored _names.
	  init();
	  loadToolbar();
	  _handler.post(this);
	}
	
	public void onError(Exception ex) {
		if (!bErrored) {
			bErrored = true;
			Utility.ShowSimpleMessage(this, "Network Error", "The connection to the PC has been lost. Press the Back button when you wish to try again.");
		}
	}
	
	public void onMessage(Message msg) {
		// Replies with any other tag are released without being parsed.
		if (msg.Tag != Com.Tags.WindowList) { msg.destroy(); }
		else {
		
			// Only the first size bytes of the buffer are decoded, using the platform's default
			// charset.
			if (msg != null) { _content = new String(msg.Data.data, 0, msg.Data.size); }
			
			try {
				// each line is "<name>,<id>"
				String[] bits = _content.split("\n");
				// Both arrays hold one entry per line, and index i in each is the same row and the
				// list position.
				_names = new String[bits.length];
				_ids = new String[bits.length];
				for (int i = 0; i < bits.length; i++) {
					// Splitting at the last comma lets names contain commas: "a, b,42" gives name
					// "a, b" and id "42". A line with no comma throws. The error is recorded and
					// posted, and run() shows it.
					int idx = bits[i].lastIndexOf(',');
					_names[i] = bits[i].substring(0, idx);
					_ids[i] = bits[i].substring(idx + 1);
				}
	
				_handler.post(this);
			} catch (Exception ex) {
				Log.e("WIN", "Error: " + ex.toString());
				_errorMessage = ex.toString();
				_handler.post(this);
			} finally {
				// The message is released on both the success and the error path.
				msg.destroy();
			}
		}	
	}

	public void run() {
		// The layout may supply a ListView or a GridView; both get the same adapter over _names.
		if (_errorMessage != null) { Utility.ShowTerminalMessage(this, "Network Error", _errorMessage); }
		else {
			if (ListView.class.isInstance(_view)) { ((ListView)_view).setAdapter(new ListAdapter(this, _names, null, true, 8)); }
			else { ((GridView)_view).setAdapter(new ListAdapter(this, _names, null, true, 8)); }
			_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parentView, View childView, int position, long id) {
					// Recording the position before performLongClick lets the context menu read
					// the tapped row's name and id.
					_selectedItemIndex = position;
					parentView.performLongClick();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		loadToolbar();
	}
	private void loadToolbar() {
		// The old toolbar is removed first, because onResume and onConfigurationChanged both call
		// this and would otherwise stack toolbars.
		if (_toolbarBottom != null) { _toolbarBottom.remove(this); }
		_toolbarBottom = new Toolbar(this, TAG, 1, supportedButtonIds, bottomToolbarDefaults);
		_toolbarBottom.setOnClickListener(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
