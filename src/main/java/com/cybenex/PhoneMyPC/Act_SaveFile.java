package com.cybenex.PhoneMyPC;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a snapshot's file name. Save returns RESULT_OK with the name, without an extension, in
 * the String extra "filename"; Back returns RESULT_CANCELED.
 */
public class Act_SaveFile extends Act {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_file);
		final EditText name = (EditText)findViewById(R.id.filename);
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("filename", name.getText().toString().trim());
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
}
