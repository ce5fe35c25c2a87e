/*
 * Builds a dialog from the dialog_template layout with a message, an optional text entry and up to
 * three buttons, mirroring AlertDialog's set*Button calls. Each setter stores the caller's
 * listener and marks the button used only when both text and listener are non-null. show() then
 * hides unused buttons and sets the side pads by the number of buttons used. Internal click
 * handlers forward to the stored listener with the matching BUTTON_ constant and dismiss the
 * dialog.
 */
package com.cybenex.PhoneMyPC;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomDialog extends Dialog {

	Context _context				= null;
	TextView txtMessage				= null;
	Button btnPositive				= null;
	Button btnNeutral				= null;
	Button btnNegative				= null;
	LinearLayout llLeftPad			= null;
	LinearLayout llRightPad			= null;
	LinearLayout llContentSection	= null;
	EditText edtEntry				= null;
	TextView txtEntryLabel			= null;
	ScrollView scrollView			= null;
	/**
	 * Set by the button setters and read only by show().
	 */
	boolean _positiveBtnUsed		= false;
	boolean _neutralBtnUsed			= false;
	boolean	_negativeBtnUsed		= false;
	
	DialogInterface.OnClickListener _positiveListener	= null;
	DialogInterface.OnClickListener _neutralListener	= null;
	DialogInterface.OnClickListener _negativeListener	= null;
	
	public CustomDialog(Context context) {
		super(context);
		Init(context);
	}
	
	public CustomDialog(Context context, int theme) {
		super(context, theme);
		Init(context);
	}
	
	/**
	 * Both constructors call this, so every view field is bound right after setContentView; the
	 * setters and show() depend on these lookups.
	 */
	private void Init(Context context) {
		_context = context;
		setContentView(R.layout.dialog_template);
		txtMessage = (TextView)findViewById(R.id.dialogMessage);
		btnPositive = (Button)findViewById(R.id.dlgButton1);
		btnNeutral = (Button)findViewById(R.id.dlgButton2);
		btnNegative = (Button)findViewById(R.id.dlgButton3);
		llLeftPad = (LinearLayout)findViewById(R.id.dlgBtnLeftPad);
		llRightPad = (LinearLayout)findViewById(R.id.dlgBtnRightPad);
		llContentSection = (LinearLayout)findViewById(R.id.contentSection);
		edtEntry = (EditText)findViewById(R.id.dialogEntry);
		txtEntryLabel = (TextView)findViewById(R.id.dlgEntryMessage);
		scrollView = (ScrollView) findViewById(R.id.dialogScroll);
	}

	/**
	 * The positive handler dismisses before notifying, while the negative and neutral handlers
	 * notify first and dismiss afterwards.
	 */
	View.OnClickListener _dlgPositiveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CustomDialog.this.dismiss();
			_positiveListener.onClick(CustomDialog.this, DialogInterface.BUTTON_POSITIVE);			
		}
	};

	View.OnClickListener _dlgNegativeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_negativeListener.onClick(CustomDialog.this, DialogInterface.BUTTON_NEGATIVE);			
			CustomDialog.this.dismiss();
		}
	};

	View.OnClickListener _dlgNeutralListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_neutralListener.onClick(CustomDialog.this, DialogInterface.BUTTON_NEUTRAL);	
			CustomDialog.this.dismiss();
		}
	};

	@Override
	public void show() {
		
		// Counts the used buttons: one shows the left and right pads, two or three hide them, and
		// zero leaves the pads as the layout set them.
		int nBtnCalc = 0;
		if(_positiveBtnUsed) nBtnCalc ++;
		if(_neutralBtnUsed) nBtnCalc ++;
		if(_negativeBtnUsed) nBtnCalc ++;
		switch(nBtnCalc) {
		case 1:
			llLeftPad.setVisibility(View.VISIBLE);
			llRightPad.setVisibility(View.VISIBLE);
			break;
		case 2:
			llLeftPad.setVisibility(View.GONE);
			llRightPad.setVisibility(View.GONE);
			break;
		case 3:
			llLeftPad.setVisibility(View.GONE);
			llRightPad.setVisibility(View.GONE);
			break;

		}
		// A button whose setter got a null text or listener, or whose setter was never called,
		// stays GONE.
		btnPositive.setVisibility(_positiveBtnUsed ? View.VISIBLE : View.GONE);
		btnNegative.setVisibility(_negativeBtnUsed ? View.VISIBLE : View.GONE);
		btnNeutral.setVisibility(_neutralBtnUsed ? View.VISIBLE : View.GONE);

		super.show();
	}
		
	/**
	 * Swaps the message for a labelled text field; read the typed value with enteredText().
	 */
	public void setTextEntryMode(CharSequence entryLabel) {
		this.txtEntryLabel.setText(entryLabel);
		this.txtEntryLabel.setVisibility(View.VISIBLE);
		this.edtEntry.setVisibility(View.VISIBLE);
		this.txtMessage.setVisibility(View.GONE);
	}
	
	public CharSequence enteredText() {
		// Returns the field's Editable, or null if the layout had no dialogEntry view.
		return (edtEntry != null) ? edtEntry.getText() : null;
	}

	public void setMessage(CharSequence message) {
		txtMessage.setText(message);
	}
	
	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		btnPositive.setText(text);
		btnPositive.setOnClickListener(_dlgPositiveListener);
		_positiveListener = listener;
		// setPositiveButton("OK", null) sets the label but leaves the button hidden by show().
		_positiveBtnUsed = (text != null) && (_positiveListener != null);
	}
	
	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		btnNegative.setText(text);
		btnNegative.setOnClickListener(this._dlgNegativeListener);
		_negativeListener = listener;
		_negativeBtnUsed = (text != null) && (listener != null);
	}

	public void setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
		btnNeutral.setText(text);
		btnNeutral.setOnClickListener(this._dlgNeutralListener);
		_neutralListener = listener;
		_neutralBtnUsed = (text != null) && (listener != null);
	}
}
