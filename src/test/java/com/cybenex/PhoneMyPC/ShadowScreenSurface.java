/*
 * Gives every SurfaceView under Robolectric a holder backed by an ARGB_8888 bitmap. The view's
 * code registers its callbacks and draws through lockCanvas, and LiveViewTest reads the same
 * bitmap back as what is on screen.
 */
package com.cybenex.PhoneMyPC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in for the screen behind a SurfaceView, which Robolectric does not give one: a bitmap that
 * lockCanvas draws into. Device creates, sizes and destroys it as Android's window manager would.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurface extends ShadowSurfaceView {
	/**
	 * There is one Screen per shadowed view, and getHolder returns it each time, so the holder the
	 * view draws on is the one the tests read.
	 */
	final Screen screen = new Screen();

	@Implementation
	protected SurfaceHolder getHolder() {
		return screen;
	}

	public static class Screen implements SurfaceHolder {
		final ArrayList<Callback> callbacks = new ArrayList<Callback>();
		Bitmap bitmap = null;

		void create(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Callbacks are iterated over copies, so a callback that adds or removes itself during
			// notification does not disturb the loop. Every callback gets surfaceCreated before
			// any gets surfaceChanged with the size.
			for (Callback c : new ArrayList<Callback>(callbacks)) c.surfaceCreated(this);
			for (Callback c : new ArrayList<Callback>(callbacks)) c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
		}

		void destroy() {
			// Callbacks are told before the bitmap is dropped. Afterwards lockCanvas gives null
			// and getSurfaceFrame gives an empty Rect.
			for (Callback c : new ArrayList<Callback>(callbacks)) c.surfaceDestroyed(this);
			bitmap = null;
		}

		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		/**
		 * The field is read once, so the null check and the Canvas use the same bitmap. Drawing
		 * goes straight into that bitmap, which is why unlockCanvasAndPost has nothing to do and
		 * the dirty rectangle is ignored.
		 */
		public Canvas lockCanvas() { Bitmap b = bitmap; return b == null ? null : new Canvas(b); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) {}
		public Rect getSurfaceFrame() { Bitmap b = bitmap; return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight()); }
		public Surface getSurface() { return null; }
	}
}
