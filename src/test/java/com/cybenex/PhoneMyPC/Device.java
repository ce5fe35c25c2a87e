package com.cybenex.PhoneMyPC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part for the start and the tests: starts the activities that intents
 * ask for, runs their lifecycles as the back stack changes, hands results back, gives SurfaceViews
 * their screen while they are visible, and tells what the screen shows.
 */
public class Device {

	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		int requestCode;
		boolean stopped;
	}

	final ArrayList<Entry> stack = new ArrayList<Entry>();
	/** Every activity started, in order. */
	final ArrayList<Activity> history = new ArrayList<Activity>();

	public Activity launch(Class<? extends Activity> cls) {
		return start(new Intent(RuntimeEnvironment.getApplication(), cls), -1);
	}

	/** The last started activity of that class. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T last(Class<T> cls) {
		for (int i = history.size() - 1; i >= 0; i--) if (cls.isInstance(history.get(i))) return (T)history.get(i);
		return null;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
	}

	Activity start(Intent intent, int requestCode) {
		Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) below.controller.pause();
		Entry e = new Entry();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
			e.controller = Robolectric.buildActivity(cls, intent);
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
		e.activity = e.controller.get();
		history.add(e.activity);
		e.requestCode = requestCode;
		stack.add(e);
		e.controller.setup().windowFocusChanged(true);
		if (below != null) below.controller.windowFocusChanged(false);
		if (below != null && !e.activity.getWindow().isFloating()) {
			surfaces(below.activity, false);
			below.controller.stop();
			below.stopped = true;
		}
		idle();
		surfaces(e.activity, true);
		return e.activity;
	}

	/** One turn of the main thread, then the system's answer to started and finished activities. */
	public void step() {
		idle();
		// An activity that starts another and finishes goes after the new one is on top.
		ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
		if (next != null) start(next.intent, next.requestCode);
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (!e.activity.isFinishing()) continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (!e.stopped) surfaces(e.activity, false);
			e.controller.pause().stop().destroy();
			if (!wasTop || stack.isEmpty()) continue;
			Entry caller = stack.get(stack.size() - 1);
			if (e.requestCode >= 0) {
				ShadowActivity s = shadowOf(e.activity);
				shadowOf(caller.activity).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
			}
			if (caller.stopped) caller.controller.restart();
			caller.stopped = false;
			caller.controller.resume().windowFocusChanged(true);
			idle();
			surfaces(caller.activity, true);
		}
		// a short pause, so that the main thread runs about as often as Android's would
		LockSupport.parkNanos(100000);
	}

	/** Runs the device until cond holds, at most timeoutMs; returns whether it held. */
	public boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			step();
			if (cond.getAsBoolean()) return true;
		}
		return false;
	}

	public void run(long ms) {
		waitFor(() -> false, ms);
	}

	public void pressKey(int keyCode) {
		Activity a = top();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		step();
	}

	/** Turns the phone: Android hands the new configuration to the top activity, as its manifest's configChanges say. */
	public void turn() {
		boolean land = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
		stack.get(stack.size() - 1).controller.configurationChange();
		step();
	}

	/** Sends the app to the background, as the home button does, and brings it back. */
	public void home() {
		Entry e = stack.get(stack.size() - 1);
		e.controller.windowFocusChanged(false).pause();
		surfaces(e.activity, false);
		e.controller.stop();
		e.stopped = true;
	}

	public void returnToApp() {
		Entry e = stack.get(stack.size() - 1);
		e.controller.restart().resume().windowFocusChanged(true);
		e.stopped = false;
		idle();
		surfaces(e.activity, true);
	}

	/** Destroys every activity, as when the process ends. */
	public void close() {
		while (!stack.isEmpty()) {
			Entry e = stack.remove(stack.size() - 1);
			if (!e.stopped) surfaces(e.activity, false);
			e.controller.pause().stop().destroy();
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void surfaces(Activity a, boolean show) {
		for (View v : views(a.getWindow().getDecorView())) {
			if (!(v instanceof SurfaceView)) continue;
			ShadowScreenSurface.Screen s = ((ShadowScreenSurface)Shadow.extract(v)).screen;
			if (show && s.bitmap == null && v.getWidth() > 0) s.create(v.getWidth(), v.getHeight());
			else if (!show && s.bitmap != null) s.destroy();
		}
	}

	/** The view and all below it, in drawing order. */
	static ArrayList<View> views(View root) {
		ArrayList<View> out = new ArrayList<View>();
		out.add(root);
		if (root instanceof ViewGroup)
			for (int j = 0; j < ((ViewGroup)root).getChildCount(); j++) out.addAll(views(((ViewGroup)root).getChildAt(j)));
		return out;
	}

	static boolean shown(View v) {
		for (; v != null; v = v.getParent() instanceof View ? (View)v.getParent() : null)
			if (v.getVisibility() != View.VISIBLE) return false;
		return true;
	}

	public static ArrayList<Dialog> dialogs() {
		ArrayList<Dialog> out = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(d);
		return out;
	}

	/** The texts that the top activity and every dialog show, in screen order. */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		sb.append("[").append(a.getClass().getSimpleName()).append("] ").append(a.getTitle()).append('\n');
		texts(a.getWindow().getDecorView(), sb);
		for (Dialog d : dialogs()) {
			sb.append("[dialog]\n");
			texts(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	static void texts(View root, StringBuilder sb) {
		for (View v : views(root))
			if (v instanceof TextView && shown(v) && ((TextView)v).getText().length() > 0)
				sb.append("  ").append(((TextView)v).getText()).append('\n');
	}

	/** A picture of the window: the views, each surface's screen, and the dialogs on top. */
	public Bitmap screenshot() {
		View decor = top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		decor.draw(c);
		for (View v : views(decor)) {
			if (!(v instanceof SurfaceView)) continue;
			Bitmap s = ((ShadowScreenSurface)Shadow.extract(v)).screen.bitmap;
			if (s != null) c.drawBitmap(s, at(v)[0], at(v)[1], null);
			ViewGroup parent = (ViewGroup)v.getParent();
			for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++) drawAt(c, parent.getChildAt(i));
		}
		for (Dialog d : dialogs()) {
			View dv = d.getWindow().getDecorView();
			c.save();
			c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		return b;
	}

	static int[] at(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		return xy;
	}

	static void drawAt(Canvas c, View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		c.save();
		c.translate(at(v)[0], at(v)[1]);
		v.draw(c);
		c.restore();
	}

	public void savePng(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
