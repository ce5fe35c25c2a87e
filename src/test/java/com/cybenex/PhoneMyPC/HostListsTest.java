/*
 * Opens the process, window and action screens of configured PCs and checks their effect outside
 * the app: on real processes, on a PC's Console log and on an action log file. Most tests start
 * something, open the screen through openFeature, wait for its rows, tap a row and choose from the
 * dialog. The toolbar tests check the button lists saved per screen in preferences.
 */
package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybenex.PhoneMyPC.Components.Buffer;
import com.cybenex.PhoneMyPC.Components.ToolbarButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Control Processes, Control Windows and Execute Actions against a stand-in PC. */
public class HostListsTest extends AppTest {

	@Test
	public void terminatingAProcessEndsItOnThePc() throws Exception {
		// The shell ignores the text after #, but it stays in the command line, where the row and
		// the dialog title below are found by it.
		Process p = new ProcessBuilder("sh", "-c", "sleep 611; exit # held, for the try").start();
		try {
			ActHost_ProcessList screen = openFeature("Office-PC", "Control Processes", ActHost_ProcessList.class);
			assertTrue(device.waitFor(() -> has(screen._view, "held, for the try"), 10000));
			// A message whose second line has no comma reaches the screen before the tap, and the
			// tap and Terminate below must still work.
			screen.onMessage(Message.GetMessage(50, bytes("1,1\na line without a comma")));
			tap(screen._view, "held, for the try");
			choose(dialog("-c sleep 611; exit # held, for the try"), "Terminate");
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		} finally {
			// The handle and a pkill by pattern end the sleep whether or not Terminate worked, so
			// no process outlives the test.
			p.destroyForcibly();
			new ProcessBuilder("pkill", "-f", "sleep 611").start().waitFor();
		}
		// A fresh screen, opened after every activity is closed, must list rows again without the
		// ended process.
		device.close();
		ActHost_ProcessList again = openFeature("Office-PC", "Control Processes", ActHost_ProcessList.class);
		assertTrue(device.waitFor(() -> rows(again._view) > 0, 10000));
		assertFalse(has(again._view, "held, for the try"));
	}

	@Test
	public void aPriorityChoiceRenicesTheProcess() throws Exception {
		Process p = new ProcessBuilder("sleep", "612").start();
		try {
			ActHost_ProcessList screen = openFeature("Office-PC", "Control Processes", ActHost_ProcessList.class);
			assertTrue(device.waitFor(() -> has(screen._view, "sleep 612"), 10000));
			tap(screen._view, "sleep 612");
			choose(dialog("Set Priority..."), "Set Priority...");
			choose(dialog("Below Normal"), "Below Normal");
			// Below Normal must leave the process with a nice value of 5.
			assertTrue(device.waitFor(() -> nice(p.pid()).equals("5"), 10000));
		} finally {
			p.destroyForcibly();
		}
	}

	static Buffer bytes(String s) {
		Buffer b = Buffer.GetBuffer(s.length());
		// size is set to the string's length and the bytes are copied from getBytes; the two match
		// only while every character is one byte, as in ASCII.
		b.size = s.length();
		System.arraycopy(s.getBytes(), 0, b.data, 0, b.size);
		return b;
	}

	static String nice(long pid) {
		try {
			// ps prints only the nice value, with no header; any failure yields "", which waitFor
			// treats as not yet.
			Process ps = new ProcessBuilder("ps", "-o", "ni=", "-p", String.valueOf(pid)).start();
			return new String(ps.getInputStream().readAllBytes()).trim();
		} catch (Exception ex) {
			return "";
		}
	}

