/*
 * Shows the list of actions the PC reports and sends one back when it is tapped. On creation the
 * screen builds its list layout, registers with Net as the message receiver and sends an
 * ActionList request. The reply reaches onMessage, which decodes it, splits it into lines and
 * posts this object to _handler so run fills the list view. Tapping a row sends ActionExecute with
 * that row's text. A bottom toolbar offers Help, and a long click on it opens a picker whose
 * result goes back to that toolbar.
 */
package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cybenex.PhoneMyPC.Components.Toolbar;

/**
 * Implements Runnable so the instance itself can be posted to _handler; run is the only place the
 * list view is filled.
 */
public class ActHost_Actions extends ActHost implements Toolbar.OnClickListener, IProtocolReceiver, Runnable
{
    // toolbar management
    public Toolbar _toolbarBottom = null;
    public Toolbar _longClickedToolbar = null;


	AbsListView _view = null;
	/**
	 * Written by onMessage and kept, so run can refill a new view after a configuration change.
	 */
	String[] _names = null;
	/**
	 * Created with the activity, so anything posted to it runs on the UI thread.
	 */
	Handler _handler = new Handler();
	String _content = null;
	String _errorMessage = null;

    static final int R_ToolbarLongClick = 2;
    
	static final String TAG = "PhoneMyPC.Actions";


    // buttons supported on the toolbar and their defaults
    public static final int[] supportedButtonIds =
    {
        Toolbar.B_Settings,
        Toolbar.B_Help,
        Toolbar.B_Features
    };


    int[] bottomToolbarDefaults =
    {
        Toolbar.B_Settings,
        Toolbar.B_Help,
        Toolbar.B_Features
    };


    // handle click to the button toolbar
    public boolean onClick(int id)
    {
    	boolean doHandleResult = false;

        switch(id)
        {
        case Toolbar.B_ToolbarBottom:
        	doHandleResult = true;
        	break;

        case Toolbar.B_Help:
            try
            {
                // The help text is handed to Act_Help through a static setter before that activity
                // is started.
                Act_Help.setDisplayData(getString(R.string.help_actions));
                startActivity(new Intent(this, Act_Help.class));
            }
            catch (Exception ex)
            {
            	Log.e(TAG, ""+ex.toString());
            }

            doHandleResult = true;
            break;

        default:
        	doHandleResult = false;
        	break;
        }

        return doHandleResult;
    }

    public void onLongClick(Toolbar toolbar, Class<?> toolbarActivityClass)
    {
    	// The toolbar is remembered so onActivityResult can return the picked item to it under
    	// R_ToolbarLongClick.
    	this._longClickedToolbar = toolbar;
        
        Intent picker = new Intent(this, toolbarActivityClass);
        startActivityForResult(picker, R_ToolbarLongClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the picker's result back to the toolbar that was long-clicked.
        if (resultCode == RESULT_OK && requestCode == R_ToolbarLongClick)
            _longClickedToolbar.pickResultAvailable(data.getExtras().getInt("selectedItem"));
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {    
        super.onCreate(savedInstanceState);
        
        init();

        // register callbacks on the shell interface
        Net.SetListener(this);
        
        // request data and await response
        try
        {
            // Exceptions from the send are discarded; the list is filled only once an ActionList
            // reply reaches onMessage.
            Net.SendMessage(Com.Tags.ActionList);
        }
        catch (Exception ex)
        {
        }        
    }


    private void init()
    {
        setContentView(R.layout.list_activity);
        TextView textView = (TextView)findViewById(R.id.view_title);
        textView.setText("Action List");
        _view = (AbsListView)findViewById(R.id.view_list);
        _view.setCacheColorHint(-6250304);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        
        // The layout is inflated again, so the toolbar is rebuilt and run is posted to refill the
        // new view from names already received; with none yet, run shows the no-actions toast.
        init();
        loadToolbar();
        
        _handler.post(this);
	}

	boolean bErrored = false;

    @Override
    public void onError(Exception ex)
    {
    	// bErrored limits the lost-connection message to one per instance, however many errors
    	// arrive.
    	if (!bErrored)
    	{
    		bErrored = true;
    		Utility.ShowSimpleMessage(this, "Network Error", "The connection to the PC has been lost. Press the Back button when you wish to try again.");
    	}
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean eventHandled = true;

        // Menu and Search act on the bottom toolbar and return true; all other keys go to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            _toolbarBottom.showHide(false);
        }
        
        else if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            _toolbarBottom.showButtonPalette();
        }
       
        else
        {
        	eventHandled = super.onKeyDown(keyCode, event);
        }

        return eventHandled;
    }


	public void onMessage(Message msg)
	{
        // only the action list reply is handled here
        if (msg.Tag != Com.Tags.ActionList)
        {
            msg.destroy();
            return;
        }


        
        if (msg != null)
        {
        	// Only the first msg.Data.size bytes of the buffer are decoded, with the platform
        	// default charset.
        	_content = new String(msg.Data.data, 0, msg.Data.size);
        }
        
        // parsing may throw; the error text is kept for display on the UI thread
        try
        {
	        // parse the contents into an array
	        _names = _content.split("\n");

	        // now ping on the UI thread
	        _handler.post(this);
        }
        catch (Exception ex)
        {
        	// The text is kept for run, which checks it before anything else and shows it instead
        	// of the list.
        	_errorMessage = ex.toString();
        }
        finally
        {
            // release the message
        	msg.destroy();
        }
	}

	public void run()
	{
		// if we have an error, report it
		if (_errorMessage != null)
		{
			Utility.ShowTerminalMessage(this, "Network Error", _errorMessage);
			return;
		}


		// if we have no actions, indicate this
		if ((_names == null) || (_names.length == 1) && (_names[0].length() == 0))
		{
        	// split drops trailing empty strings but returns one empty element for an empty reply:
        	// "" gives [""] and lands here, while "A\nB" gives two rows.
        	Toast.makeText(this, "No actions available.", Toast.LENGTH_SHORT).show();
        	return;
		}


        // wire the handlers and display the content
        if (ListView.class.isInstance(_view))
        {
        	((ListView)_view).setAdapter(new ListAdapter(this, _names, null, 7));
        }
        else
        {
        	((GridView)_view).setAdapter(new ListAdapter(this, _names, null, 7));
        }
        
        // The row's displayed text, read from the ViewHolder stored as the row's tag, becomes the
        // ActionExecute payload.
        _view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView parentView, View childView, int position, long id)
            {
                ListAdapter.ViewHolder viewHolder = (ListAdapter.ViewHolder)childView.getTag();
                String s = viewHolder.text.getText().toString();
                
                try
                {
                    Net.SendMessage(Com.Tags.ActionExecute, s.getBytes());
                }
                catch (Exception ex)
                {
                }
            }
        });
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
		loadToolbar();
	}

	private void loadToolbar()
	{
        // cleanup a bottom toolbar
        if (_toolbarBottom != null)
        {
            // The previous bottom toolbar is removed first, so only one exists after each resume
            // or configuration change.
            _toolbarBottom.remove(this);
        }

        // load the toolbars
        _toolbarBottom = new Toolbar(this, TAG, 1, supportedButtonIds, bottomToolbarDefaults);
        _toolbarBottom.setOnClickListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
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
