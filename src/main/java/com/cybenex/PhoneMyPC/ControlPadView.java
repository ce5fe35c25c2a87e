/*
 * Turns touch gestures and trackball motion on a full-screen pad into mouse, wheel and
 * modifier-key messages sent through Net, so the pad works as a touchpad for a remote PC. The
 * constructor picks a single- or multi-touch listener by API level, and that listener calls
 * onGesture with a motion code. onGesture scales finger deltas to tenths of a millimetre and sends
 * them. Drag and pan gestures keep state across calls: _mods pairs each modifier press with its
 * release, and _accumX, _accumY and the pan-direction fields carry scroll progress from BegPan2
 * through EndPan2.
 */
package com.cybenex.PhoneMyPC;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cybenex.PhoneMyPC.Components.MTTouchListener;
import com.cybenex.PhoneMyPC.Components.TouchListener;

public class ControlPadView extends TextView implements IProtocolReceiver, Runnable, TouchListener.GestureReceiver {

	static final String TAG			= "PhoneMyPC.ControlPadView";

	Activity _parent				= null;
	Handler			_handler		= new Handler();
	Message			_message		= null;
	Bitmap			_content		= null;
	String			_errorMessage	= null;
	float			_scaleMultiplier= 1.0f;
	float			originalScale	= 0;
	
	int				_mods			= 0;		
	/**
	 * Two-finger pan totals, cleared by BegPan2; kept apart from the float trackball totals accumX
	 * and accumY below.
	 */
	int				_accumX			= 0;
	int				_accumY			= 0;
	/**
	 * Once true, panDirection (1 vertical, 0 horizontal) decides which axis produces wheel steps
	 * until the next BegPan2.
	 */
	boolean			panDirectionFound	= false;
	int				panDirection		= 0;
	
	/**
	 * Set by the first onError so the lost-connection message is shown at most once.
	 */
	boolean			bErrored		= false;
	
	/**
	 * tlastTime holds the previous trackball event time in ms; its start value of -1 makes the
	 * first event's gap exceed the 50 ms cap.
	 */
	float toldX = -1f;
	float toldY = -1;
	long tlastTime = -1;
	/**
	 * Weighted trackball motion not yet sent; both are zeroed after each MouseRelativeMovement.
	 */
	float accumX = 0;
	float accumY = 0;

	public ControlPadView(Context context) {
		super(context);
		// At 160 dpi the factor is 254/160 = 1.5875, so a 10-pixel move becomes 15 after the int
		// cast in onGesture.
		_scaleMultiplier = 254f / App.ScreenDPI;		//scale screen pixels to tenths of a millimetre
		_parent = (Activity)context;
		this.setKeepScreenOn(true);
		this.setText("Control\nPad");
		this.setTextSize(45);
		this.setTextColor(0xff404040);
		this.setGravity(Gravity.CENTER);
		
		ViewGroup.LayoutParams nlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		this.setLayoutParams(nlp);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		
		// Below API level 5 the platform reports a single pointer, so TouchListener is used there
		// and MTTouchListener otherwise.
		if(App.ApiLevel < 5)
			this.setOnTouchListener(new TouchListener(this));
		else
			this.setOnTouchListener(new MTTouchListener(this));
		
		// Registers this view with Net as its protocol receiver, then requests the PC's
		// audio-source list.
		Net.SetListener(this);
		Net.SendMessage(Com.Tags.EnumerateAudioSources_Request);
	}
	
	public void onDestroy() {
		try {
			// Hides the soft keyboard that Tap5 can force open; any exception here is ignored.
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		} catch(Exception e) {
		}
	}
	
	public void onConfigChange(Configuration config) {
	}
	
	@Override
	public void onError(Exception error) {
		if(bErrored) return;
		bErrored = true;
		Utility.ShowSimpleMessage(this.getContext(), "Network Error", "The connection to the PC has been lost. Press the Back button when you wish to try again.");
	}

	@Override
	public void onMessage(Message nmsg) {
		// Only the latest message is kept; each call overwrites the previous one.
		_message = nmsg;
	}

