package com.cybenex.PhoneMyPC;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the text given to setDisplayData before the activity is started.
 */
public class Act_Help extends Act {
	private static String s_text = "";

	public static void setDisplayData(String text) {
		s_text = text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		((TextView)findViewById(R.id.text)).setText(s_text);
	}
}
