package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/** Connecting to a PC: the status steps, the feature list, hosted connections and the keep-alive. */
public class ConnectTest extends AppTest {

	@Test
	public void tappingAPcConnectsAndOpensInteractLive() throws Exception {
		Act_PCList list = openList();
		tap(list._view, "Office-PC");
		ActHost_PCControl live = waitForScreen(ActHost_PCControl.class);
		Act_Connect connect = device.last(Act_Connect.class);
		String steps = text(connect._rootLayout);
		assertTrue(steps, steps.contains("Connection\nSucceeded\nAuthenticating\nSucceeded"));
		assertEquals(4, Net.GetState());
		device.run(3000);
		System.out.println(device.describe());
		device.savePng(new File("target/live.png"));
	}
}
