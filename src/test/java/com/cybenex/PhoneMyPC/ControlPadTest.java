/*
 * Drives the Control Pad with synthetic touches and key presses, and checks what reaches the PC
 * through a Console on the "office" log. The first test feeds one gesture after another to the
 * pad's view, then matches the whole log against an ordered list. The second goes from hardware
 * keys to the soft keyboard's input connection and on to the Ctrl button, whose state it reads
 * from the colour of its lock overlay. The third drives KeyState directly.
 */
package com.cybenex.PhoneMyPC;

import static com.cybenex.PhoneMyPC.GestureTest.ev;
import static com.cybenex.PhoneMyPC.GestureTest.fingers;
import static com.cybenex.PhoneMyPC.GestureTest.points;
import static com.cybenex.PhoneMyPC.GestureTest.seq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.cybenex.PhoneMyPC.Components.LockingToolbarButton;

import org.junit.Test;

/** The Control Pad against a stand-in PC, and the modifier keys it rests on. */
public class ControlPadTest extends AppTest {

	@Test
	public void fingersOnThePadMoveClickDragAndScrollThePc() {
		Console pc = new Console("office");
		ActHost_MouseKeyboardControl pad = openFeature("Office-PC", "Control Pad", ActHost_MouseKeyboardControl.class);
		ControlPadView v = pad._view;
		// A 40 px slide to the right must reach the PC as a move of (63,0), not as the raw 40 px.
		touch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100), ev(MotionEvent.ACTION_MOVE, 0, 140, 100), ev(MotionEvent.ACTION_UP, 0, 140, 100));
		assertTrue(pc.shows(device, "pointer moved by (63,0)"));
		touch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100), ev(MotionEvent.ACTION_UP, 0, 100, 100));
		assertTrue(pc.shows(device, "left click"));
		touch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100), ev(MotionEvent.ACTION_UP, 0, 100, 100),
			ev(MotionEvent.ACTION_DOWN, 0, 100, 100), ev(MotionEvent.ACTION_UP, 0, 100, 100));
		// Press and lift go in separate calls, so the 400 ms run between them lets delayed
		// handlers fire while the finger is still down; the expected log places a right click
		// here.
		touch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100));
		device.run(400);
		touch(v, ev(MotionEvent.ACTION_UP, 0, 100, 100));
		touch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100), ev(MotionEvent.ACTION_POINTER_DOWN, 1, 100, 100, 160, 100),
			ev(MotionEvent.ACTION_POINTER_UP, 1, 100, 100, 160, 100), ev(MotionEvent.ACTION_UP, 0, 100, 100));
		// A tap, then a finger that stays down; the next call slides it 10 px, which the log must
		// show as button down, a move of (15,0) and button up.
		touch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100), ev(MotionEvent.ACTION_UP, 0, 100, 100), ev(MotionEvent.ACTION_DOWN, 0, 100, 100));
		touch(v, ev(MotionEvent.ACTION_MOVE, 0, 110, 100), ev(MotionEvent.ACTION_UP, 0, 110, 100));
		touch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100), ev(MotionEvent.ACTION_POINTER_DOWN, 1, 100, 100, 160, 100),
			ev(MotionEvent.ACTION_MOVE, 0, 100, 60, 160, 60), ev(MotionEvent.ACTION_MOVE, 0, 100, 40, 160, 40),
			ev(MotionEvent.ACTION_POINTER_UP, 1, 100, 40, 160, 40), ev(MotionEvent.ACTION_UP, 0, 100, 40));
		assertTrue(pc.shows(device, "wheel down"));
		String log = pc.text();
		String[] expected = {"pointer moved by (63,0)", "left click", "left click", "left click", "right click", "right click",
			"left button down", "pointer moved by (15,0)", "left button up", "wheel down"};
		// at moves past each match, so the entries must appear in this order with anything between
		// them, and the three "left click" entries need three separate occurrences.
		int at = 0;
		for (String e : expected) {
			at = log.indexOf(e, at);
			assertTrue(e + " in\n" + log, at >= 0);
			at += e.length();
		}
	}

	@Test
	public void keysReachThePcFiveFingersShowTheKeyboardAndTheModifierButtonsHoldAndLock() throws Exception {
		Console pc = new Console("office");
		ActHost_MouseKeyboardControl pad = openFeature("Office-PC", "Control Pad", ActHost_MouseKeyboardControl.class);
		assertSame(pad, KeyState.KeyListener);
		device.pressKey(KeyEvent.KEYCODE_Q);
		assertTrue(pc.shows(device, "typed 'q'"));
		device.pressKey(KeyEvent.KEYCODE_F5);
		assertTrue(pc.shows(device, "key down F5") && pc.shows(device, "key up F5"));
		// Five fingers land one after another at x 20, 70, 120, 170 and 220, then lift the last
		// first.
		touch(pad._view, seq(fingers(MotionEvent.ACTION_DOWN, points(5, 20, 100)), fingers(MotionEvent.ACTION_UP, points(5, 20, 100))));
		assertTrue(softKeyboardShown(pad));
		InputConnection keyboard = pad._view.onCreateInputConnection(new EditorInfo());
		keyboard.commitText("ok", 1);
		assertTrue(pc.shows(device, "typed 'o'") && pc.shows(device, "typed 'k'"));
		Console composed = new Console("office");
		// Composing h, hu, hi must send 'h', then 'u', then Backspace and 'i'; committing the same
		// "hi" adds nothing, and the q key ends the expected line.
		for (String word : new String[] {"h", "hu", "hi"}) keyboard.setComposingText(word, 1);
		keyboard.commitText("hi", 1);
		keyboard.finishComposingText();
		device.step();
		device.pressKey(KeyEvent.KEYCODE_Q);
		assertTrue(composed.shows(device, "typed 'q'"));
		assertEquals("'h' 'u' Backspace 'i' 'q'", composed.text().replaceAll("(?m)^.*typed (.*)$", "$1").replace("\n", " ").trim());

		device.pressKey(KeyEvent.KEYCODE_MENU);
		LockingToolbarButton ctrl = null;
		for (View v : Device.views(pad.getWindow().getDecorView()))
			if (v instanceof LockingToolbarButton && ((LockingToolbarButton)v).Id == 10) ctrl = (LockingToolbarButton)v;
		// One click arms Ctrl ("on"), and the next tap spends it as Ctrl+left click, so the
		// overlay returns to "off"; two more clicks lock it, and it stays locked through two keys.
		click(pad, 10);
		assertEquals("on", badge(ctrl));
		touch(pad._view, ev(MotionEvent.ACTION_DOWN, 0, 100, 100), ev(MotionEvent.ACTION_UP, 0, 100, 100));
		assertTrue(pc.shows(device, "Ctrl+left click"));
		assertEquals("off", badge(ctrl));
		click(pad, 10);
		click(pad, 10);
		assertEquals("locked", badge(ctrl));
		device.pressKey(KeyEvent.KEYCODE_Q);
		device.pressKey(KeyEvent.KEYCODE_W);
		assertTrue(pc.shows(device, "typed Ctrl+'q'") && pc.shows(device, "typed Ctrl+'w'"));
		assertEquals("locked", badge(ctrl));
	}

	@Test
	public void aModifierCyclesDownLockedUpAndOnlyADownOneIsSpent() {
		int[] changes = {0};
		// Counts notifications; the listener is static, so this replaces the one set before.
		KeyState.KeyListener = () -> changes[0]++;
		assertEquals(KeyState.DOWN, KeyState.addShift());
		assertEquals(KeyState.DOWN, KeyState.addCtrl());
		assertEquals(KeyState.LOCKED, KeyState.addCtrl());
		assertEquals(KeyState.MOD_CTRL | KeyState.MOD_SHIFT, KeyState.getMods());
		// Across the three additions and the first read, the listener fired once; that read spent
		// the DOWN Shift, and the LOCKED Ctrl survives it.
		assertEquals(1, changes[0]);
		assertEquals(KeyState.MOD_CTRL, KeyState.getMods());
		assertEquals(1, changes[0]);
		assertEquals(KeyState.UP, KeyState.addCtrl());
		assertEquals(0, KeyState.getMods());
	}

	/** The state that the button's lock overlay shows. */
	static String badge(View button) {
		Bitmap b = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(b));
		// Samples one pixel near the top right corner, at 78/96 of the width and 18/96 of the
		// height: (78, 18) on a 96 x 96 button.
		int p = b.getPixel(button.getWidth() * 78 / 96, button.getHeight() * 18 / 96);
		int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, bl = p & 0xFF;
		return g > 150 && bl < 100 ? "on" : r > 150 && g < 100 ? "locked" : "off";
	}
}
