/*
 * Feeds hand-built MotionEvents straight to an MTTouchListener and records each gesture code it
 * reports, with the extents of the latest report. ev builds one event; points, fingers and slide
 * build rows of fingers landing, moving or lifting; seq flattens them into one stream. feed passes
 * the stream on, and waitMs runs the device so that reports that come only after a wait can fire.
 */
package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.cybenex.PhoneMyPC.Components.MTTouchListener;
import com.cybenex.PhoneMyPC.Components.TouchListener;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The gestures that MTTouchListener and TouchListener's table make of a finger's touches. */
public class GestureTest extends AppTest {
	final ArrayList<Integer> gestures = new ArrayList<Integer>();
	int lastExtent, downExtent;
	MTTouchListener touch;

	/**
	 * App's static screen density and touch mappings are set before every test, so the expected
	 * codes and distances do not depend on what an earlier test left.
	 */
	@Before
	public void listener() {
		App.ScreenDPI = 160;
		App.touchPanMapping = 0;
		App.touchDragMapping = 1;
		App.touchPan2Mapping = 2;
		touch = new MTTouchListener(new TouchListener.GestureReceiver() {
			public void onGesture(int gesture, TouchListener me) {
				gestures.add(gesture);
				lastExtent = me.extentX;
				downExtent = me.downExtentX;
			}
		});
	}

