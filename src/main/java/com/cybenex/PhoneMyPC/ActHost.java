package com.cybenex.PhoneMyPC;

import com.cybenex.PhoneMyPC.Components.Toolbar;

/**
 * The base of the feature screens that run while connected to a PC. They rely on Act's keep-alive
 * timer and current context, and share the Show hidden toolbars button's rule.
 */
public class ActHost extends Act
{
	/**
	 * B_Toolbars toggles the top, left and right toolbars by their visibility settings. The bottom
	 * toolbar, which holds the button, is left alone so it stays reachable.
	 */
	static void showHiddenToolbars(Toolbar top, Toolbar left, Toolbar right)
	{
		showHidden(top, App.toolbarTopVisibility);
		showHidden(left, App.toolbarLeftVisibility);
		showHidden(right, App.toolbarRightVisibility);
	}

	/** TOOLBAR_SHOW_MENU hides or shows, TOOLBAR_SHOW_ALWAYS only shows; any other value leaves it. */
	static void showHidden(Toolbar toolbar, int visibility)
	{
		if (visibility == App.TOOLBAR_SHOW_MENU)
			toolbar.showHide(false);
		else if (visibility == App.TOOLBAR_SHOW_ALWAYS)
			toolbar.showHide(true);
	}
}
