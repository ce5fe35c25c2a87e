package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The toolbar's button picker. It shows the rows that Toolbar gives through SetDisplayData, like
 * Act_ImagePick, but returns the chosen row's position in "selectedItem", because
 * Toolbar.pickResultAvailable reads the pick as a position in its supported buttons.
 */
public class Act_PickButton extends Act_ImagePick {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ListView)findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				i.putExtra("selectedItem", position);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
}
