package com.cybenex.PhoneMyPC;

import android.app.Dialog;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: the app as Android launches it, under Robolectric. App comes from the
 * manifest, then the launcher Act_PCList is created, started and resumed. The user name and
 * password given as -Dapp.user and -Dapp.password are first stored as Settings would. After
 * -Dapp.seconds (default 15) or once the list or a dialog shows, it prints what the screen shows
 * and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreenSurface.class)
public class Start {
	@Test
	public void start() throws Exception {
		String user = System.getProperty("app.user");
		if (user != null)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userName", user).putString("password", System.getProperty("app.password", "")).commit();
		Device device = new Device();
		device.launch(Act_PCList.class);
		long seconds = Long.parseLong(System.getProperty("app.seconds", "15"));
		device.waitFor(() -> !Device.dialogs().isEmpty() || listShown(device), seconds * 1000);
		device.run(500);
		System.out.println(device.describe());
		File png = new File("target/screen.png");
		device.savePng(png);
		System.out.println("window saved as " + png.getAbsolutePath());
		device.close();
	}

	static boolean listShown(Device device) {
		return device.top() instanceof Act_PCList && ((Act_PCList)device.top())._progress == null;
	}
}
