/*
 * Tests the webcam screen and the sound feature against the PC host Office-PC, reading that host's
 * console log, and also tests ListenLive directly. A ShadowAudioTrack listener collects every byte
 * written to any AudioTrack, so the tests can count or compare what would have played.
 */
package com.cybenex.PhoneMyPC;

import static com.cybenex.PhoneMyPC.GestureTest.ev;
import static com.cybenex.PhoneMyPC.LiveViewTest.changed;
import static com.cybenex.PhoneMyPC.LiveViewTest.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.cybenex.PhoneMyPC.Components.Buffer;
import com.cybenex.PhoneMyPC.Components.ListenLive;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/** The webcam and the PC's sound against a stand-in PC, and the player under the sound. */
public class CamAndSoundTest extends AppTest {
	final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * The listener is called for each AudioTrack write while it is registered; it takes the same
	 * lock as played().
	 */
	final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
		synchronized (played) { played.write(data, 0, data.length); }
	};

	int played() {
		synchronized (played) { return played.size(); }
	}

	@After
	public void unplug() {
		// The listener is registered statically, so it is removed after every test to keep later
		// tests from adding to this stream.
		ShadowAudioTrack.removeAudioDataListener(player);
	}

	@Test
	public void theWebcamShowsTheCameraPictureZoomsAndSavesIt() throws Exception {
		Console pc = new Console("office");
		ActHost_VideoSource cam = openFeature("Office-PC", "Webcam", ActHost_VideoSource.class);
		assertTrue(device.waitFor(() -> cam._view._content != null, 10000));
		// The immutable copy keeps the first frame fixed while the view's picture goes on
		// changing.
		Bitmap first = screen(cam).copy(Bitmap.Config.ARGB_8888, false);
		assertTrue("the picture is kept current", device.waitFor(() -> changed(first, screen(cam), 0, 0, 320, 240), 5000));
		cam._toolbarBottom.DoClick(13);
		choose(waitForScreen(Act_ImagePick.class).getWindow().getDecorView(), "Lowest");
		assertTrue(pc.shows(device, "camera at quality 0"));
		float scale = cam._view._scale;
		click(cam, 25);
		// One zoom press multiplies the view's scale by App.zoomFactor.
		assertEquals(scale * App.zoomFactor, cam._view._scale, 0.01f);
		click(cam, 61);
		// The saved JPEG must be as wide as the view's snapshot.
		assertEquals(cam._view.getSnapshot().getWidth(), saveSnapshotAs("cam-test").getWidth());
	}

	@Test
	public void theSoundButtonPlaysTheChosenSourceUntilPressedAgain() {
		ShadowAudioTrack.addAudioDataListener(player);
		Console pc = new Console("office");
		ActHost_PCControl live = (ActHost_PCControl)openFeature("Office-PC", "Interact Live", ActHost_PCControl.class);
		sound(live, pc);
		ActHost_PCLiveView view = (ActHost_PCLiveView)reopen("View Only", ActHost_PCLiveView.class);
		sound(view, pc);
		ActHost_VideoSource cam = (ActHost_VideoSource)reopen("Webcam", ActHost_VideoSource.class);
		sound(cam, pc);
		ActHost_PCControl again = (ActHost_PCControl)reopen("Interact Live", ActHost_PCControl.class);
		// Two fingers put down and held for 900 ms are expected to switch Interact Live to
		// ActHost_ViewVideoLive.
		again._view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, 200, 200));
		again._view.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN, 1, 200, 200, 240, 210));
		device.run(900);
		ActHost_ViewVideoLive video = waitForScreen(ActHost_ViewVideoLive.class);
		sound(video, pc);
	}

	Activity reopen(String feature, Class<? extends Activity> screen) {
		device.close();
		return openFeature("Office-PC", feature, screen);
	}

	/** Presses the sound button, first showing the hidden toolbars where it is on one. */
	void soundButton(Activity screen) {
		// Where button 63 exists but is not shown, button 68 is pressed first.
		for (android.view.View v : Device.views(screen.getWindow().getDecorView()))
			if (v instanceof com.cybenex.PhoneMyPC.Components.ToolbarButton && ((com.cybenex.PhoneMyPC.Components.ToolbarButton)v).Id == 63
				&& !Device.shown(v)) click(screen, 68);
		click(screen, 63);
	}

	void sound(Activity screen, Console pc) {
		soundButton(screen);
		choose(waitForScreen(Act_ImagePick.class).getWindow().getDecorView(), "Test Tone 440 Hz");
		// The PC's console must report the tone's format before any playback is counted.
		assertTrue(pc.shows(device, "sound from tone: 8000 Hz, 8 bit, 1 channel(s)"));
		int before = played();
		// At 8000 Hz, 8 bit and one channel, each sample is one byte, so 1600 new bytes are 0.2 s
		// of tone. The value before is taken first so that only bytes played after the choice
		// count.
		assertTrue("the tone plays", device.waitFor(() -> played() >= before + 1600, 5000));
		soundButton(screen);
		assertTrue(pc.shows(device, "sound stopped"));
		// Stopping the sound is expected to clear App.Audio.
		assertNull(App.Audio);
	}

	@Test
	public void thePlayerTakesItsFormatAndPlaysAMessagesBytes() {
		ShadowAudioTrack.addAudioDataListener(player);
		ListenLive stereo = new ListenLive(44100, true, true);
		assertEquals(44100, stereo.SampleRate);
		assertEquals(2, stereo.Channels);
		assertEquals(16, stereo.BitsPerSample);
		ListenLive mono = new ListenLive(8000, false, false);
		assertEquals(1, mono.Channels);
		assertEquals(8, mono.BitsPerSample);
		Buffer data = Buffer.GetBuffer(4);
		System.arraycopy(new byte[] {1, -128, 127, 0}, 0, data.data, 0, 4);
		// Only 3 of the 4 bytes count, and the signed bytes 1, -128 and 127 must reach the track
		// unchanged.
		data.size = 3;
		mono.write(Message.GetMessage(103, data));
		assertArrayEquals(new byte[] {1, -128, 127}, played.toByteArray());
		mono.destroy();
		// A second destroy must not throw, because destroy catches whatever stop and release
		// raise.
		mono.destroy();
		stereo.destroy();
	}
}
