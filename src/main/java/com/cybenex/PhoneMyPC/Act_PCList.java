/*
 * Shows the PCs found for the stored credentials and opens the one picked. onResume drops any old
 * connection, clears the name lists and, after an optional password prompt, finishResume starts a
 * thread that asks Net to connect. Net calls onResult with batches of names, merged without
 * duplicates, then with a null list as the end mark. Each of these calls posts run to the main
 * thread, which fills the list or shows a no-PCs dialog only after that mark. A tap opens remote
 * control for the host, a long press its feature list.
 */
package com.cybenex.PhoneMyPC;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cybenex.PhoneMyPC.Components.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

public class Act_PCList extends Act
	implements Toolbar.OnClickListener, Runnable, Net.NetConnectResultReceiver
{
    static final String TAG="PhoneMyPC.PCList";
	static final int R_ToolbarLongClick=2;
	AbsListView _view=null;
	/**
	 * Static handle on the latest instance, set in oneTimeInit, so the retry handler reconnects
	 * with the current activity as the receiver.
	 */
	static Net.NetConnectResultReceiver _my;
	/**
	 * Counts started connection threads; from the second one on, the thread waits one second
	 * before connecting.
	 */
	int connectAttempts=0;

	int [] bottomToolbarDefaults=new int[] { Toolbar.B_Settings, Toolbar.B_Help };
	public static final int [] supportedButtonIds=new int[] { Toolbar.B_Settings, Toolbar.B_Help };
	public Toolbar _toolbarBottom=null;
	public Toolbar _longClickedToolbar=null;

	/**
	 * Names gathered across all onResult batches, in arrival order; _names and _enables are array
	 * copies rebuilt from it for the adapter.
	 */
	ArrayList<String> _allNames=new ArrayList<String>();
	ArrayList<Boolean> _allEnables = new ArrayList<Boolean>();
	String[] _names=new String[] {};
	boolean[] _enables=new boolean[] {};
	Object _lockNames = new Object();
	public Net.NetCancellable _hostFetcher;
	Handler _handler = new Handler();
	ProgressBar _progress=null;
	TextView _viewInfo=null;
	Message _message = null;
	String _content = null;
	String _errorMessage = null;
	AlertDialog _status=null;
	/**
	 * Set true only by onResult's end mark; run does nothing until then.
	 */
	boolean _finishedFetchingHosts = false;
	Context _context=this;
	Net.NetConnectResultReceiver _this=null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Screen size and horizontal dpi go into App statics before preferences load, so other
        // screens can read them.
        super.onCreate(savedInstanceState);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		App.ScreenWidth=d.getWidth();
		App.ScreenHeight=d.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		App.ScreenDPI=(int)dm.xdpi;
		_context=this;
		App.initPreferences(this);
    }

	/**
	 * Clears the host results and rebuilds the layout; it is called on every resume, so each
	 * return to this screen starts a fresh fetch.
	 */
	void oneTimeInit() {
		_finishedFetchingHosts=false;
		_names=new String[] {};
		_allNames=new ArrayList<String>();
		_allEnables=new ArrayList<Boolean>();
		_my=this;
		init();
	}

	void init() {
		setContentView(R.layout.list_activity);
		TextView viewTitle = (TextView)findViewById(R.id.view_title);
		viewTitle.setText("PC List");

		// The layout may supply a ListView or a GridView; both are held as AbsListView, and run
		// picks the matching setAdapter call.
		_view=(AbsListView)findViewById(R.id.view_list);
		_view.setCacheColorHint(0xFFA0A0C0);
		_view.setOnItemClickListener(new listOnItemClickListener());
		_view.setOnItemLongClickListener(new listOnItemLongClickListener(this));

		_viewInfo=(TextView)findViewById(R.id.view_info);
		_viewInfo.setVisibility(TextView.VISIBLE);
		_viewInfo.setText("(Long press a PC for features)");
		_viewInfo.setTextColor(ColorStateList.valueOf(Color.DKGRAY));

		// The spinner stays over the list until run removes it after the end mark.
		_progress=new ProgressBar(this);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		_progress.setBackgroundResource(R.drawable.progress_back);
		addContentView(_progress, params);
	}

	/**
	 * Returns true only for ids handled here. B_Help opens help and B_ToolbarBottom is consumed
	 * with no action.
	 */
	public boolean onClick(int itemId) {
		switch (itemId) {
			case Toolbar.B_ToolbarBottom:
				return true;
			case Toolbar.B_Help:
				try {
					Act_Help.setDisplayData(getString(R.string.help_pclist));
					startActivity(new Intent(this, Act_Help.class));
				} catch (Exception ex) {
					Log.e(TAG, ""+ex.toString());
				}
				return true;
		}
		return false;
	}

	public void onLongClick(Toolbar toolbar, Class<?> handler) {
		_longClickedToolbar=toolbar;
		// The request code lets onActivityResult route the picked item back to this toolbar.
		startActivityForResult(new Intent(this, handler), R_ToolbarLongClick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the picker's result back to the toolbar that was long-clicked.
		if (resultCode==RESULT_OK && requestCode==R_ToolbarLongClick)
			_longClickedToolbar.pickResultAvailable(data.getExtras().getInt("selectedItem"));
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used=false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving clears the password flag, so the next onResume asks again when a password is
			// required; used stays false, so the key still reaches the superclass.
			App.SecurePasswordEntered=false;
			Net.Destroy();
        	finish();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
			_toolbarBottom.showHide(false);
			used=true;
        }
        else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			_toolbarBottom.showButtonPalette();
			used=true;
        }
		if (!used) used=super.onKeyDown(keyCode, event);
        return used;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding the layout also adds a new spinner; posting run removes it and re-attaches
		// the adapter if the host list was already complete.
		init();
		if (_toolbarBottom!=null) loadToolbar();
		_handler.post(this);
	}

	// delegate callback for NetConnectResultReceiver
	// we got a list of names from the server
	public void onResult(ArrayList<String> names, boolean extended, Exception ex) {
		// An error shows a retry dialog and ignores any names passed in this call.
		if (ex!=null) {
			Utility.ShowRetryIgnoreCancelMessage(this, "Network Error",
				"There was a problem connecting to the internet. Please check your network and try again.",
				new retryClickHandler(), null);
		}
		else if (names==null) {
			// finished, ask main thread to remove the progress spinner and show the list
			_finishedFetchingHosts=true;
			_handler.post(this);
		}
		else if (names.size()!=0) {
			// n is read before the loop, so each incoming name is checked only against names from
			// earlier batches. Example: stored [A], batch [A, B] gives [A, B].
			int n = _allNames.size();
			int r = names.size();
			for (int i=0; i<r; i++) {
				String name = names.get(i);
				int m = 0;
				for (;m<n; m++) if (name.compareTo(_allNames.get(m))==0) break;
				if (m>=n) {
					_allNames.add(name);
					_allEnables.add(true);
				}
			}
			_names=new String[_allNames.size()];
			_names=_allNames.toArray(_names);
			// Every entry is enabled here regardless of _allEnables, so sorting _names later in
			// run needs no matching reorder of _enables.
			_enables=new boolean[_names.length];
			for (int i=0; i<_enables.length; i++)
				_enables[i]=true;
			_handler.post(this);
		}
	}

	// posted to the main thread's handler from onResult
	public void run() {
		if (_finishedFetchingHosts) {
			if (_progress!=null) {
				ViewGroup vg = (ViewGroup)(_progress.getParent());
				vg.removeView(_progress);
				_progress=null;
			}
			if (_allNames.size()==0) {
				// no hosts found
				Utility.ShowMessage(this, "No PCs Found", "We found no PCs using the credentials you supplied. Please double-check your User Name and Password, then try again.",
					"Go to Settings", "Retry",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Intent mIntent = new Intent(_context, Preferences.class);
							startActivity(mIntent);
						}
					},
					new retryClickHandler()
				);
			} else {
				// Sorting happens only for display; _allNames keeps arrival order.
				Arrays.sort(_names);
				if (ListView.class.isInstance(_view))
					((ListView)_view).setAdapter(new ListAdapter(this, _names, null, _enables));
				else
					((GridView)_view).setAdapter(new ListAdapter(this, _names, null, _enables));
			}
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
		// Drops any existing connection before fetching, so each resume starts from a new session.
		App.resetHost(true);
		oneTimeInit();
		if (App.requirePassword && !App.SecurePasswordEntered) {
			getPassword();
		} else {
			App.SecurePasswordEntered=true;
			finishResume();
		}
    }

	void finishResume() {
		_this=this;
		_context=this;
		// Without both credentials the fetch is skipped and the settings screen opens instead;
		// returning from it runs onResume again.
		if (App.userName.length()==0 || App.password.length()==0) {
			Intent mIntent = new Intent(_context, Preferences.class);
			startActivity(mIntent);
		} else {
			Net.Init(this);
			new Thread(new Runnable() {
				public void run() {
					// The connect runs on its own thread; UI changes from its callbacks go back
					// through _handler.
					if (connectAttempts>0) try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
					// When Net's state is 4 a Reset message is sent first; a failure there is
					// ignored so the connect still runs.
					if (Net.GetState()==4)
						try {
							Net.SendMessage(Com.Tags.Reset);
						} catch (Exception ex) {}
					_hostFetcher=Net.ConnectToServer(_this, _context);
					connectAttempts++;
				}
			}
			).start();

			loadToolbar();
		}
	}

	void loadToolbar() {
		// Removing the old toolbar first keeps a configuration change or a second resume from
		// stacking two toolbars.
		if (_toolbarBottom!=null) _toolbarBottom.remove(this);
		_toolbarBottom = new Toolbar(this, TAG, 1, supportedButtonIds,
			bottomToolbarDefaults);
		_toolbarBottom.setOnClickListener(this);
		_toolbarBottom.show();
	}

	void getPassword() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Password Protected");
		alert.setMessage("Enter your password");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		TransformationMethod m = new PasswordTransformationMethod();
		input.setTransformationMethod(m);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  // A wrong password closes the screen rather than asking again.
		  if (value.compareTo(App.password)==0) {
			  App.SecurePasswordEntered=true;
			  finishResume();
		  } else {
			  Toast.makeText(Act.context, "Incorrect password.", Toast.LENGTH_SHORT).show();
			  finish();
		  }
		  }
		});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface i, int keycode,
					KeyEvent event) {
                // Back and search are swallowed so the dialog can only be left through Ok or
                // Cancel.
                if (keycode == KeyEvent.KEYCODE_BACK || keycode == KeyEvent.KEYCODE_SEARCH)
                    return true;
                return false;
            }
        });
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  finish();
		  }
		});

		alert.show();

	}

	@Override
	protected void onPause() {
		super.onPause();
		Utility.DismissDialogs();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class retryClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Clears the old names before reconnecting so the next end mark shows only names from
			// the new attempt.
			_finishedFetchingHosts=false;
			_allNames.clear();
			Net.Destroy();
			Net.Init(Act.context);
			Net.ConnectToServer(_my, _context);
		}
	}

	class listOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The host name is read from the tapped row's view holder, not looked up in _names by
			// position.
			ListAdapter.ViewHolder vh = (ListAdapter.ViewHolder)arg1.getTag();
			String s = vh.text.getText().toString();
			// Detaches the current Net listener before the connect screen starts.
			Net.SetListener(null);
			Intent intent = new Intent(_context, Act_Connect.class);
			Bundle b = new Bundle();
			b.putInt("feature", App.Features.remoteControl);
			b.putString("host", s);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	class listOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		Context context = null;
	    public listOnItemLongClickListener(Context ctx) {
	      context = ctx;
	    }
	    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			ListAdapter.ViewHolder vh = (ListAdapter.ViewHolder)arg1.getTag();
			String s = vh.text.getText().toString();
			Intent intent = new Intent(_context, Act_FeatureList.class);
			Bundle b = new Bundle();
			b.putString("host", s);
			intent.putExtras(b);
			startActivity(intent);
			return true;
	    }
	  }

}
