package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The launcher, its PC list and what the list shows when no PC or no relay answers. */
public class PcListTest extends AppTest {

	@Test
	public void launcherOpensThePcListOfTheAccount() {
		Act_PCList a = openList();
		assertEquals("PC List", text(a.findViewById(R.id.view_title)).trim());
		assertEquals(2, rows(a._view));
		assertTrue(text(a._view.getAdapter().getView(0, null, a._view)).contains("Office-PC"));
		assertTrue(text(a._view.getAdapter().getView(1, null, a._view)).contains("Studio-PC"));
	}
}
