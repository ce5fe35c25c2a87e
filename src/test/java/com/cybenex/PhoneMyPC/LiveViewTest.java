/*
 * Drives the app's live-desktop screens (ActHost_PCControl, ActHost_PCLiveView and
 * ActHost_ViewVideoLive) with taps, gestures and keys, and checks both sides of each action: the
 * line the PcHost process prints on its console, and the pixels the app draws. The picture is read
 * from the bitmap that ShadowScreenSurface gives each SurfaceView, and near and changed compare it
 * with the two monitor colours PcHost paints. Most tests first call interactLive, which opens a PC
 * from the list and returns only once a frame is drawn. The connection-loss tests instead pause a
 * host process with kill -STOP and later kill it.
 */
package com.cybenex.PhoneMyPC;

import static com.cybenex.PhoneMyPC.GestureTest.ev;
import static com.cybenex.PhoneMyPC.GestureTest.fingers;
import static com.cybenex.PhoneMyPC.GestureTest.points;
import static com.cybenex.PhoneMyPC.GestureTest.seq;
import static com.cybenex.PhoneMyPC.GestureTest.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.cybenex.PhoneMyPC.Components.Toolbar;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** Interact Live, View Only and the video window against a stand-in PC. */
public class LiveViewTest extends AppTest {

	/** The picture on the screen of the activity's surface. */
	static Bitmap screen(Activity a) {
		// Takes the first SurfaceView in the window's view tree. Its bitmap is null until the
		// surface is created and again after it is destroyed, so callers test for null before
		// reading pixels.
		for (View v : Device.views(a.getWindow().getDecorView()))
			if (v instanceof SurfaceView) return ((ShadowScreenSurface)Shadow.extract(v)).screen.bitmap;
		// A window without any SurfaceView also gives null.
		return null;
	}