	/** A touch event; action is that of the pointer at index, the points are x, y pairs. */
	static MotionEvent ev(int action, int index, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The pointer index is shifted into the action, so ev(ACTION_POINTER_DOWN, 1, 50, 50, 120,
		// 60) is a two-finger event whose second finger is landing; pointer ids equal their
		// indices.
		return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** n fingers in a row, 50 px apart, the first at (x, y). */
	static float[] points(int n, float x, float y) {
		float[] xy = new float[2 * n];
		for (int i = 0; i < n; i++) {
			xy[2 * i] = x + 50 * i;
			xy[2 * i + 1] = y;
		}
		return xy;
	}

	/** Fingers at the points that land one after another (ACTION_DOWN) or lift, the last first (ACTION_UP). */
	static MotionEvent[] fingers(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent[] out = new MotionEvent[n];
		for (int i = 0; i < n; i++) {
			// Event i holds k fingers. For three landing fingers k runs 1, 2, 3, giving
			// ACTION_DOWN, then ACTION_POINTER_DOWN at indices 1 and 2. For lifting it runs 3, 2,
			// 1, so the last finger lifts first and the final event is ACTION_UP.
			int k = action == MotionEvent.ACTION_DOWN ? i + 1 : n - i;
			int a = k == 1 ? action : action == MotionEvent.ACTION_DOWN ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP;
			out[i] = ev(a, k - 1, Arrays.copyOf(xy, 2 * k));
		}
		return out;
	}

	/** n fingers in a row that land at (x, y), slide together to (toX, toY) and lift. */
	static MotionEvent[] slide(int n, float x, float y, float toX, float toY) {
		return seq(fingers(MotionEvent.ACTION_DOWN, points(n, x, y)), ev(MotionEvent.ACTION_MOVE, 0, points(n, toX, toY)),
			fingers(MotionEvent.ACTION_UP, points(n, toX, toY)));
	}

	/** The events of the parts in order; a part is an event or an array of them. */
	static MotionEvent[] seq(Object... parts) {
		ArrayList<MotionEvent> out = new ArrayList<MotionEvent>();
		for (Object p : parts)
			if (p instanceof MotionEvent) out.add((MotionEvent)p);
			else out.addAll(Arrays.asList((MotionEvent[])p));
		return out.toArray(new MotionEvent[0]);
	}

	void feed(MotionEvent... events) {
		for (MotionEvent e : events) touch.onTouch(null, e);
	}

	void waitMs(long ms) {
		device.run(ms);
	}

	@Test
	public void aTapAndADoubleTap() {
		feed(ev(MotionEvent.ACTION_DOWN, 0, 50, 50), ev(MotionEvent.ACTION_UP, 0, 50, 50));
		waitMs(500);
		assertEquals("[8]", gestures.toString());
		gestures.clear();
		feed(ev(MotionEvent.ACTION_DOWN, 0, 50, 50), ev(MotionEvent.ACTION_UP, 0, 50, 50),
			ev(MotionEvent.ACTION_DOWN, 0, 52, 50), ev(MotionEvent.ACTION_UP, 0, 52, 50));
		waitMs(500);
		assertEquals("[10]", gestures.toString());
	}

	@Test
	public void aLongPressAndADrag() {
		feed(ev(MotionEvent.ACTION_DOWN, 0, 50, 50));
		waitMs(800);
		feed(ev(MotionEvent.ACTION_UP, 0, 50, 50));
		assertEquals("[5]", gestures.toString());
		gestures.clear();
		feed(ev(MotionEvent.ACTION_DOWN, 0, 50, 50), ev(MotionEvent.ACTION_UP, 0, 50, 50), ev(MotionEvent.ACTION_DOWN, 0, 50, 50));
		waitMs(500);
		feed(ev(MotionEvent.ACTION_MOVE, 0, 90, 60), ev(MotionEvent.ACTION_UP, 0, 90, 60));
		assertEquals("[12, 13, 13, 14]", gestures.toString());
	}

	@Test
	public void aFingerThatRestsThenSlidesStillPans() {
		feed(ev(MotionEvent.ACTION_DOWN, 0, 50, 50));
		// Resting 150 ms before sliding still gives the same 33, 34, 35 that an immediate slide
		// gives at the start of the pinch test.
		waitMs(150);
		feed(ev(MotionEvent.ACTION_MOVE, 0, 100, 50), ev(MotionEvent.ACTION_UP, 0, 100, 50));
		assertEquals("[33, 34, 35]", gestures.toString());
	}

	@Test
	public void aTwoFingerTap() {
		feed(ev(MotionEvent.ACTION_DOWN, 0, 50, 50), ev(MotionEvent.ACTION_POINTER_DOWN, 1, 50, 50, 120, 60),
			ev(MotionEvent.ACTION_POINTER_UP, 1, 50, 50, 120, 60), ev(MotionEvent.ACTION_UP, 0, 50, 50));
		waitMs(500);
		assertEquals("[28]", gestures.toString());
	}

	@Test
	public void aPinchZoomsByTheGrowthOfTheFingersExtent() {
		feed(ev(MotionEvent.ACTION_DOWN, 0, 100, 200), ev(MotionEvent.ACTION_MOVE, 0, 130, 200),
			ev(MotionEvent.ACTION_POINTER_DOWN, 1, 130, 200, 200, 200), ev(MotionEvent.ACTION_MOVE, 0, 120, 200, 260, 200));
		assertEquals("[33, 34, 35, 38, 39, 39]", gestures.toString());
		assertEquals(70, downExtent);
		assertEquals(140, lastExtent);
	}

	@Test
	public void threeFingersThatSlideTogetherPanAndThoseThatSpreadFirstZoom() {
		// Three fingers at x 100, 150 and 200 first slide down 30 px together and only then
		// spread; they report 54 to 56. In the second run they spread at once, from an extent of
		// 100 to 220 minus 80, that is 140, and report 61 to 63.
		feed(seq(fingers(MotionEvent.ACTION_DOWN, points(3, 100, 100)), ev(MotionEvent.ACTION_MOVE, 0, points(3, 100, 130)),
			ev(MotionEvent.ACTION_MOVE, 0, 70, 130, 150, 130, 230, 130), fingers(MotionEvent.ACTION_UP, 70, 130, 150, 130, 230, 130)));
		assertEquals("[54, 55, 55, 56]", gestures.toString());
		gestures.clear();
		feed(seq(fingers(MotionEvent.ACTION_DOWN, points(3, 100, 100)), ev(MotionEvent.ACTION_MOVE, 0, 80, 100, 150, 100, 220, 100),
			fingers(MotionEvent.ACTION_UP, 80, 100, 150, 100, 220, 100)));
		assertEquals("[61, 62, 63]", gestures.toString());
		assertEquals(100, downExtent);
		assertEquals(140, lastExtent);
	}
}
