/*
 * Extends ControlPadView, adding hover coordinates that start at -1; all behaviour is inherited.
 */
package com.cybenex.PhoneMyPC;

import android.content.Context;

public class ControlPadView3_1 extends ControlPadView {

	int _lastHoverX = -1;
	int _lastHoverY = -1;
	
	public ControlPadView3_1(Context context) {
		super(context);
	}
}
