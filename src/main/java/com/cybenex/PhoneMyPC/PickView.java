/*
 * Shows a white list of names with every item enabled, or with one chosen index disabled, and
 * hands the names and flags to a ListAdapter bound to the parent activity.
 */
package com.cybenex.PhoneMyPC;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;

public class PickView extends ListView
{
	String[] _names = new String[] {};
	boolean[] _enables = new boolean[] {};
	Activity _parent = null;
	
	
	public PickView(Context c, String[] names)
	{
		super(c);
		_names = names;
		
		//all items enabled
		_enables = new boolean[names.length];
		for (int i=0; i<_enables.length; i++) _enables[i] = true;
		
		this.setBackgroundColor(Color.WHITE);
		
		init(c);
	}
	
	public PickView(Context c, String[] names, int disabledItem)
	{
		super(c);
		_names = names;
		
		_enables = new boolean[names.length];
		for (int i=0; i<_enables.length; i++) _enables[i] = true;
		// A negative index leaves every item enabled; an index at or past names.length throws.
		if (disabledItem > -1) _enables[disabledItem] = false;
		
		this.setBackgroundColor(Color.WHITE);
		
		init(c);
	}
	
	public void init(Context c)
	{
		// The context must be an Activity, or this cast throws.
		_parent = (Activity)c;
		this.setAdapter(new ListAdapter(_parent, _names, null, _enables));
	}
}
