/*
 * Generic list picker whose rows are a bitmap and a label. A caller stores the rows in static
 * fields with one of the SetDisplayData overloads and then starts the activity. onCreate builds
 * the adapter from those fields and clears them. Tapping an enabled row returns its id under
 * "selectedItem" with RESULT_OK, the extra that ActHost_WindowList.onActivityResult reads.
 */
package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cybenex.PhoneMyPC.Components.ImageListAdapter;

public class Act_ImagePick extends Act {
	private static String s_caption;
	private static Bitmap[] s_icons;
	private static String[] s_labels;
	private static boolean[] s_enables;
	private static int[] s_values;
	
	public static void SetDisplayData(String caption, Bitmap[] icons, String[] labels, int[] values, boolean[] enables) {
		s_caption = caption;
		s_icons = icons;
		s_labels = labels;
		s_values = values;
		s_enables = enables;
	}
	/**
	 * With s_enables null, onCreate uses the adapter constructor that takes no enable flags.
	 */
	public static void SetDisplayData(String caption, Bitmap[] icons, String[] labels, int[] values) {
		s_caption = caption;
		s_icons = icons;
		s_labels = labels;
		s_values = values;
		s_enables = null;
	}
	public static void SetDisplayData(String caption, Bitmap[] icons, String[] labels) {
		s_caption = caption;
		s_icons = icons;
		s_labels = labels;
		int n = s_labels.length;
		s_values = new int[n];
		// Values default to row indices: three labels give the values 0, 1 and 2.
		for (int i = 0; i < n; i++) { s_values[i] = i; }
		s_enables = null;
	}
	public static void SetDisplayData(String caption, Bitmap[] icons, String[] labels, boolean[] enables) {
		s_caption = caption;
		s_icons = icons;
		s_labels = labels;
		int n = s_labels.length;
		s_values = new int[n];
		for (int i = 0; i < n; i++) { s_values[i] = i; }
		s_enables = enables;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_pick);
		ListView lv = (ListView)findViewById(R.id.list);
		lv.setCacheColorHint(0xFFA0A0C0);
		// The caption is not cleared with the other fields, so it stays set for a later launch.
		setTitle(s_caption);
		if (s_enables == null) { lv.setAdapter(new ImageListAdapter(this, s_icons, s_labels, s_values)); } 
		else { lv.setAdapter(new ImageListAdapter(this, s_icons, s_labels, s_values, s_enables)); }
		
        lv.setOnItemClickListener(new listOnItemClickListener());

        //Free memory, this assumes that the activity is only activated once so that the static fields are only set once in normal operation;
        //the manifest keeps a turn of the device from creating it again
        s_icons=null;
        s_labels=null;
        s_values=null;
        s_enables=null;
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	class listOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps on disabled rows are ignored and the picker stays open.
			if (view.isEnabled()) {  
				Intent i = new Intent();
				// The id the adapter reports for the row is returned, narrowed to int.
				i.putExtra("selectedItem", (int)id);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}
}
