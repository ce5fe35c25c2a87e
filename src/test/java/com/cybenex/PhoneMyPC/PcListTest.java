/*
 * Launches Act_PCList and checks the first screens against the relay and host processes: the
 * sorted rows, the dialogs for an empty account, a missing relay and password protection, help,
 * toolbar editing, and that Settings values reach App's fields. Checks on the list wait up to 15 s
 * for two rows, because it fetches the PCs again after each return. The relay test stops and
 * restarts the relay process, and it restarts it once more in a finally block so that the tests
 * after it still find one.
 */
package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.cybenex.PhoneMyPC.Components.ToolbarButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first screens: the PC list, what it shows when no PC or no relay answers, the password prompt, help and Settings. */
public class PcListTest extends AppTest {

	@Test
	public void launcherOpensThePcListOfTheAccountSorted() {
		Act_PCList a = openList();
		assertEquals("PC List", text(a.findViewById(R.id.view_title)).trim());
		assertEquals(2, rows(a._view));
		// Row 0 must hold Office-PC and row 1 Studio-PC, which checks the alphabetical order.
		assertTrue(text(a._view.getAdapter().getView(0, null, a._view)).contains("Office-PC"));
		assertTrue(text(a._view.getAdapter().getView(1, null, a._view)).contains("Studio-PC"));
	}

	@Test
	public void noPcOnTheAccountOffersRetryAndSettings() {
		login("nobody", "nothing");
		openList();
		Dialog first = dialog("No PCs Found");
		press(first, "Retry");
		Dialog again = dialog("No PCs Found");
		// Retry must close the first dialog and show a new one, so the identity check proves the
		// retry ran, which the title alone could not.
		assertTrue(again != first);
		press(again, "Go to Settings");
		waitForScreen(Preferences.class);
	}

	@Test
	public void noRelayShowsTheNetworkErrorWhoseRetryConnects() throws Exception {
		// pkill matches the relay's full command line. The loop then waits until port 443 refuses
		// connections, so openList meets a relay that is really gone.
		new ProcessBuilder("pkill", "-f", "stubs/RelayHub.java").start().waitFor();
		while (relayAnswers()) Thread.sleep(50);
		try {
			openList();
			Dialog error = dialog("Network Error");
			Console relay = new Console("relay");
			// Both PCs must be announced at the relay before Retry is pressed, so Retry alone has
			// to lead to the filled list.
			startStandIns();
			assertTrue(relay.shows(device, "Office-PC announced") && relay.shows(device, "Studio-PC announced"));
			press(error, "Retry");
			Act_PCList a = (Act_PCList)device.top();
			assertTrue(device.waitFor(() -> rows(a._view) == 2, 15000));
		} finally {
			// Runs even when an assertion above fails.
			startStandIns();
		}
	}

	static boolean relayAnswers() {
		// A connection that succeeds is closed at once by try-with-resources. Any IOException,
		// such as a refused connection, counts as no answer.
		try (java.net.Socket s = new java.net.Socket("localhost", 443)) {
			return true;
		} catch (java.io.IOException ex) {
			return false;
		}
	}

