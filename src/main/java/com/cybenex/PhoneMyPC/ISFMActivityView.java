/*
 * Hooks a view exposes to its host activity: options menu, configuration change, teardown, and
 * whether to show a title.
 */
package com.cybenex.PhoneMyPC;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;

public interface ISFMActivityView {

	public void onCreateOptionsMenu(Menu menu);
	
	public void onOptionsMenuItemSelected(MenuItem item);
	
	public void onConfigChange(Configuration config);
	
	public void onDestroy();
	
	public boolean showTitle();
	
}