	@Test
	public void eachWindowCommandChangesTheWindowOnThePc() throws Exception {
		host("Window-PC", "demo", "secret", 9321);
		Console pc = new Console("Window-PC");
		ActHost_WindowList screen = openFeature("Window-PC", "Control Windows", ActHost_WindowList.class);
		assertTrue(device.waitFor(() -> rows(screen._view) == 4, 10000));
		// Each command is paired with the Console line it must produce. Show, Restore and Bring To
		// Front all leave the window normal, and Close removes it, so the reopened list has 3
		// rows, not 4.
		String[][] commands = {{"Hide", "File Explorer is now hidden"}, {"Show", "File Explorer is now normal"},
			{"Minimize", "File Explorer is now minimised"}, {"Maximize", "File Explorer is now maximised"},
			{"Restore", "File Explorer is now normal"}, {"Bring To Front", "File Explorer is now normal"}, {"Close", "closed File Explorer"}};
		for (String[] c : commands) {
			tap(screen._view, "File Explorer");
			choose(dialog("Modify File Explorer"), c[0]);
			assertTrue(c[0], pc.shows(device, c[1]));
		}
		device.close();
		ActHost_WindowList again = openFeature("Window-PC", "Control Windows", ActHost_WindowList.class);
		assertTrue(device.waitFor(() -> rows(again._view) == 3, 10000));
		assertFalse(has(again._view, "File Explorer"));
	}

	@Test
	public void tappingAnActionRunsItOnThePc() throws Exception {
		File out = new File("/tmp/pchost-actions.log");
		// Only growth past the earlier length shows that this tap ran the action.
		long before = out.length();
		ActHost_Actions screen = openFeature("Office-PC", "Execute Actions", ActHost_Actions.class);
		assertTrue(device.waitFor(() -> rows(screen._view) == 3, 10000));
		tap(screen._view, "Say Hello");
		assertTrue(device.waitFor(() -> out.length() > before, 10000));
		assertTrue(new String(Files.readAllBytes(out.toPath())).endsWith("Hello from the PC host\n"));
	}

	@Test
	public void aPcWithoutActionsSaysSo() throws Exception {
		// /dev/null as the actions file gives a PC with no actions.
		host("Plain-PC", "demo", "secret", 9322, "--actions", "/dev/null");
		openFeature("Plain-PC", "Execute Actions", ActHost_Actions.class);
		assertTrue(device.waitFor(() -> "No actions available.".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/**
	 * Parallel arrays: index i pairs a feature's name with the screen class it opens.
	 */
	static final String[] LIST_FEATURES = {"Control Processes", "Control Windows", "Execute Actions"};
	static final Class<?>[] LIST_SCREENS = {ActHost_ProcessList.class, ActHost_WindowList.class, ActHost_Actions.class};

	android.app.Activity openListFeature(int i) {
		return openFeature("Office-PC", LIST_FEATURES[i], LIST_SCREENS[i].asSubclass(android.app.Activity.class));
	}

	@Test
	public void theToolbarOfTheListScreensKeepsAddedAndDeletedButtons() {
		for (int i = 0; i < 3; i++) {
			android.app.Activity screen = openListFeature(i);
			// Deleting button 7 on each of the three screens must leave 64|60 saved under that
			// screen's key.
			modifyToolbar(screen, 7, "Delete this button");
			assertEquals("64|60", saved(screen));
			device.close();
		}
		ActHost_ProcessList screen = openFeature("Office-PC", "Control Processes", ActHost_ProcessList.class);
		modifyToolbar(screen, 60, "Add a button to left");
		waitForScreen(Act_PickButton.class);
		// The phone turns while the button picker is open; the pick must still reach the process
		// list, which saves 64|7|60 and shows 7 between the other two.
		device.turn();
		choose(waitForScreen(Act_PickButton.class).getWindow().getDecorView(), "Open Settings");
		waitForScreen(ActHost_ProcessList.class);
		assertEquals("64|7|60", saved(screen));
		assertEquals(3, screen._toolbarBottom.getChildCount());
		assertEquals(7, ((ToolbarButton)screen._toolbarBottom.getChildAt(1)).Id);
	}

	@Test
	public void afterATurnTheListScreensShowTheirToolbarAndItWorks() {
		turnThenOpenHelp(openListWith("Office-PC"));
		for (int i = 0; i < 3; i++) turnThenOpenHelp(openListFeature(i));
	}

	void turnThenOpenHelp(android.app.Activity screen) {
		device.turn();
		click(screen, 64);
		waitForScreen(Act_Help.class);
		device.close();
	}

	static String saved(android.app.Activity screen) {
		String key = screen instanceof ActHost_ProcessList ? "PhoneMyPC.ProcessList" : screen instanceof ActHost_WindowList
			? "PhoneMyPC.WindowList" : "PhoneMyPC.Actions";
		// The key gets the suffix _1; a screen with nothing saved reads as "".
		return PcListTest.prefs().getString(key + "_1", "");
	}
}