	@Test
	public void backLeavesAndDropsTheConnection() {
		Act_PCList a = openList();
		// State 3 while the list shows, then state 0 with no hosts after Back, is what dropping
		// the connection means here.
		assertEquals(3, Net.GetState());
		device.pressKey(KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
		assertEquals(0, Net.GetState());
		assertEquals(0, Net.getHosts().length);
	}

	@Test
	public void passwordProtectionShowsTheListOnlyAfterTheRightPassword() {
		// commit writes synchronously, so the setting is stored before the launch reads it.
		prefs().edit().putBoolean("requirePassword", true).commit();
		Act_PCList a = (Act_PCList)device.launch(Act_PCList.class);
		enterPassword("wrong");
		assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// Steps the device once, so the finishing activity goes before the second launch.
		device.step();

		Act_PCList b = (Act_PCList)device.launch(Act_PCList.class);
		// The list stays empty until the password is accepted.
		assertEquals(0, rows(b._view));
		enterPassword("secret");
		assertTrue(device.waitFor(() -> rows(b._view) == 2, 15000));
	}

	void enterPassword(String password) {
		AlertDialog d = (AlertDialog)dialog("Password Protected");
		// Every EditText in the dialog gets the password, so the test does not depend on the
		// dialog's layout.
		for (View v : Device.views(d.getWindow().getDecorView()))
			if (v instanceof EditText) ((EditText)v).setText(password);
		press(d, "Ok");
	}

	@Test
	public void helpButtonShowsThePcListHelp() {
		Act_PCList a = openList();
		click(a, 64);
		Act_Help help = waitForScreen(Act_Help.class);
		assertEquals(a.getString(R.string.help_pclist), text(help.findViewById(R.id.text)).trim());
	}

	@Test
	public void theToolbarsLongPressAndPaletteEditAndClickItsButtons() {
		Act_PCList a = openList();
		modifyToolbar(a, 64, "Add a button to left");
		listed(a);
		choose(waitForScreen(Act_PickButton.class).getWindow().getDecorView(), "Display Help");
		listed(a);
		// The added Display Help button, id 64, goes to the left of the pressed 64. The saved
		// order therefore has three entries, and child 1 holds id 64.
		assertEquals("7|64|64", saved());
		assertEquals(64, ((ToolbarButton)a._toolbarBottom.getChildAt(1)).Id);
		click(a, 64);
		waitForScreen(Act_Help.class);
		device.close();

		Act_PCList again = openList();
		// Reopening builds three buttons from the saved string rather than from the defaults.
		assertEquals(3, again._toolbarBottom.getChildCount());
		modifyToolbar(again, 7, "Delete this button");
		listed(again);
		assertEquals("64|64", saved());
		// The search key opens the button palette, and a palette pick acts like a click on that
		// button: Open Settings leads to Preferences.
		device.pressKey(KeyEvent.KEYCODE_SEARCH);
		choose(waitForScreen(Act_PickButton.class).getWindow().getDecorView(), "Open Settings");
		waitForScreen(Preferences.class);
		listed(again);
	}

	/** Each return to the list connects anew a second later; waiting for it, as a user's pace does, leaves no connect pending. */
	void listed(Act_PCList a) {
		assertTrue(device.waitFor(() -> rows(a._view) == 2, 15000));
	}

	static String saved() {
		// The key is Act_PCList's TAG plus "_1", the same name-underscore form that ToolbarTest
		// reads as "Test_" plus Toolbar.BOTTOM.
		return prefs().getString(Act_PCList.TAG + "_1", "");
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingsStoreEachSettingWhereAppReadsItBack() {
		Act_PCList a = openList();
		click(a, 7);
		Preferences p = waitForScreen(Preferences.class);
		// Before editing, the stored default is "10".
		assertEquals("10", prefs().getString("wheelScrollSensitivity", null));
		((android.preference.EditTextPreference)p.findPreference("wheelScrollSensitivity")).setText("30");
		((android.preference.EditTextPreference)p.findPreference("backgroundKeepAliveSeconds")).setText("5");
		((android.preference.EditTextPreference)p.findPreference("zoomFactor")).setText("2");
		((android.preference.EditTextPreference)p.findPreference("toolbarTransparency")).setText("100");
		((android.preference.ListPreference)p.findPreference("viewliveQuality")).setValue("1");
		((android.preference.ListPreference)p.findPreference("interactQuality")).setValue("3");
		((android.preference.ListPreference)p.findPreference("touchPanMapping")).setValue("2");
		((android.preference.ListPreference)p.findPreference("toolbarSize")).setValue("2");
		((android.preference.ListPreference)p.findPreference("toolbarTopVisibility")).setValue("0");
		((android.preference.ListPreference)p.findPreference("panMarginColor")).setValue("4");
		((android.preference.ListPreference)p.findPreference("searchButtonMapping")).setValue("29");
		((android.preference.CheckBoxPreference)p.findPreference("toolbarWideButtons")).setChecked(true);
		((android.preference.CheckBoxPreference)p.findPreference("requirePassword")).setChecked(true);
		device.pressKey(KeyEvent.KEYCODE_BACK);
		waitForScreen(Act_PCList.class);
		// The stored 30 is read back as 70, which is 100 minus 30. WireTest's 0→99 and 150→1 fit
		// the same rule, kept within 1 to 99.
		assertEquals(70, App.wheelScrollSensitivity);
		assertEquals(5, App.backgroundKeepAliveSeconds);
		assertEquals(2f, App.zoomFactor, 0f);
		assertEquals(100, App.toolbarTransparency);
		assertEquals(1, App.viewliveQuality);
		assertEquals(3, App.interactQuality);
		assertEquals(2, App.touchPanMapping);
		assertEquals(2, App.toolbarSize);
		assertEquals(0, App.toolbarTopVisibility);
		assertEquals(4, App.panMarginColor);
		assertEquals(29, App.searchButtonMapping);
		assertTrue(App.toolbarWideButtons);
		assertTrue(App.requirePassword);
		device.waitFor(() -> rows(a._view) == 2, 10000);
		tap(a._view, "Office-PC");
		ActHost_PCControl live = waitForScreen(ActHost_PCControl.class);
		// The live view runs at 3, the interactQuality set above, and not at the viewliveQuality
		// of 1.
		assertEquals(3, live._view.getQuality());
		assertTrue(((View)live._toolbarTop.getParent()).getVisibility() == View.VISIBLE);
	}

	@Test
	public void withoutUserNameOrPasswordSettingsOpen() {
		// An empty password leads to Settings instead of the list.
		login("demo", "");
		device.launch(Act_PCList.class);
		waitForScreen(Preferences.class);
	}
}