	/** Whether the picture's pixel is near the colour, as JPEG keeps it. */
	static boolean near(Bitmap b, int x, int y, int rgb) {
		int p = b.getPixel(x, y);
		// Shifts 0, 8 and 16 pick blue, green and red, and alpha is ignored. Each channel may
		// differ by up to 24 to allow for JPEG loss. For example, MONITOR_1 has red 46, green 111
		// and blue 142. A pixel of 0x3A6F8E differs only in red, by 12, and counts as near;
		// 0x486F8E differs by 26 and does not.
		for (int shift = 0; shift <= 16; shift += 8)
			if (Math.abs(((p >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > 24) return false;
		return true;
	}

	/** Whether the pictures differ in the rectangle. */
	static boolean changed(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
		// Scans the half-open rectangle [left,right) x [top,bottom) and stops at the first pixel
		// of b that is not near a's pixel at the same place. Both bitmaps must cover the
		// rectangle, or getPixel throws.
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (!near(b, x, y, a.getPixel(x, y))) return true;
		return false;
	}

	/**
	 * These are the background colours PcHost paints on monitors 1 and 2. Pixel (4,4) lies above
	 * and to the left of the "Last input" text and of all four windows in their starting places,
	 * so there it shows the bare background of the streamed monitor.
	 */
	static final int MONITOR_1 = 0x2E6F8E, MONITOR_2 = 0x5B4A8B;

	/**
	 * Taps the named PC in the list, which leads to Interact Live, then waits up to 10 s for
	 * monitor 1's colour at (4,4). Callers therefore get an activity whose first frame is already
	 * drawn.
	 */
	ActHost_PCControl interactLive(String pc) {
		Act_PCList list = openListWith(pc);
		tap(list._view, pc);
		ActHost_PCControl live = waitForScreen(ActHost_PCControl.class);
		assertTrue("the desktop shows", device.waitFor(() -> screen(live) != null && near(screen(live), 4, 4, MONITOR_1), 10000));
		return live;
	}

	@Test
	public void interactLiveShowsTheDesktopAndActsOnIt() {
		Console pc = new Console("office");
		ActHost_PCControl live = interactLive("Office-PC");
		// A single tap at (100,150) must reach PcHost as a left click at the same point, so at
		// this stage view coordinates equal desktop coordinates. The point lies in Notepad, which
		// spans 60..480 by 60..360.
		touch(live._view, ev(MotionEvent.ACTION_DOWN, 0, 100, 150), ev(MotionEvent.ACTION_UP, 0, 100, 150));
		assertTrue(pc.shows(device, "left click at (100,150) on Notepad - notes.txt"));
		device.run(1000);
		// The copy is a separate immutable bitmap, so frames drawn into the surface bitmap later
		// leave the reference untouched.
		Bitmap before = screen(live).copy(Bitmap.Config.ARGB_8888, false);
		device.pressKey(KeyEvent.KEYCODE_ENTER);
		device.pressKey(KeyEvent.KEYCODE_H);
		device.pressKey(KeyEvent.KEYCODE_I);
		assertTrue(pc.shows(device, "typed 'i'"));
		// The rectangle covers Notepad's text area, where PcHost draws typed lines from x 68 and
		// baseline 104. It leaves out the "Last input" line at the top, which changes with every
		// input anyway.
		assertTrue("the typing shows", device.waitFor(() -> changed(before, screen(live), 62, 86, 300, 320), 5000));
		// A tap followed by a second press at the same spot that then moves must reach PcHost as a
		// held left button: down at (100,150) and up where the finger lifts, (130,160). Two clicks
		// would not satisfy the check.
		touch(live._view, ev(MotionEvent.ACTION_DOWN, 0, 100, 150), ev(MotionEvent.ACTION_UP, 0, 100, 150), ev(MotionEvent.ACTION_DOWN, 0, 100, 150));
		touch(live._view, ev(MotionEvent.ACTION_MOVE, 0, 130, 160), ev(MotionEvent.ACTION_UP, 0, 130, 160));
		assertTrue(pc.shows(device, "left button down at (100,150)") && pc.shows(device, "left button up at (130,160)"));
		click(live, 2);
		// Only the start of the line is matched, so the y that the pointer lands on is left open.
		assertTrue(pc.shows(device, "pointer at (160,"));
		click(live, 2);
		// The second finger comes down at x 200 while the first is at 130, 70 apart. The fingers
		// then spread to 100 and 240, 140 apart, and the ratio 140/70 = 2 is the scale asserted
		// below.
		touch(live._view, ev(MotionEvent.ACTION_DOWN, 0, 100, 200), ev(MotionEvent.ACTION_MOVE, 0, 130, 200),
			ev(MotionEvent.ACTION_POINTER_DOWN, 1, 130, 200, 200, 200), ev(MotionEvent.ACTION_MOVE, 0, 100, 200, 240, 200),
			ev(MotionEvent.ACTION_POINTER_UP, 1, 100, 200, 240, 200), ev(MotionEvent.ACTION_UP, 0, 100, 200));
		assertEquals(2f, live._view._scale, 0.01f);
		// Button 25 zooms from the current scale by App.zoomFactor, so 2 becomes 2 × zoomFactor.
		click(live, 25);
		assertEquals(2f * App.zoomFactor, live._view._scale, 0.01f);
	}

	@Test
	public void threeFourAndFiveFingersActOnTheWindowUnderThemTheMonitorAndTheKeyboard() throws Exception {
		// PcHost keeps its windows in static fields, so running a separate process for Gesture-PC
		// keeps the maximise, move and size below off Office-PC's desktop.
		host("Gesture-PC", "demo", "secret", 9341);
		Console pc = new Console("Gesture-PC");
		View v = interactLive("Gesture-PC")._view;
		String notepad = "Notepad - notes.txt";
		MotionEvent[] land = fingers(MotionEvent.ACTION_DOWN, points(3, 150, 200)), lift = fingers(MotionEvent.ACTION_UP, points(3, 150, 200));
		// Three fingers sliding up by 30 maximise the window under them, Notepad, and PcHost
		// reports it at the landing point.
		touch(v, slide(3, 150, 200, 150, 170));
		assertTrue(pc.shows(device, "maximise " + notepad + " at (150,200)"));
		// A double three-finger tap restores that window.
		touch(v, seq(land, lift, land, lift));
		assertTrue(pc.shows(device, "restore " + notepad + " at (150,200)"));
		// A double tap whose second touch drags moves the window. The expected 90,80 is Notepad's
		// restored corner 60,60 plus 30,20, which is the travel from the first move's (170,200) to
		// (200,220).
		touch(v, seq(land, lift, land, ev(MotionEvent.ACTION_MOVE, 0, points(3, 170, 200)), ev(MotionEvent.ACTION_MOVE, 0, points(3, 200, 220)),
			fingers(MotionEvent.ACTION_UP, points(3, 200, 220))));
		assertTrue(pc.shows(device, "moved " + notepad + " to 90,80 420x300"));
		// After landing, the three fingers spread to 120, 200 and 280. The expected width 540 is
		// Notepad's 420 plus 120, and the height stays 300.
		float[] spread = {120, 200, 200, 200, 280, 200};
		touch(v, seq(land, ev(MotionEvent.ACTION_MOVE, 0, spread), fingers(MotionEvent.ACTION_UP, spread)));
		assertTrue(pc.shows(device, "sized " + notepad + " to 90,80 540x300"));
		touch(v, slide(3, 150, 200, 150, 230));
		assertTrue(pc.shows(device, "minimise " + notepad + " at (150,200)"));
		// PcHost logs its zero-based monitor index plus one, so this line means that four fingers
		// sliding left switched to index 1.
		touch(v, slide(4, 100, 300, 70, 300));
		assertTrue(pc.shows(device, "screen of monitor 2"));
		touch(v, seq(fingers(MotionEvent.ACTION_DOWN, points(5, 50, 300)), fingers(MotionEvent.ACTION_UP, points(5, 50, 300))));
		assertTrue(softKeyboardShown(v.getContext()));
	}

	@Test
	public void comingBackAfterTheKeepAliveDroppedTheConnectionLeadsBackToTheList() {
		// A keep-alive of 3 s is set, so leaving for the home screen drops the connection. The
		// wait of up to 10 s then holds until Act.context becomes null.
		setting("backgroundKeepAliveSeconds", "3");
		interactLive("Office-PC");
		device.home();
		assertTrue(device.waitFor(() -> Act.context == null, 10000));
		device.returnToApp();
		// Back from the returned screen must lead to the list, which gets 15 s to show Office-PC
		// again before it is tapped.
		device.pressKey(KeyEvent.KEYCODE_BACK);
		Act_PCList list = waitForScreen(Act_PCList.class);
		assertTrue(device.waitFor(() -> has(list._view, "Office-PC"), 15000));
		tap(list._view, "Office-PC");
		ActHost_PCControl again = waitForScreen(ActHost_PCControl.class);
		assertTrue(device.waitFor(() -> screen(again) != null && near(screen(again), 4, 4, MONITOR_1), 10000));
	}

	@Test
	public void theMonitorAndQualityPickersChangeWhatThePcSends() {
		Console pc = new Console("office");
		ActHost_PCControl live = interactLive("Office-PC");
		click(live, 3);
		// Picking "1" must make PcHost log monitor 2, because PcHost prints its zero-based index
		// plus one.
		choose(waitForScreen(Act_ImagePick.class).getWindow().getDecorView(), "1");
		assertTrue(pc.shows(device, "screen of monitor 2"));
		assertTrue(device.waitFor(() -> near(screen(live), 4, 4, MONITOR_2), 10000));
		// The same tap as before now lands at (900,150). Monitor 2 spans desktop x 800..1599, and
		// File Explorer at 860..1360 by 80..420 covers the point.
		touch(live._view, ev(MotionEvent.ACTION_DOWN, 0, 100, 150), ev(MotionEvent.ACTION_UP, 0, 100, 150));
		assertTrue(pc.shows(device, "left click at (900,150) on File Explorer"));
		click(live, 68);
		click(live, 13);
		// "Highest" must reach PcHost as quality 4, the top of its five JPEG levels, 0 to 4.
		choose(waitForScreen(Act_ImagePick.class).getWindow().getDecorView(), "Highest");
		assertTrue(pc.shows(device, "monitor 2 at quality 4"));
	}

	@Test
	public void theSnapshotButtonSavesTheScreenAsAJpeg() throws Exception {
		interactLive("Office-PC");
		device.pressKey(KeyEvent.KEYCODE_CAMERA);
		// The saved picture went through JPEG, so its (4,4) is compared with near rather than for
		// equality.
		assertTrue(near(saveSnapshotAs("office-test"), 4, 4, MONITOR_1));
	}

	@Test
	public void losingTheConnectionGreysThePictureAndSaysSo() throws Exception {
		host("Lost-PC", "demo", "secret", 9331);
		ActHost_PCControl live = interactLive("Lost-PC");
		// Destroying the first process in extraHosts ends the PC side of the connection while the
		// desktop is showing.
		extraHosts.get(0).destroy();
		dialog("The connection to the PC has been lost.");
		int p = live._view._content.getPixel(4, 4);
		// Red and blue must agree within 8, which holds for a grey pixel. Monitor 1's own colour
		// has red 46 and blue 142, 96 apart, so an ungreyed picture fails this check.
		assertEquals((p >> 16) & 0xFF, p & 0xFF, 8);
	}

	/** Opens the feature of a new PC, whose stand-in stops answering once the app is connected. */
	Process connectAndFreeze(String pc, int port, String feature) throws Exception {
		host(pc, "demo", "secret", port);
		longPress(openListWith(pc)._view, pc);
		tap((ListView)waitForScreen(Act_FeatureList.class).findViewById(R.id.feature_list), feature);
		// Polls Net's state up to 100 times, 100 ms apart, so for about 10 s at most. The host is
		// then frozen whether or not that state was reached.
		for (int i = 0; i < 100 && Net.GetState() != Net.STATE_CONNECTED_TO_HOST; i++) Thread.sleep(100); // the screens wait
		return freeze();
	}

	/** Stops the last stand-in PC, so that it answers nothing more. */
	Process freeze() throws Exception {
		Process host = extraHosts.get(extraHosts.size() - 1);
		// kill -STOP pauses the process. Its sockets stay open but it reads and writes nothing, so
		// the app sees a connection that neither answers nor closes.
		new ProcessBuilder("kill", "-STOP", String.valueOf(host.pid())).start().waitFor();
		return host;
	}

	/** The screen, once the PC that answers nothing has gone away and the app says so. */
	<T extends Activity> T lost(Process host, Class<T> screen) {
		T shown = waitForScreen(screen);
		// Kills the paused process only after the screen is up, so the loss is seen on that
		// screen. The dialog text must then appear.
		host.destroyForcibly();
		dialog("The connection to the PC has been lost.");
		return shown;
	}

	/**
	 * Holds two fingers still at (200,200) and (240,210) for 900 ms of device time between the
	 * second finger's down and up. Because the fingers do not move, no pinch or pan is seen.
	 */
	void twoFingerLongPress(View v) {
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, 200, 200));
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN, 1, 200, 200, 240, 210));
		device.run(900);
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP, 1, 200, 200, 240, 210));
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 0, 200, 200));
	}

	@Test
	public void aConnectionLostBeforeTheFirstFrameIsToldOnEachLiveScreenAndClosesInteractLive() throws Exception {
		Throwable[] crash = {null};
		// The handler keeps the last uncaught exception of any thread. The assertion at the end
		// needs it still null after all three losses, and finally puts the default back to null.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e); // a phone ends the app
		try {
			ActHost_PCControl live = lost(connectAndFreeze("Early-PC", 9332, "Interact Live"), ActHost_PCControl.class);
			assertTrue(device.waitFor(live::isFinishing, 5000));
			// The loss dialog is dismissed and the device closed before the next PC is opened, so
			// each part starts anew.
			Utility.DismissDialogs();
			device.close();
			lost(connectAndFreeze("Early-PC", 9333, "View Only"), ActHost_PCLiveView.class);
			Utility.DismissDialogs();
			device.close();
			// The third part uses a fresh port and freezes the host only after the desktop shows,
			// so the loss comes on the video window opened from it.
			host("Early-PC", "demo", "secret", 9334);
			View desktop = interactLive("Early-PC")._view;
			Process frozen = freeze();
			twoFingerLongPress(desktop);
			lost(frozen, ActHost_ViewVideoLive.class);
			device.run(500);
			assertEquals(null, crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void viewOnlyShowsTheDesktopAtItsOwnQualitySwitchesByPickerOrFourFingersAndSavesIt() throws Exception {
		// The two qualities are set apart, so PcHost's "quality 4" line proves that View Only uses
		// viewliveQuality and not interactQuality.
		setting("viewliveQuality", "4");
		setting("interactQuality", "0");
		Console pc = new Console("studio");
		ActHost_PCLiveView view = openFeature("Studio-PC", "View Only", ActHost_PCLiveView.class);
		assertTrue(pc.shows(device, "monitor 1 at quality 4"));
		assertTrue(device.waitFor(() -> screen(view) != null && near(screen(view), 4, 4, MONITOR_1), 10000));
		click(view, 3);
		choose(waitForScreen(Act_ImagePick.class).getWindow().getDecorView(), "1");
		assertTrue(device.waitFor(() -> near(screen(view), 4, 4, MONITOR_2), 10000));
		click(view, 61);
		assertTrue(near(saveSnapshotAs("view-test"), 4, 4, MONITOR_2));
		// Four fingers sliding up by 30 must bring monitor 1's colour back.
		touch(view._view, slide(4, 100, 300, 100, 270));
		assertTrue(device.waitFor(() -> near(screen(view), 4, 4, MONITOR_1), 10000));
	}

	@Test
	public void aTwoFingerLongPressOpensTheVideoOfThatRegion() {
		Console pc = new Console("office");
		twoFingerLongPress(interactLive("Office-PC")._view);
		ActHost_ViewVideoLive video = waitForScreen(ActHost_ViewVideoLive.class);
		// PcHost centres a 320x240 region on the first finger's (200,200): x 200 − 160 = 40 and y
		// 200 − 120 = 80.
		assertTrue(pc.shows(device, "video of the region at (40,80)"));
		// The fit scale set once the content arrives is the base that the zoom button then
		// multiplies.
		assertTrue(device.waitFor(() -> video._view._content != null && video._view._scale > 0.01f, 10000)); // drawn to fit
		float fit = video._view._scale;
		video._toolbarBottom.DoClick(25);
		device.run(300);
		assertEquals(fit * App.zoomFactor, video._view._scale, 0.01f);
		// These three toolbars start hidden. Button 68 must show all of them, and a second click
		// must hide them again.
		Toolbar[] hidden = {video._toolbarTop, video._toolbarLeft, video._toolbarRight};
		click(video, 68);
		for (Toolbar t : hidden) assertTrue(LiveToolbarTest.visible(t));
		click(video, 68);
		for (Toolbar t : hidden) assertFalse(LiveToolbarTest.visible(t));
	}
}
