/*
 * Builds a bottom Toolbar on a Help activity, with all buttons {7, 64, 60, 25} and the given
 * defaults, and drives it by hand. onLongClick and showButtonPalette ask for a picker, which the
 * listener records by class name, and pickResultAvailable feeds the picked index back. The saved
 * order is read back as text, for example "7|64|25".
 */
package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cybenex.PhoneMyPC.Components.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** The toolbar's rules: the three states of a pick, and the button order it keeps. */
public class ToolbarTest extends AppTest {
	final ArrayList<String> calls = new ArrayList<String>();

	Toolbar toolbar(int[] defaults) {
		Activity a = Robolectric.buildActivity(Act_Help.class).setup().get();
		Toolbar t = new Toolbar(a, "Test", Toolbar.BOTTOM, new int[] {7, 64, 60, 25}, defaults);
		t.setOnClickListener(new Toolbar.OnClickListener() {
			public boolean onClick(int id) { calls.add("click " + id); return true; }
			public void onLongClick(Toolbar toolbar, Class<?> picker) { calls.add(picker.getSimpleName()); }
		});
		return t;
	}

	static String saved() {
		return PcListTest.prefs().getString("Test_" + Toolbar.BOTTOM, "");
	}

	@Test
	public void aPlaceThenAButtonAddsItBesideThePressedOne() {
		Toolbar t = toolbar(new int[] {7, 64});
		t.onLongClick((com.cybenex.PhoneMyPC.Components.ToolbarButton)t.getChildAt(1));
		t.pickResultAvailable(1);
		assertEquals("[Act_ImagePick, Act_PickButton]", calls.toString());
		// Place 1 put the new button right of the pressed 64. The button pick indexes the full
		// list {7, 64, 60, 25}, so 3 gives 25.
		t.pickResultAvailable(3);
		assertEquals("7|64|25", saved());
		t.onLongClick((com.cybenex.PhoneMyPC.Components.ToolbarButton)t.getChildAt(0));
		t.pickResultAvailable(0);
		// Place 0 puts the button left of the pressed 7, and index 2 gives 60.
		t.pickResultAvailable(2);
		assertEquals("60|7|64|25", saved());
	}

	@Test
	public void deletingRemovesThePressedButton() {
		Toolbar t = toolbar(new int[] {7, 64, 60});
		t.onLongClick((com.cybenex.PhoneMyPC.Components.ToolbarButton)t.getChildAt(1));
		t.pickResultAvailable(2);
		assertEquals("7|60", saved());
		// A new toolbar under the same key builds its two buttons from the saved "7|60" and not
		// from the three defaults.
		assertEquals(2, toolbar(new int[] {7, 64, 60}).getChildCount());
	}

	@Test
	public void aPalettePickClicksThatButton() {
		Toolbar t = toolbar(new int[] {7});
		t.showButtonPalette();
		assertEquals("[Act_PickButton]", calls.toString());
		// A palette pick of 3 clicks button 25 and saves nothing.
		t.pickResultAvailable(3);
		assertEquals("[Act_PickButton, click 25]", calls.toString());
		assertEquals("", saved());
	}
}
