/*
 * Builds toolbar icon bitmaps from drawable resources at a size derived from App.toolbarSize and
 * caches each one by resource id in a static map shared by all instances. The constructor
 * recomputes the size, clears the cache when the size has changed, and preloads three lock overlay
 * bitmaps into static fields that LockingToolbarButton draws. Each icon is either decoded at its
 * stock 96 pixels or scaled from a 96-pixel source onto a new square of the current size.
 */
package com.cybenex.PhoneMyPC.Components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cybenex.PhoneMyPC.App;
import com.cybenex.PhoneMyPC.R;

import java.util.HashMap;

public class IconBuilder {

	static final int STOCK_SIZE = 96; // The default size of icons that we include
	public static Bitmap _lockOff = null;
	public static Bitmap _lockOn = null;
	public static Bitmap _lockLocked = null;
	static int _oldSize = 72;
	public static int IconSize = 72;
	private static HashMap<Integer, Bitmap> _cache = new HashMap<Integer, Bitmap>();

	Resources _resources = null;
	
	public IconBuilder(Resources resources) {
		_resources = resources;
		// For example, toolbarSize 1 gives 72 pixels and 2 gives 96, the stock size, which skips
		// scaling.
		IconSize = App.toolbarSize * 24 + 48;
		// Cached bitmaps have the old size, so a size change forces every icon to be rebuilt.
		if (IconSize != _oldSize) {
			_cache.clear();
			_oldSize = IconSize;
		}
		_lockOff = this.generateIcon(R.drawable.tb_lock_off);
		_lockOn = this.generateIcon(R.drawable.tb_lock_on);
		_lockLocked = this.generateIcon(R.drawable.tb_lock_locked);
	}
	
	public Bitmap generateIcon(int icon) {
		Bitmap bmIcon;
		if (_cache.containsKey(icon)) {
			bmIcon = _cache.get(icon);
		} else {
			if (IconSize != STOCK_SIZE) {
				bmIcon = Bitmap.createBitmap(IconSize, IconSize, Bitmap.Config.ARGB_4444);
				Canvas c = new Canvas(bmIcon);
				// The source rectangle assumes every icon resource is 96 by 96 pixels.
				Rect src = new Rect(0, 0, STOCK_SIZE, STOCK_SIZE);
				Rect dst = new Rect(0, 0, IconSize, IconSize);
				Bitmap b;
				if (App.ApiLevel < 4) {
					b = BitmapFactory.decodeResource(_resources, icon);
				} else {
					BitmapFactory.Options o = new BitmapFactory.Options();
					// Density scaling is turned off so the decoded pixels match the 96-pixel
					// source rectangle.
					o.inScaled = false;
					b = BitmapFactory.decodeResource(_resources, icon, o);
				}
				Paint p = new Paint();
				p.setFilterBitmap(true);
				c.drawBitmap(b, src, dst, p);
				// Only the scaled copy is kept; the full-size decode is freed once drawn.
				b.recycle();
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
				// Decoded at its native 96 pixels on any screen density, as the rescaled icons are.
				opts.inScaled = false;
				bmIcon = BitmapFactory.decodeResource(_resources, icon, opts);
			}
			// Entries stay until the next size change clears the map.
			_cache.put(icon, bmIcon);
		}
		return bmIcon;
	}
	
}
