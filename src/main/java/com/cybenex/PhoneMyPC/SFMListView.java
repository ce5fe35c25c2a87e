/*
 * A ListView subclass whose addMenus hook accepts a Menu but adds nothing.
 */
package com.cybenex.PhoneMyPC;

import android.content.Context;
import android.view.Menu;
import android.widget.ListView;

public class SFMListView extends ListView {
	
	public SFMListView(Context context) {
		super(context);
	}

	public void addMenus(Menu menu) {
		return;
	}
}
