/*
 * Turns parallel arrays of icons, labels, numeric values and enable flags into list rows inflated
 * from image_list_item. The row count comes from the labels array, so the other arrays must be at
 * least as long. Each row's id is its value, and rows whose flag is false are shown disabled with
 * half-transparent text. Row views are reused, with their child views found once and kept in a
 * ViewHolder tag.
 */
package com.cybenex.PhoneMyPC.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.PhoneMyPC.R;

public class ImageListAdapter extends BaseAdapter {
	
	private LayoutInflater _inflater;
	private Bitmap[] _icons;
	private String[] _labels;
	private int[] _values;
	private boolean[] _enables;

	/**
	 * Marks every row enabled; the flag array is sized from icons.length.
	 */
	public ImageListAdapter(Context context, Bitmap[] icons, String[] labels, int[] values) {
		int n = icons.length;
		boolean[] enables = new boolean[n];
		for (int i = 0; i < n; ++i) {
			enables[i] = true;
		}
		init(context, icons, labels, values, enables);
	}
	
	public ImageListAdapter(Context context, Bitmap[] icons, String[] labels, int[] values, boolean[] enables) {
		init(context, icons, labels, values, enables);
	}

	void init(Context context, Bitmap[] icons, String[] labels, int[] values, boolean[] enables) {
		_inflater = LayoutInflater.from(context);
		_icons = icons;
		_labels = labels;
		_values = values;
		_enables = enables;
	}
	
	@Override
	public int getCount() {
		return _labels.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position itself, not the label or value.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// For example, values {5, 9} make position 1 report id 9.
		return _values[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int n = _labels.length;
		if (n == 0) return null;
		ViewHolder holder;
		// A new view has its children looked up once and stored in its tag; a recycled view reuses
		// that holder.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.image_list_item, null);
			holder = new ViewHolder();
			holder.text = (TextView)convertView.findViewById(R.id.text);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Every field is set on each call because a recycled view still carries an earlier row's
		// text, icon and enabled state.
		holder.text.setText(_labels[position]);
		holder.enabled = _enables[position];
		holder.icon.setImageBitmap(_icons[position]);
		holder.value = _values[position];
		
		convertView.setEnabled(_enables[position]);
		if (_enables[position]) {
			holder.text.setTextColor(Color.BLACK);
		} else {
			holder.text.setTextColor(0x80000000); // half-transparent black
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView text;
		ImageView icon;
		int value = -1;
		boolean enabled = true;
	}

}
