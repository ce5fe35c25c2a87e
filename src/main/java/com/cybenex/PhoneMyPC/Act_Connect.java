/*
 * Connects to the host named in the intent and shows each connection step with its result, then
 * opens the feature whose code came in the "feature" extra. Net calls onStatusBegin, onStatusEnd
 * and onError; each begin or error is turned into a runnable posted to _handler that sets _state,
 * _statusText and _statusState and then calls run(). onStatusEnd only records a result, which is
 * painted into the previous step's line when the next step begins or the sequence ends. Back,
 * pause or the end of the sequence cancels and clears _job, after which run() ignores any update
 * still queued.
 */
package com.cybenex.PhoneMyPC;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Act_Connect extends Act implements Runnable, Net.HostConnectStatusReceiver {
	
	final int STATE_ERROR = 0;
	final int STATE_STATUS_BEGIN = 1;
	final int STATE_STATUS_END = 2;
	final int STATE_DONE = 3;

	
	int _feature = 0;
	String _hostName = "";
	
	Handler _handler = new Handler();
	int _state = 0;
	String _statusText = "";
	boolean _statusState = false;
	/**
	 * Lets the dialog handler classes pass the activity to Net.ConnectToHost.
	 */
	Act_Connect _this = null;
	Exception _ex = null;
	/**
	 * While null, run() does nothing, so callbacks posted after cancelling or finishing have no
	 * effect.
	 */
	Net.NetCancellable _job = null;

	LinearLayout _rootLayout =null;
	/**
	 * Result cell of the most recently added step line; null until the first step begins.
	 */
	TextView _statusView = null;
	
	public Act_Connect() { _this = this; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_rootLayout = new LinearLayout(this);
		_rootLayout.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		_rootLayout.setOrientation(LinearLayout.VERTICAL);
		_rootLayout.setPadding(0,0,0,10);
		_rootLayout.setMinimumWidth(400);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		p.bottomMargin = 10;
		ProgressBar pb = new ProgressBar(this);
		pb.setBackgroundResource(R.drawable.progress_back);
		_rootLayout.addView(pb, p);
		setContentView(_rootLayout);
		_rootLayout.forceLayout();
		

		// Both extras must be present: the int "feature" and the string "host".
		Bundle b = getIntent().getExtras();
		_feature = b.getInt("feature");
		_hostName = b.getString("host");
		App.lastHost = _hostName;
		
		_job = Net.ConnectToHost(this, _hostName);
	}


	/**
	 * Adds a row with the step text on the left and an empty right-aligned cell, which becomes
	 * _statusView so the next update writes this step's result into it.
	 */
	private void addStatusLine(String text) {

		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.setPadding(10,0,10,0);
		
		TextView txt = new TextView(this);
		txt.setTextColor(Color.BLACK);
		txt.setText(text);
		
		mainLayout.addView(txt);
		
		LinearLayout subLayout = new LinearLayout(this);
		subLayout.setOrientation(LinearLayout.HORIZONTAL);
		subLayout.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		subLayout.setGravity(Gravity.RIGHT);
		
		_statusView = new TextView(this);
		subLayout.addView(_statusView);
		
		mainLayout.addView(subLayout);
		
		_rootLayout.addView(mainLayout, p);
	}
	
	class okHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) { finish(); }
	}
	
	class retryClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			_job = Net.ConnectToHost(_this, _hostName);
		}
	}
	
	class cancelClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			finish();
		}
	}
	
	/**
	 * Callbacks post their own text, state and the last step's result to run(), so a callback
	 * that arrives before run() executes does not overwrite another.
	 */
	public void onError(String message) {
		post(STATE_ERROR, message);
	}

	public void onStatusBegin(String status) {
		// an empty status marks the end of the connection sequence
		post(status.length() == 0 ? STATE_DONE : STATE_STATUS_BEGIN, status);
	}
	
	/**
	 * Nothing is drawn here; the value is captured by the next post() call.
	 */
	public void onStatusEnd(boolean succeeded) {
		_lastResult = succeeded;
	}

	boolean _lastResult = false;

	void post(final int state, final String text) {
		// Example: step A begins, onStatusEnd(true) arrives, then step B begins; B's runnable
		// carries true, so run() marks A's line "Succeeded" before adding B's line.
		final boolean result = _lastResult;
		_handler.post(new Runnable() {
			public void run() {
				_state = state;
				_statusText = text;
				_statusState = result;
				Act_Connect.this.run();
			}
		});
	}

	public void run() {
		if (_job != null) {
			switch (_state) {
				// The dialog's OK button finishes the activity.
				case STATE_ERROR:	{ Utility.ShowSimpleMessage(this, "Could not connect to " + _hostName, _statusText, new okHandler()); break; }
				case STATE_STATUS_BEGIN: {
					if (_statusView != null) { 
						// A success is shown in light green, a failure in dark red.
						_statusView.setTextColor(!_statusState ? Color.rgb(0x90, 0, 0) : Color.rgb(0x80, 0xFF, 0x80));
						_statusView.setText(_statusState ? "Succeeded" : "Failed");
					}
					addStatusLine(_statusText); 
					break;
				}
				case STATE_DONE: {
					if (_statusView != null) { 
						_statusView.setTextColor(!_statusState ? Color.rgb(0x90, 0, 0) : Color.rgb(0x80, 0xFF, 0x80));
						_statusView.setText(_statusState ? "Succeeded" : "Failed");
					}
					// The last step's result is painted before the feature activity is started.
					openFeature();
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back cancels an unfinished job and finishes; the key is still passed to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_job != null) {
				if (!_job.isDone()) {
					_job.cancel();
					_job = null;
				}
				
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	void openFeature() {
		Intent i = null;
		// The codes match the values offered by Act_FeatureList; an unknown code starts nothing.
		switch (_feature) {
			case 3: { i = new Intent(this, ActHost_MouseKeyboardControl.class); break; }
			case 4: { i = new Intent(this, ActHost_PCControl.class); break; }
			case 6: { i = new Intent(this, ActHost_ProcessList.class); break; }
			case 7: { i = new Intent(this, ActHost_WindowList.class); break; }
			case 8: { i = new Intent(this, ActHost_Actions.class); break; }
			case 11: { i = new Intent(this, ActHost_PCLiveView.class); break; }
			case 12: { 
				// With previews restricted, no activity is started and the message's OK button
				// finishes this screen.
				if (Net.GetPreviewsRestricted()) {
					Utility.ShowSimpleMessage(Act.context, "Feature Notification", "Preview Feature 'Webcam' is currently unavailable on hosted connections. This is a temporary limitation. You can restore this feature now by enabling direct connections to your computer, as described on our website.", new okHandler());
				} else { i = new Intent(this, ActHost_VideoSource.class); } 
				break; }
		}
	
		if (i != null) { startActivity(i); }
		// Clearing _job makes run() ignore any status still queued after the feature starts.
		if (_job != null) { _job.cancel(); } 
		_job = null;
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
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Losing the foreground always ends this screen, including when openFeature starts the
		// next activity.
		if (_job != null) { 
			if (!_job.isDone()) { _job.cancel(); } 
		}
		_job = null;
		finish();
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
