package com.cybenex.PhoneMyPC.Components;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.cybenex.PhoneMyPC.App;

///
/// State Machine that watches touches/drags/pinches/etc. by looking at TouchEvents.
///
public class TouchListener implements View.OnTouchListener, Runnable
{
	// interface -----------------------------------------------------------------------------------------------------
	public interface GestureReceiver
	{
		void onGesture (int gesture, TouchListener me);
	} 

	public TouchListener(GestureReceiver _r)
	{
		_receiver = _r;
		// Starts the timer thread at once; it runs until destroy() is called.
		_timer =  new internalTimer();
		// The move threshold is a tenth of the screen DPI, so 160 dpi gives 16 px and a zoom
		// threshold of 24 px. Both are static, so the newest instance sets them for all.
		MOVE_THRESHOLD = (App.ScreenDPI * 10) / 100; 
		ZOOM_THRESHOLD = (MOVE_THRESHOLD * 3) / 2; 
	}

	// constants -----------------------------------------------------------------------------------------------------
	public static final int NO   = -1;
	public static final int NONE = 0;

	public static final int E = 0;
	public static final int D = 1;
	public static final int DW = 2;
	public static final int D_LP = 3;
	public static final int DWW = 4;
	public static final int LongPress1 = 5;
	public static final int DU = 6;
	public static final int DUW = 7;
	public static final int Tap1 = 8;
	public static final int DUD = 9;
	public static final int DUDW = 11;
	public static final int BegDrag1 = 12;
	public static final int ConDrag1 = 13;
	public static final int EndDrag1 = 14;
	public static final int DoubleTap1 = 10;
	public static final int DoubleTap2 = 15;
	public static final int DDUUDDUW = 16;
	public static final int DDUUDDU = 17;
	public static final int DD = 18;
	public static final int N = 0;
	public static final int DDW = 19;
	public static final int LongPress2 = 29;
	public static final int DDU = 20;
	public static final int DDUW = 21;
	public static final int DDUU = 22;
	public static final int DDUUW = 23;
	public static final int Tap2 = 28;
	public static final int DDUUD = 24;
	public static final int DDUUDW = 25;
	public static final int DDUUDD = 26;
	public static final int DDUUDDW = 27;
	public static final int BegDrag2 = 41;
	public static final int ConDrag2 = 42;
	public static final int EndDrag2 = 43;
	public static final int BegPan2 = 30;
	public static final int ConPan2 = 31;
	public static final int EndPan2 = 32;
	public static final int BegPan1 = 33;
	public static final int ConPan1 = 34;
	public static final int PanZoom = 36;
	public static final int EndPan1 = 35;
	public static final int ZoomPan = 37;
	public static final int BegZoom = 38;
	public static final int ConZoom = 39;
	public static final int EndZoom = 40;
	public static final int DDD = 45;
	public static final int ZoomPanW = 44;
	public static final int BegPan3 = 54;
	public static final int DDDW = 46;
	public static final int DDDWW = 47;
	public static final int DDDU = 48;
	public static final int DDDUW = 49;
	public static final int LongPress3 = 53;
	public static final int DDDUD = 50;
	public static final int DDDUDW = 51;
	public static final int Tap3 = 52;
	public static final int BegZoom3 = 61;
	public static final int ConPan3 = 55;
	public static final int EndPan3 = 56;
	public static final int BegDrag3 = 57;
	public static final int ConDrag3 = 58;
	public static final int EndDrag3 = 59;
	public static final int EndZoom3 = 63;
	public static final int DoubleTap3 = 60;
	public static final int ConZoom3 = 62;
	public static final int DDDD = 64;
	public static final int DDDDUW = 68;
	public static final int DDDDU = 67;
	public static final int DDDDUD = 69;
	public static final int DDDDUDW = 70;
	public static final int DDDDW = 65;
	public static final int BegPan5 = 89;
	public static final int DDDDWW = 66;
	public static final int LongPress4 = 72;
	public static final int DDDDD = 80;
	public static final int BegPan4 = 73;
	public static final int ConPan4 = 74;
	public static final int EndPan4 = 75;
	public static final int BegDrag4 = 76;
	public static final int ConDrag4 = 77;
	public static final int EndDrag4 = 78;
	public static final int DoubleTap4 = 79;
	public static final int Tap4 = 71;
	public static final int DDDDDUDW = 86;
	public static final int DDDDDUD = 85;
	public static final int DDDDDUW = 84;
	public static final int DDDDDU = 83;
	public static final int DDDDDW = 81;
	public static final int DDDDDWW = 82;
	public static final int EndDrag5 = 94;
	public static final int EndPan5 = 91;
	public static final int LongPress5 = 88;
	public static final int BegDrag5 = 92;
	public static final int ConPan5 = 90;
	public static final int Tap5 = 87;
	public static final int DoubleTap5 = 95;
	public static final int ConDrag5 = 93;

