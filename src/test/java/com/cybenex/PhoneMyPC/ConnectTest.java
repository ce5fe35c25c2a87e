/*
 * Tests connecting from the PC list: the status rows of Act_Connect, a refused password, every
 * feature-list row, the features button while connected, the relay route, the background
 * keep-alive timeout, and two relays listing one PC. AppTest ends any extra hosts started by host
 * after each test.
 */
package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;

/** Connecting to a PC: the status steps, the feature list, hosted connections and the keep-alive. */
public class ConnectTest extends AppTest {

	@Test
	public void tappingAPcConnectsAndOpensInteractLive() {
		Act_PCList list = openList();
		tap(list._view, "Office-PC");
		waitForScreen(ActHost_PCControl.class);
		String steps = text(device.last(Act_Connect.class)._rootLayout);
		// text joins the shown text views with newlines, so this checks that the four status rows
		// appear in this order.
		assertTrue(steps, steps.contains("Connection\nSucceeded\nAuthenticating\nSucceeded"));
		assertEquals(4, Net.GetState());
		assertFalse(Net.IsHostedConnection());
	}

	@Test
	public void theWrongPasswordForThePcEndsInCouldNotConnect() throws Exception {
		// This host accepts a different password from the account's, so authentication must fail.
		host("Locked-PC", "demo", "secret", 9311, "--auth-password", "older");
		Act_PCList list = openListWith("Locked-PC");
		tap(list._view, "Locked-PC");
		press(dialog("Could not connect to Locked-PC"), "OK");
		String steps = text(device.last(Act_Connect.class)._rootLayout);
		assertTrue(steps, steps.contains("Authenticating\nFailed"));
		assertTrue(device.waitFor(() -> device.top() == list, 5000));
	}

	/**
	 * FEATURES is paired by index with SCREENS: FEATURES[i] is the row tapped and SCREENS[i] the
	 * screen it must open, so both arrays must keep the same order.
	 */
	static final String[] FEATURES = {"Control Pad", "Interact Live", "View Only", "Execute Actions", "Control Processes", "Control Windows", "Webcam"};
	static final Class<?>[] SCREENS = {ActHost_MouseKeyboardControl.class, ActHost_PCControl.class, ActHost_PCLiveView.class,
		ActHost_Actions.class, ActHost_ProcessList.class, ActHost_WindowList.class, ActHost_VideoSource.class};

	@Test
	public void everyRowOfTheFeatureListConnectsAndOpensItsFeature() {
		for (int i = 0; i < FEATURES.length; i++) {
			// The first pass launches the app; later passes rely on Back from the feature screen
			// returning to the list.
			Act_PCList list = i == 0 ? openList() : waitForScreen(Act_PCList.class);
			device.waitFor(() -> rows(list._view) > 0, 10000);
			longPress(list._view, "Studio-PC");
			Act_FeatureList features = waitForScreen(Act_FeatureList.class);
			tap((ListView)features.findViewById(R.id.feature_list), FEATURES[i]);
			Activity screen = waitForScreen(SCREENS[i].asSubclass(Activity.class));
			// The connect screen must sit just below the feature screen in the history.
			assertEquals(Act_Connect.class, device.history.get(device.history.size() - 2).getClass());
			assertEquals(4, Net.GetState());
			device.pressKey(KeyEvent.KEYCODE_BACK);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void theFeaturesButtonWhileConnectedOpensTheFeatureDirectly() {
		Act_PCList list = openList();
		tap(list._view, "Office-PC");
		ActHost_PCControl live = waitForScreen(ActHost_PCControl.class);
		// Button 60 of the bottom toolbar is expected to open the feature list while connected.
		live._toolbarBottom.DoClick(60);
		device.step();
		Act_FeatureList features = waitForScreen(Act_FeatureList.class);
		tap((ListView)features.findViewById(R.id.feature_list), "Control Windows");
		waitForScreen(ActHost_WindowList.class);
		// Unlike in the loop above, no Act_Connect comes between the feature list and the window
		// list.
		assertTrue(device.history.get(device.history.size() - 2) instanceof Act_FeatureList);
	}

	@Test
	public void aPcWithoutDirectListenerIsReachedThroughTheRelay() throws Exception {
		host("Remote-PC", "demo", "secret", 9312, "--no-direct");
		Act_PCList list = openListWith("Remote-PC");
		tap(list._view, "Remote-PC");
		ActHost_PCControl live = waitForScreen(ActHost_PCControl.class);
		String steps = text(device.last(Act_Connect.class)._rootLayout);
		// A host started with --no-direct must be reached by the hosted route.
		assertTrue(steps, steps.contains("Trying Hosted Connection\nSucceeded\nAuthenticating\nSucceeded"));
		assertTrue(Net.IsHostedConnection());
		assertTrue("frames arrive", device.waitFor(() -> live._view._content != null, 10000));
		live._toolbarBottom.DoClick(63);
		// On a hosted connection, the sound button is expected to show this message and start no
		// audio.
		dialog("Preview Feature 'Audio' is currently unavailable on hosted connections");
		assertEquals(null, App.Audio);
	}

	@Test
	public void theWebcamIsUnavailableOnHostedConnections() throws Exception {
		host("Remote-PC", "demo", "secret", 9312, "--no-direct");
		// The webcam is refused on the connect screen, so the test waits there rather than on the
		// feature screen.
		openFeature("Remote-PC", "Webcam", Act_Connect.class);
		press(dialog("Preview Feature 'Webcam' is currently unavailable on hosted connections"), "OK");
		assertTrue(device.waitFor(() -> device.top() == device.last(Act_PCList.class), 10000));
	}

	@Test
	public void theBackgroundTimeoutDropsTheConnectionAndTheListConnectsAnew() {
		// One second of allowed background time makes the drop after Home come quickly.
		setting("backgroundKeepAliveSeconds", "1");
		Act_PCList list = openList();
		assertEquals(3, Net.GetState());
		device.home();
		// After the timeout, the state is 0 and the host list is empty; coming back must return to
		// state 3 with both PCs listed.
		assertTrue(device.waitFor(() -> Net.GetState() == 0 && Net.getHosts().length == 0, 5000));
		device.returnToApp();
		assertTrue(device.waitFor(() -> Net.GetState() == 3 && rows(list._view) == 2, 15000));
	}

	@Test
	public void aHostListedByTwoRelaysKeepsTheYoungerEntry() throws Exception {
		Process second = new ProcessBuilder("java", "stubs/RelayHub.java", "443", "127.0.0.2")
			.redirectErrorStream(true).redirectOutput(new java.io.File("stubs/relay2.log")).start();
		try {
			Console relay2 = new Console("relay2");
			assertTrue(relay2.shows(device, "listening"));
			// The pause puts time between the first relay's Studio-PC entry and the one that the
			// second relay gets.
			Thread.sleep(2000);
			host("Studio-PC", "demo", "secret", 9313, "--relay", "127.0.0.2:443");
			setting("lastServers", "localhost,127.0.0.2");
			openList();
			assertTrue(device.waitFor(() -> Net.GetState() == 3, 10000));
			// Studio-PC's port comes from the later host on 9313, while Office-PC, listed only
			// once, keeps 9301.
			assertEquals(9313, Net._hosts.get("Studio-PC").port);
			assertEquals(9301, Net._hosts.get("Office-PC").port);
		} finally {
			second.destroy();
		}
	}
}
