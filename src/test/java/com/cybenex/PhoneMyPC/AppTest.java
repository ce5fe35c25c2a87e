package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cybenex.PhoneMyPC.Components.ToolbarButton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the tests: the app on the Device, against the stand-ins that stubs/start.sh runs
 * (Office-PC and Studio-PC on the account demo / secret).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreenSurface.class)
public abstract class AppTest {
	static boolean s_standIns = false;

	Device device = new Device();
	final ArrayList<Process> extraHosts = new ArrayList<Process>();

	@Before
	public void standIns() throws Exception {
		if (!s_standIns) startStandIns();
		s_standIns = true;
		login("demo", "secret");
	}

	@After
	public void close() {
		Utility.DismissDialogs();
		device.close();
		App.resetHost(true);
		App.SecurePasswordEntered = false;
		KeyState.modAlt = KeyState.modCtrl = KeyState.modShift = KeyState.modWin = KeyState.UP;
		KeyState.KeyListener = null;
		for (Process p : extraHosts) p.destroy();
	}

	/** Starts one more stand-in PC host for this test; its console goes to stubs/NAME.log. */
	void host(String name, String user, String password, int port, String... options) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList("java", "stubs/PcHost.java", name, user, password, String.valueOf(port)));
		cmd.addAll(Arrays.asList(options));
		File log = new File("stubs/" + name + ".log");
		log.delete();
		extraHosts.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start());
		assertTrue(name + " announced", new Console(name).shows(device, "announced to the relay"));
	}

	static void startStandIns() throws Exception {
		assertTrue("bash stubs/start.sh", new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start().waitFor() == 0);
	}

	static void login(String user, String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("userName", user).putString("password", password).commit();
	}

	static void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	/** Launches the app and waits until its PC list shows rows or a dialog. */
	Act_PCList openList() {
		Act_PCList a = (Act_PCList)device.launch(Act_PCList.class);
		device.waitFor(() -> !Device.dialogs().isEmpty() || rows(a._view) > 0, 15000);
		return a;
	}

	static int rows(AbsListView v) {
		return v == null || v.getAdapter() == null ? 0 : v.getAdapter().getCount();
	}

	/** The row views of a list, as its adapter makes them. */
	static View row(AbsListView list, String text) {
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			if (text(v).contains(text)) return v;
		}
		throw new AssertionError("no row " + text + " in " + list);
	}

	static int position(AbsListView list, String text) {
		Adapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (text(a.getView(i, null, list)).contains(text)) return i;
		throw new AssertionError("no row " + text);
	}

	void tap(AbsListView list, String text) {
		int p = position(list, text);
		list.performItemClick(row(list, text), p, list.getAdapter().getItemId(p));
		device.step();
	}

	void longPress(AbsListView list, String text) {
		int p = position(list, text);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, text), p, p);
		device.step();
	}

	static String text(View v) {
		StringBuilder sb = new StringBuilder();
		for (View c : Device.views(v))
			if (c instanceof TextView && Device.shown(c)) sb.append(((TextView)c).getText()).append('\n');
		return sb.toString();
	}

	/** Waits for a dialog that shows the text, and returns it. */
	Dialog dialog(String shows) {
		Dialog[] found = new Dialog[1];
		device.waitFor(() -> {
			for (Dialog d : Device.dialogs())
				if (text(d.getWindow().getDecorView()).contains(shows)) { found[0] = d; return true; }
			return false;
		}, 15000);
		if (found[0] == null) throw new AssertionError("no dialog shows " + shows + "; the screen shows:\n" + device.describe());
		return found[0];
	}

	void press(Dialog d, String button) {
		for (View v : Device.views(d.getWindow().getDecorView()))
			if (v instanceof Button && Device.shown(v) && ((Button)v).getText().toString().equalsIgnoreCase(button)) {
				v.performClick();
				device.step();
				return;
			}
		throw new AssertionError("no button " + button);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T waitForScreen(Class<T> cls) {
		device.waitFor(() -> cls.isInstance(device.top()), 15000);
		if (!cls.isInstance(device.top())) throw new AssertionError("not on " + cls.getSimpleName() + " but:\n" + device.describe());
		return (T)device.top();
	}

	/** Launches the app and waits until its PC list shows the PC. */
	Act_PCList openListWith(String pc) {
		Act_PCList list = openList();
		device.waitFor(() -> has(list._view, pc), 10000);
		return list;
	}

	/** Opens a feature of a PC from the feature list, as a long press on the PC does. */
	<T extends Activity> T openFeature(String pc, String feature, Class<T> screen) {
		Act_PCList list = openListWith(pc);
		longPress(list._view, pc);
		Act_FeatureList features = waitForScreen(Act_FeatureList.class);
		tap((ListView)features.findViewById(R.id.feature_list), feature);
		return waitForScreen(screen);
	}

	static boolean has(AbsListView list, String text) {
		for (int i = 0; i < rows(list); i++) if (text(list.getAdapter().getView(i, null, list)).contains(text)) return true;
		return false;
	}

	/** Fingers on the view, then 600 ms for the gestures that wait. */
	void touch(View v, MotionEvent... events) {
		for (MotionEvent e : events) v.dispatchTouchEvent(e);
		device.run(600);
	}

	static boolean softKeyboardShown(Context c) {
		return shadowOf((InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	/** Touches a toolbar button of the screen, as a finger does. */
	void click(Activity a, int buttonId) {
		for (View v : Device.views(a.getWindow().getDecorView()))
			if (v instanceof ToolbarButton && ((ToolbarButton)v).Id == buttonId && Device.shown(v)) {
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
				v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
				device.step();
				return;
			}
		throw new AssertionError("no button " + buttonId);
	}

	/** Long-presses the toolbar button and picks an entry of the modify menu. */
	void modifyToolbar(Activity screen, int buttonId, String entry) {
		for (View v : Device.views(screen.getWindow().getDecorView()))
			if (v instanceof ToolbarButton && ((ToolbarButton)v).Id == buttonId) {
				v.performLongClick();
				device.step();
				choose(waitForScreen(Act_ImagePick.class).getWindow().getDecorView(), entry);
				device.step();
				return;
			}
		throw new AssertionError("no button " + buttonId);
	}

	/** Names the snapshot in Act_SaveFile, which a button has opened, and returns the saved picture. */
	Bitmap saveSnapshotAs(String name) throws Exception {
		new File("/sdcard").mkdirs(); // the device's storage
		File saved = new File("/sdcard/PhoneMyPC/" + name + ".jpg");
		saved.delete();
		Act_SaveFile save = waitForScreen(Act_SaveFile.class);
		((EditText)save.findViewById(R.id.filename)).setText(name);
		save.findViewById(R.id.btn_save).performClick();
		device.waitFor(() -> !(device.top() instanceof Act_SaveFile), 10000);
		byte[] b = Files.readAllBytes(saved.toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** Picks an entry of a shown menu or picker list. */
	void choose(Dialog d, String entry) {
		choose(d.getWindow().getDecorView(), entry);
	}

	void choose(View root, String entry) {
		for (View v : Device.views(root))
			if (v instanceof AbsListView && has((AbsListView)v, entry)) {
				tap((AbsListView)v, entry);
				return;
			}
		throw new AssertionError("no entry " + entry);
	}

	/** What a stand-in prints on its console from now on. */
	static class Console {
		final File file;
		final long from;

		Console(String log) {
			file = new File("stubs/" + log + ".log");
			from = file.length();
		}

		String text() {
			try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
				long start = f.length() < from ? 0 : from; // started anew
				byte[] b = new byte[(int)(f.length() - start)];
				f.seek(start);
				f.readFully(b);
				return new String(b, StandardCharsets.UTF_8);
			} catch (Exception ex) {
				return "";
			}
		}

		/** Runs the device until the console shows the text. */
		boolean shows(Device device, String s) {
			return device.waitFor(() -> text().contains(s), 10000);
		}
	}
}
