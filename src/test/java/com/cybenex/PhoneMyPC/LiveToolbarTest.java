/*
 * Opens the live desktop of Office-PC and drives the toolbars around it by button id. Each test
 * checks one or more of the PC's Console log, the screens that open, the view's scale and the
 * edges' visibility. interactLive is the common start, and longPress and click reach a button by
 * its id. A button added through the pickers must be saved, so a restarted screen still has it.
 */
package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.cybenex.PhoneMyPC.Components.Toolbar;
import com.cybenex.PhoneMyPC.Components.ToolbarButton;

import org.junit.Test;

/** The toolbars of the live screens: what each button does, the four edges, and the buttons they keep. */
public class LiveToolbarTest extends AppTest {

	ActHost_PCControl interactLive() {
		Act_PCList list = openList();
		tap(list._view, "Office-PC");
		ActHost_PCControl live = waitForScreen(ActHost_PCControl.class);
		// Waits up to 10 s for the desktop's content to arrive before any button is used.
		assertTrue("the desktop shows", device.waitFor(() -> live._view._content != null, 10000));
		return live;
	}

	@Test
	public void everyKeyAndMouseButtonReachesThePc() {
		// Each row pairs a button id with the text the PC must log after "input: "; 12, for one,
		// must log Ctrl+Alt+Delete.
		Object[][] buttons = {{12, "key Ctrl+Alt+Delete (secure attention)"}, {14, "key Left"}, {15, "key Up"}, {16, "key Right"},
			{17, "key Down"}, {22, "key Ctrl+X"}, {23, "key Ctrl+C"}, {24, "key Ctrl+V"}, {27, "key Delete"}, {28, "key End"},
			{29, "key Esc"}, {30, "key F1"}, {35, "key F6"}, {41, "key F12"}, {42, "key Home"}, {43, "key Insert"},
			{44, "key PageDown"}, {45, "key PageUp"}, {46, "key Pause"}, {47, "key PrintScreen"}, {48, "key ScrollLock"}, {49, "key Tab"},
			{50, "key Backspace"}, {51, "key Menu"}, {52, "key Mail"}, {53, "key Mute"}, {54, "key VolumeUp"}, {55, "key VolumeDown"},
			{56, "key PlayPause"}, {57, "key Stop"}, {58, "key NextTrack"}, {59, "key PreviousTrack"}, {5, "middle click"},
			{6, "right click"}, {62, "left click"}, {65, "wheel up"}, {66, "wheel down"}};
		Console pc = new Console("office");
		ActHost_PCControl live = interactLive();
		for (Object[] b : buttons) {
			live._toolbarBottom.DoClick((Integer)b[0]);
			assertTrue(b[0] + ": " + b[1], pc.shows(device, "input: " + b[1]));
		}
	}

	@Test
	public void theViewButtonsActOnTheScreen() {
		ActHost_PCControl live = interactLive();
		float scale = live._view._scale;
		click(live, 25);
		click(live, 26);
		// Clicking 25 and then 26 must leave the scale where it was, within 0.01.
		assertEquals(scale, live._view._scale, 0.01f);
		live._toolbarBottom.DoClick(64);
		assertEquals(live.getString(R.string.help_pccontrol), text(waitForScreen(Act_Help.class).findViewById(R.id.text)).trim());
		device.pressKey(KeyEvent.KEYCODE_BACK);
		live._toolbarBottom.DoClick(7);
		waitForScreen(Preferences.class);
		device.pressKey(KeyEvent.KEYCODE_BACK);
		waitForScreen(ActHost_PCControl.class);
		live._toolbarBottom.DoClick(4);
		choose(waitForScreen(Act_PickButton.class).getWindow().getDecorView(), "Zoom In");
		waitForScreen(ActHost_PCControl.class);
		// Choosing Zoom In from the picker opened by button 4 multiplies the scale by
		// App.zoomFactor exactly once.
		assertEquals(scale * App.zoomFactor, live._view._scale, 0.01f);
		live._toolbarBottom.DoClick(1);
		assertTrue(org.robolectric.Shadows.shadowOf(live.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
	}

	static boolean visible(Toolbar t) {
		// A toolbar's visibility is read from its parent, not from the toolbar itself.
		return ((View)t.getParent()).getVisibility() == View.VISIBLE;
	}

	@Test
	public void eachEdgeShowsAndHidesItsToolbar() {
		ActHost_PCControl live = interactLive();
		Toolbar[] edges = {live._toolbarTop, live._toolbarBottom, live._toolbarLeft, live._toolbarRight};
		// At first only the bottom edge, index 1, shows.
		for (int i = 0; i < 4; i++) assertEquals(i == 1, visible(edges[i]));
		device.pressKey(KeyEvent.KEYCODE_MENU);
		for (int i = 0; i < 4; i++) assertTrue(visible(edges[i]));
		for (int i = 0; i < 4; i++) {
			// Ids 18 to 21 hide the top, bottom, left and right edges in that order, and each edge
			// is checked right after its click.
			live._toolbarBottom.DoClick(18 + i);
			assertFalse(visible(edges[i]));
		}
		// 19 is clicked again on the hidden bottom toolbar; after it and 68, all four edges must
		// show.
		live._toolbarBottom.DoClick(19);
		click(live, 68);
		for (int i = 0; i < 4; i++) assertTrue(visible(edges[i]));
	}

	@Test
	public void anAddedButtonIsKeptAcrossRunsAndWorks() {
		Console pc = new Console("office");
		ActHost_PCControl live = interactLive();
		longPress(live, 68);
		choose(waitForScreen(Act_ImagePick.class).getWindow().getDecorView(), "Add a button to right");
		choose(waitForScreen(Act_PickButton.class).getWindow().getDecorView(), "Lock the primary mouse button down");
		waitForScreen(ActHost_PCControl.class);
		device.close();
		ActHost_PCControl again = interactLive();
		// After a restart the added button is the fifth child; deleting it later leaves 6, so the
		// bar held 7 with it.
		assertEquals(67, ((ToolbarButton)again._toolbarBottom.getChildAt(4)).Id);
		click(again, 67);
		assertTrue(pc.shows(device, "left button down"));
		click(again, 67);
		assertTrue(pc.shows(device, "left button up"));
		longPress(again, 67);
		choose(waitForScreen(Act_ImagePick.class).getWindow().getDecorView(), "Delete this button");
		waitForScreen(ActHost_PCControl.class);
		assertEquals(6, again._toolbarBottom.getChildCount());
	}

	void longPress(Activity a, int buttonId) {
		for (View v : Device.views(a.getWindow().getDecorView()))
			if (v instanceof ToolbarButton && ((ToolbarButton)v).Id == buttonId) {
				v.performLongClick();
				// The step lets the system start the activity that the long press asked for; a
				// missing id fails the test.
				device.step();
				return;
			}
		throw new AssertionError("no button " + buttonId);
	}
}