	// -- implementation ---------------------------------------------------------------------------------------------
	// columns 0..6: next state per touch action; 7: follow-up state; 8: timer ms; 9: gesture
	// Rows 45 to 63 are three fingers, 64 to 79 four and 80 to 95 five. A further finger in DDW,
	// DDDW or DDDDW enters them. They work as the one-finger rows of the same names: W waits
	// 100 ms for a further finger, WW times its own 500 ms to the long press, a move past the
	// threshold pans, fingers that lift tap unless they land again within 300 ms, and those that
	// land again double-tap when one lifts, or drag when they move or stay 300 ms. Further
	// finger-ups while the rest lift keep DDDUW, DDDDUW and DDDDDUW where they are. Three fingers
	// that spread or close zoom (61 to 63), as step() decides.
	static final int[][] FSM = {	
	/*00*/	{1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
	/*01*/	{0, 0, 0, 0, 0, 0, 0, 2, 100, 0},
	/*02*/	{0, 6, 2, 33, 3, 18, 0, 0, 0, 0},
	/*03*/	{0, 0, 0, 0, 0, 0, 0, 4, 500, 0},
	/*04*/	{0, 6, 4, 33, 5, 0, 0, 0, 0, 0},
	/*05*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 5},
	/*06*/	{0, 0, 0, 0, 0, 0, 0, 7, 300, 0},
	/*07*/	{9, 0, 0, 0, 8, 0, 0, 0, 0, 0},
	/*08*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 8},
	/*09*/	{0, 0, 0, 0, 0, 0, 0, 11, 300, 0},
	/*10*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 10},
	/*11*/	{0, 10, 11, 12, 12, 0, 0, 0, 0, 0},
	/*12*/	{0, 0, 0, 0, 0, 0, 0, 13, 0, 12},
	/*13*/	{0, 14, 13, 13, 0, 0, 0, 0, 0, 13},
	/*14*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 14},
	/*15*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 15},
	/*16*/	{0, 15, 16, 0, 0, 0, 15, 0, 0, 0},
	/*17*/	{0, 0, 0, 0, 0, 0, 0, 16, 100, 0},
	/*18*/	{0, 0, 0, 0, 0, 0, 0, 19, 500, 0},
	/*19*/	{0, 22, 19, 30, 29, 45, 20, 0, 0, 0},
	/*20*/	{0, 0, 0, 0, 0, 0, 0, 21, 100, 0},
	/*21*/	{0, 22, 21, 0, 0, 0, 22, 0, 0, 0},
	/*22*/	{0, 0, 0, 0, 0, 0, 0, 23, 300, 0},
	/*23*/	{24, 0, 23, 0, 28, 0, 0, 0, 0, 0},
	/*24*/	{0, 0, 0, 0, 0, 0, 0, 25, 100, 0},
	/*25*/	{0, 0, 25, 0, 0, 26, 0, 0, 0, 0},
	/*26*/	{0, 0, 0, 0, 0, 0, 0, 27, 300, 0},
	/*27*/	{0, 17, 27, 41, 41, 0, 17, 0, 0, 0},
	/*28*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 28},
	/*29*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 29},
	/*30*/	{0, 0, 0, 0, 0, 0, 0, 31, 0, 30},
	/*31*/	{0, 32, 31, 31, 0, 0, 32, 0, 0, 31},
	/*32*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 32},
	/*33*/	{0, 0, 0, 0, 0, 0, 0, 34, 0, 33},
	/*34*/	{36, 35, 34, 34, 0, 36, 35, 0, 0, 34},
	/*35*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 35},
	/*36*/	{0, 0, 0, 0, 0, 0, 0, 38, 0, 35},
	/*37*/	{0, 0, 0, 0, 0, 0, 0, 44, 100, 40},
	/*38*/	{0, 0, 0, 0, 0, 0, 0, 39, 0, 38},
	/*39*/	{0, 37, 39, 39, 0, 0, 37, 0, 0, 39},
	/*40*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 40},
	/*41*/	{0, 0, 0, 0, 0, 0, 0, 42, 0, 41},
	/*42*/	{0, 43, 42, 42, 0, 0, 43, 0, 0, 42},
	/*43*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 43},
	/*44*/	{0, 0, 44, 44, 33, 0, 0, 0, 0, 0},
	/*45*/	{0, 0, 0, 0, 0, 0, 0, 46, 100, 0},
	/*46*/	{0, 48, 46, 54, 47, 64, 48, 0, 0, 0},
	/*47*/	{0, 48, 47, 54, 53, 0, 48, 0, 500, 0},
	/*48*/	{0, 0, 0, 0, 0, 0, 0, 49, 300, 0},
	/*49*/	{50, 49, 49, 0, 52, 0, 49, 0, 0, 0},
	/*50*/	{0, 0, 0, 0, 0, 0, 0, 51, 300, 0},
	/*51*/	{0, 60, 51, 57, 57, 51, 60, 0, 0, 0},
	/*52*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 52},
	/*53*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 53},
	/*54*/	{0, 0, 0, 0, 0, 0, 0, 55, 0, 54},
	/*55*/	{0, 56, 55, 55, 0, 0, 56, 0, 0, 55},
	/*56*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 56},
	/*57*/	{0, 0, 0, 0, 0, 0, 0, 58, 0, 57},
	/*58*/	{0, 59, 58, 58, 0, 0, 59, 0, 0, 58},
	/*59*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 59},
	/*60*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 60},
	/*61*/	{0, 0, 0, 0, 0, 0, 0, 62, 0, 61},
	/*62*/	{0, 63, 62, 62, 0, 0, 63, 0, 0, 62},
	/*63*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 63},
	/*64*/	{0, 0, 0, 0, 0, 0, 0, 65, 100, 0},
	/*65*/	{0, 67, 65, 73, 66, 80, 67, 0, 0, 0},
	/*66*/	{0, 67, 66, 73, 72, 0, 67, 0, 500, 0},
	/*67*/	{0, 0, 0, 0, 0, 0, 0, 68, 300, 0},
	/*68*/	{69, 68, 68, 0, 71, 0, 68, 0, 0, 0},
	/*69*/	{0, 0, 0, 0, 0, 0, 0, 70, 300, 0},
	/*70*/	{0, 79, 70, 76, 76, 70, 79, 0, 0, 0},
	/*71*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 71},
	/*72*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 72},
	/*73*/	{0, 0, 0, 0, 0, 0, 0, 74, 0, 73},
	/*74*/	{0, 75, 74, 74, 0, 0, 75, 0, 0, 74},
	/*75*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 75},
	/*76*/	{0, 0, 0, 0, 0, 0, 0, 77, 0, 76},
	/*77*/	{0, 78, 77, 77, 0, 0, 78, 0, 0, 77},
	/*78*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 78},
	/*79*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 79},
	/*80*/	{0, 0, 0, 0, 0, 0, 0, 81, 100, 0},
	/*81*/	{0, 83, 81, 89, 82, 0, 83, 0, 0, 0},
	/*82*/	{0, 83, 82, 89, 88, 0, 83, 0, 500, 0},
	/*83*/	{0, 0, 0, 0, 0, 0, 0, 84, 300, 0},
	/*84*/	{85, 84, 84, 0, 87, 0, 84, 0, 0, 0},
	/*85*/	{0, 0, 0, 0, 0, 0, 0, 86, 300, 0},
	/*86*/	{0, 95, 86, 92, 92, 86, 95, 0, 0, 0},
	/*87*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 87},
	/*88*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 88},
	/*89*/	{0, 0, 0, 0, 0, 0, 0, 90, 0, 89},
	/*90*/	{0, 91, 90, 90, 0, 0, 91, 0, 0, 90},
	/*91*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 91},
	/*92*/	{0, 0, 0, 0, 0, 0, 0, 93, 0, 92},
	/*93*/	{0, 94, 93, 93, 0, 0, 94, 0, 0, 93},
	/*94*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 94},
	/*95*/	{0, 0, 0, 0, 0, 0, 0, -1, 0, 95}};

	// implementation ------------------------------------------------------------------------------------------------
	static final int L = 600; // long press ms.
	static final int M = 300; // med press ms.
	static final int S = 100; // short press ms.

	//
	// static geometry related threholds (for tap/tap_long/etc.)
	//
	static int MOVE_THRESHOLD = 7;      // px.
	static int ZOOM_THRESHOLD = 3600;   // px.

	static final String TAG = "PhoneMyPC.TouchListener";

	/**
	 * One-shot timer on its own thread. Each start, stop or destroy bumps _timeoutGeneration. A
	 * wait that ends with the generation unchanged counts as a real expiry; any other wake-up is
	 * discarded.
	 */
	protected class internalTimer implements Runnable
	{
		Object _syncTime = new Object();
		Thread _thread = null;
		boolean _destroying = false;
		int _timeoutMS = 0;
		int _timeoutGeneration = 0;

		public internalTimer()
		{
			_thread = new Thread(this);
			_thread.start();
		}

		public void startTimer(int ms)
		{
			synchronized(_syncTime)
			{
				_timeoutGeneration++;
				_timeoutMS = ms;
				
				_syncTime.notify();
			}
		}

		public void stopTimer()
		{
			_timeoutGeneration++;

			synchronized(_syncTime)
			{
				_syncTime.notify();
			}
		}

		public void destroy()
		{
			_destroying = true;

			synchronized(_syncTime)
			{
				_timeoutGeneration++;
				_timeoutMS = 0;
				_syncTime.notify();
			}
		}

		@Override public void run()
		{			
			while (!_destroying)
			{
				synchronized(_syncTime)
				{
					// take the pending timeout, if any
					int timeoutMS = _timeoutMS;
					int timeoutGeneration = _timeoutGeneration;
					// Cleared once taken so the same timeout is not waited for twice; a later
					// startTimer sets a fresh one.
					_timeoutMS = 0;

					if (timeoutMS > 0)
					{
						try { _syncTime.wait(timeoutMS); } catch (InterruptedException ex) {}
						// onTimeout only posts, so _syncState is never taken while _syncTime is
						// held. internalTouch takes them in the order _syncState, then _syncTime.
						if (timeoutGeneration == _timeoutGeneration)
							onTimeout(timeoutGeneration);
					}
					else
					{
						try { _syncTime.wait(); } catch (InterruptedException ex) {}
					}
				}
			}
		}
	}

	/**
	 * One-finger drag and pan and two-finger pan are remapped by user setting. Index 0 yields the
	 * Pan1 gestures, 1 the Drag1 ones and 2 the Pan2 ones, so each setting must be 0..2. For
	 * example, touchDragMapping 0 turns BegDrag1 into BegPan1.
	 */
	int mapGesture(int gesture)
	{
		switch (gesture)
		{
		case BegDrag1: gesture = GESTURE_MAP_BEG[App.touchDragMapping]; break;
		case ConDrag1: gesture = GESTURE_MAP_CON[App.touchDragMapping]; break;
		case EndDrag1: gesture = GESTURE_MAP_END[App.touchDragMapping]; break;

		case BegPan1:  gesture = GESTURE_MAP_BEG[App.touchPanMapping]; break;
		case ConPan1:  gesture = GESTURE_MAP_CON[App.touchPanMapping]; break;
		case EndPan1:  gesture = GESTURE_MAP_END[App.touchPanMapping]; break;

		case BegPan2:  gesture = GESTURE_MAP_BEG[App.touchPan2Mapping]; break;
		case ConPan2:  gesture = GESTURE_MAP_CON[App.touchPan2Mapping]; break;
		case EndPan2:  gesture = GESTURE_MAP_END[App.touchPan2Mapping]; break;
		}

		return gesture;
	}

	public int[] x = new int[5];
	public int[] y = new int[5];
	public int[] downX = new int[5];
	public int[] downY = new int[5];

	public int lastX = 0;
	public int lastY = 0;

	public int centerX;
	public int centerY;
	public int lastCenterX;
	public int lastCenterY;

	public int extentX = 0;
	public int extentY = 0;
	public int lastExtentX = 0;
	public int lastExtentY = 0;
	public int downExtentX = 0;
	public int downExtentY = 0;

	public int nPoints = 0;
	public int minX = 10000;
	public int maxX = 0;
	public int minY = 10000;
	public int maxY = 0;

	GestureReceiver _receiver = null;
	internalTimer _timer = null;

	Object _syncState = new Object();
	int _state = E;

	@Override
	public boolean onTouch(View view, MotionEvent me)
	{
		// Replays batched move samples first, so the state machine and receiver see every
		// intermediate point, not just the latest.
		if (me.getAction() == MotionEvent.ACTION_MOVE)
			for (int i = 0, nHist = me.getHistorySize(); i < nHist; i++)
				internalTouch(MotionEvent.ACTION_MOVE, (int) me.getHistoricalX(i), (int) me.getHistoricalY(i));
		
		return internalTouch(me.getAction(), (int) me.getX(), (int) me.getY());
	}
	
	private boolean internalTouch(int action, int newX, int newY)
	{
		// Only the first pointer is tracked. The previous point and center are kept so the
		// receiver can compute deltas.
		lastX = x[0];
		lastY = y[0];
		lastCenterX = centerX;
		lastCenterY = centerY;

		x[0] = newX;
		y[0] = newY;

		centerX = x[0];
		centerY = y[0];

		if (action == MotionEvent.ACTION_DOWN)
		{
			bTwo = false;
			downX[0] = x[0];
			downY[0] = y[0];
		}

		return step(action);
	}

	/**
	 * Feeds one action to the table: 0 down, 1 up, 2 move, 5 a further pointer down, 6 a pointer
	 * up. The coordinate fields must already hold the event's points.
	 */
	protected boolean step(int action)
	{
		if (action != MotionEvent.ACTION_CANCEL)
		{
			synchronized(_syncState)
			{
				int oldState = _state;
				
				// In a row whose column 3 names a state, small moves are ignored. Only a move
				// beyond MOVE_THRESHOLD from the down point takes column 3. With a 16 px
				// threshold, a 17 px move from DW or DWW begins a one-finger pan (33), from DUDW a
				// drag (12), from DDW a two-finger pan (30) and from DDUUDDW a two-finger drag
				// (41). The moving rows name themselves there, as in column 2. Three fingers
				// whose extent changes by more than ZOOM_THRESHOLD before that begin the
				// three-finger zoom (61) instead of their pan (54).
				if (FSM[_state][D_LP] != 0 && action == MotionEvent.ACTION_MOVE)
				{
					if (FSM[_state][D_LP] == BegPan3 &&
						(Math.abs(extentX - downExtentX) > ZOOM_THRESHOLD || Math.abs(extentY - downExtentY) > ZOOM_THRESHOLD))
					{
						_state = BegZoom3;
					}
					else if (Math.abs(x[0] - downX[0]) > MOVE_THRESHOLD ||
						Math.abs(y[0] - downY[0]) > MOVE_THRESHOLD)
					{
						_state = FSM[oldState][D_LP]; // push it along
					}
				}
				else
				{
					// A tap runs like this: DOWN in E enters D, which starts 100 ms and follows to
					// DW. UP enters DU, which starts 300 ms and follows to DUW. That timeout
					// yields Tap1. A long press is DW's 100 ms plus D_LP's 500 ms, which equals L.
					_state = FSM[oldState][action];
				}

				// A gesture stops any pending timer before the receiver runs. The new row's timer
				// is started afterwards, so a row with both, like 37, keeps its timer. A row's timer
				// starts only as the row is entered, so moves that keep DDDWW do not start it again.
				int gesture = FSM[_state][COL_GESTURE];
				if (gesture > 0)
				{
					_timer.stopTimer();
					_receiver.onGesture(mapGesture(gesture), this);
				}

				int ms = FSM[_state][COL_TIMER];				
				if (ms > 0 && _state != oldState)
					_timer.startTimer(ms);

				// Column 7 of 0 means stay. -1 means return to E after this row's gesture. Any
				// other value is entered at once and handled like the row above.
				int newState = FSM[_state][COL_NEXT];
				while (newState != 0)
				{
					oldState = _state;
					_state = newState == -1? 0: newState;

					gesture = FSM[_state][COL_GESTURE];
					if (gesture > 0)
					{
						_timer.stopTimer();
						_receiver.onGesture(mapGesture(gesture), this);
					}

					ms = FSM[_state][COL_TIMER];
					if (ms > 0)
						_timer.startTimer(ms);

					newState = FSM[_state][COL_NEXT];
				}

				return true;
			}
		}

		// A cancel bypasses the table and resets to E without emitting any gesture.
		_state = E;
		return true;
	}

	/**
	 * Column 4 is also the column run() takes when a timer expires. Column 3 is read when a move
	 * passes the threshold in a row that names a state there, since cancel never indexes the table.
	 */
	int COL_TIMEOUT = 4;
	int COL_NEXT = 7;
	int COL_TIMER = 8;
	int COL_GESTURE = 9;

	Handler _handler = new Handler();

	@Override
	public void run()
	{
		// Runs on the Handler's thread after a timer expiry. A timeout in a row whose column 4 is
		// 0, such as DDUW (21), drops back to E with no gesture.
		synchronized(_syncState)
		{
			if (_postedGeneration != _timer._timeoutGeneration) return;
			int oldState = _state;
			_state = FSM[_state][COL_TIMEOUT];
	
			if (_state != 0)
			{
				int gesture = FSM[_state][COL_GESTURE];
				if (gesture > 0)
				{
					_timer.stopTimer();
					_receiver.onGesture(mapGesture(gesture), this);
				}
	
				int ms = FSM[_state][COL_TIMER];
				if (ms > 0)
					_timer.startTimer(ms);
	
				int newState = FSM[_state][COL_NEXT];
				// Only one follow-up step is taken here. That is enough because every column-4
				// target in FSM reaches E or a row whose column 7 is 0 after one step.
				if (newState != 0)
				{
					oldState = _state;
					_state = newState == -1? 0: newState;

					gesture = FSM[_state][COL_GESTURE];
					if (gesture > 0)
					{
						_timer.stopTimer();
						_receiver.onGesture(mapGesture(gesture), this);
					}

					ms = FSM[_state][COL_TIMER];
					if (ms > 0)
						_timer.startTimer(ms);
				}
			}
		}
	}

	int _postedGeneration = 0;

	private void onTimeout(int generation)
	{
		// Posts so that the transition runs on the thread that created this listener's Handler,
		// not on the timer thread. run() drops it if a touch has started or stopped a timer since.
		_postedGeneration = generation;
		_handler.post(this);
	}

	boolean bTwo = false;

	final int[] GESTURE_MAP_BEG = { BegPan1, BegDrag1, BegPan2 };
	final int[] GESTURE_MAP_CON = { ConPan1, ConDrag1, ConPan2 };
	final int[] GESTURE_MAP_END = { EndPan1, EndDrag1, EndPan2 };
}