	@Override
	public void run() {
		// Shows _errorMessage as a terminal message when it is set; when it is null, nothing
		// happens.
		if(_errorMessage != null) {
			Utility.ShowTerminalMessage(this.getContext(), "Network Error", _errorMessage);
		}
	}

	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new PCControlViewInputConnection(this, false);
	}

	
	//sent from the TouchListener
	@Override
	public void onGesture(int motion, TouchListener detector) {
		int iX, iY, dX, dY;
		switch(motion) {
		
		case TouchListener.BegDrag1:
			
			dX = detector.x[0] - detector.lastX;
			dY = detector.y[0] - detector.lastY;
			iX = (int) (dX * _scaleMultiplier);
			iY = (int) (dY * _scaleMultiplier);
			
			// _mods is kept in a field because EndDrag1 sends the matching release (ModKeyUp) with the
			// same value.
			_mods = KeyState.getMods();
			if(_mods > 0)
				Net.SendMessage(Com.Tags.ModKeyDown, new short[] {0, (short)_mods});		//send a mod key that has been pressed (ctrl, alt, shift, win)

			// The left button goes down after any modifier, so the PC sees the modifier held for
			// the whole drag until EndDrag1 releases both.
			Net.SendMessage(Com.Tags.MouseLeftDown);
			break;

		case TouchListener.ConPan2:
		case TouchListener.EndPan2:
			// Last centre minus current centre, so moving the two fingers up or left makes the
			// totals positive.
			_accumX += (detector.lastCenterX - detector.centerX);
			_accumY += (detector.lastCenterY - detector.centerY);
			if(panDirectionFound == true) {
				if(panDirection == 1) {		//up or down
					// Each time the locked axis passes ±10, one wheel step is sent and that axis
					// restarts at 0; totals of 4, 9 and then 12 send a single MouseWheelDown at
					// 12.
					if(_accumY > 10) {
						Net.SendMessage(Com.Tags.MouseWheelDown, new short[] {1});
						_accumY = 0;
					}
					else if(_accumY < -10) {
						Net.SendMessage(Com.Tags.MouseWheelUp, new short[] {1});
						_accumY = 0;
					}
				}
				else {		//left or right
					if(_accumX > 10) {
						Net.SendMessage(Com.Tags.MouseWheelRight, new short[] {1});
						_accumX = 0;
					}
					else if(_accumX < -10) {
						Net.SendMessage(Com.Tags.MouseWheelLeft, new short[] {1});
						_accumX = 0;
					}
				}
			}
			else {
				// locals, so the trackball's accumX and accumY keep their own totals
				int accumX = Math.abs(_accumX);
				int accumY = Math.abs(_accumY);
				// The first move past 5 on either axis locks the direction until BegPan2 clears
				// it.
				if(accumX > 5 || accumY > 5) {
					panDirectionFound = true;
					// Ties go to vertical: totals of (6, -6) lock vertical and, since _accumY is
					// negative, send MouseWheelUp. The totals are not reset here, so the next step
					// comes once the axis passes ±10.
					if(accumY >= accumX) {		//scroll up or down
						panDirection = 1;
						if(_accumY > 0)
							Net.SendMessage(Com.Tags.MouseWheelDown, new short[] {1});
						else
							Net.SendMessage(Com.Tags.MouseWheelUp, new short[] {1});
					}
					else {		//scroll left or right
						panDirection = 0;
						if(_accumX > 0) 
							Net.SendMessage(Com.Tags.MouseWheelRight, new short[] {1});
						else
							Net.SendMessage(Com.Tags.MouseWheelLeft, new short[] {1});
					}
				}
			}
			break;

		case TouchListener.BegPan2:
			_accumX = 0;
			_accumY = 0;
			panDirectionFound = false;
			break;
			
		case TouchListener.DoubleTap1:
			// Two left clicks in a row make a double-click on the PC.
			Net.SendMessage(Com.Tags.MouseLeftClick);				
			Net.SendMessage(Com.Tags.MouseLeftClick);
			break;
			
		case TouchListener.Tap1: {
			int mods = KeyState.pressModKeys();		//hold the selected modifier keys around the click
			Net.SendMessage(Com.Tags.MouseLeftClick);
			KeyState.releaseModKeys(mods);
			break;
		}
			
		case TouchListener.ConDrag1:
			
			// Uses the first pointer's move since the last event, scaled the same way as every
			// other movement case.
			iX = (int) ((detector.x[0] - detector.lastX) * _scaleMultiplier);
			iY = (int) ((detector.y[0] - detector.lastY) * _scaleMultiplier);
			// Each component is cast to short, so values outside the 16-bit range wrap.
			Net.SendMessage(Com.Tags.MouseRelativeMovement, new short[] {(short) iX, (short) iY});
			break;
			
		case TouchListener.ConDrag2:
			
			iX = (int) ((detector.x[0] - detector.lastX) * _scaleMultiplier);
			iY = (int) ((detector.y[0] - detector.lastY) * _scaleMultiplier);
			Net.SendMessage(Com.Tags.MouseRelativeMovement, new short[] {(short) iX, (short) iY});
			break;
			
		case TouchListener.EndDrag1:
			
			Net.SendMessage(Com.Tags.MouseLeftUp);
			if(_mods > 0)
				Net.SendMessage(Com.Tags.ModKeyUp, new short[] {0, (short)_mods});
			break;
			
		case TouchListener.ConPan1:
		case TouchListener.EndPan1:
			
			iX = (int) ((detector.x[0] - detector.lastX) * _scaleMultiplier);
			iY = (int) ((detector.y[0] - detector.lastY) * _scaleMultiplier);
			Net.SendMessage(Com.Tags.MouseRelativeMovement, new short[] {(short) iX, (short) iY});
			break;
				
		// A one-finger long press and a two-finger tap both map to a right click.
		case TouchListener.LongPress1:
		case TouchListener.Tap2:
			Net.SendMessage(Com.Tags.MouseRightClick);
			break;
	
		case TouchListener.BegDrag2:
			
			iX = (int) ((detector.x[0] - detector.lastX) * _scaleMultiplier);
			iY = (int) ((detector.y[0] - detector.lastY) * _scaleMultiplier);
			_mods = KeyState.getMods();			//get local modifier status to send before any movement sent
			if(_mods > 0)
				Net.SendMessage(Com.Tags.ModKeyDown, new short[] {0, (short)_mods});		//send a mod key that has been pressed (ctrl, alt, shift, win)
			// The movement is sent before MouseCenterDown, so the middle button is pressed at the
			// updated pointer position.
			Net.SendMessage(Com.Tags.MouseRelativeMovement, new short[] {(short) iX, (short) iY});		
			Net.SendMessage(Com.Tags.MouseCenterDown);
			break;
		case TouchListener.EndDrag2:
			Net.SendMessage(Com.Tags.MouseCenterUp);
			// This relies on _mods captured by the last BegDrag1 or BegDrag2, so the release matches what
			// was pressed.
			if(_mods > 0)
				Net.SendMessage(Com.Tags.ModKeyUp, new short[] {0, (short)_mods});
			break;
		case TouchListener.Tap5:
			InputMethodManager man = (InputMethodManager)_parent.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is toggled again or hidden, as onDestroy
			// does.
			man.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		
		// When dpadCenterButtonMapping is above 0, returning false leaves the press to other
		// handlers.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			int mods = 0;
			if(App.dpadCenterButtonMapping > 0)
				return false;			//not handled here
			else {
				mods = KeyState.getMods();
				this.invalidate();			//might as well redraw self
				// Modifiers are pressed and released around MouseLeftDown only; they are not held
				// until ACTION_UP.
				if(mods > 0)
					Net.SendMessage(Com.Tags.ModKeyDown, new short[] {0, (short)mods});
				Net.SendMessage(Com.Tags.MouseLeftDown);
				if(mods > 0)
					Net.SendMessage(Com.Tags.ModKeyUp, new short[] {0, (short)mods});
			}
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			Net.SendMessage(Com.Tags.MouseLeftUp);
			KeyState.clearLocalMods();			//modifiers are turned off
			return true;
		} else {
			KeyState.clearLocalMods();			//modifiers are turned off
			float x = event.getX();
			float y = event.getY();
			float dt;
			long time = event.getEventTime();
			// Events 5 ms apart give a weight of (55-5)*2 = 100, while gaps of 50 ms or more give
			// 10, so a quick roll of x = 0.5 becomes a 50-unit move.
			dt = event.getEventTime() - tlastTime;
			if(dt > 50) dt = 50;
			dt = (55 - dt) * 2;

			accumX += event.getX() * dt;		//weight by dt so faster trackball motion moves further
			accumY += event.getY() * dt;
			int historySize = event.getHistorySize();
			// Historical samples use the same weighting, each measured from tlastTime, the
			// previous event's time, rather than from each other.
			for (int i = 0; i < historySize; i++) {
				dt = event.getHistoricalEventTime(i) - tlastTime;
				if(dt > 50) dt = 50;
				dt = (55 - dt) * 2;
			    accumX += event.getHistoricalX(i) * dt;
				accumY += event.getHistoricalY(i) * dt;
			}
			tlastTime = time;
			
			// Any total of at least 0.1 in magnitude triggers a send; smaller totals keep
			// accumulating.
			if(Math.abs(accumX) >= .1 || Math.abs(accumY) >= .1) {
				// The cast truncates toward zero, and values beyond ±32767 wrap.
				short dx = (short) accumX;
				short dy = (short) accumY;
				Net.SendMessage(Com.Tags.MouseRelativeMovement, new short[] {dx, dy});
				accumX = accumY = 0;
				toldX = x;
				toldY = y;
			}
			return true;
		}
    }

}
