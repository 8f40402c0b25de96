package com.norrera.vimebato.libWheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter of the numbers from minValue to maxValue, written with format when one is given.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		int value = minValue + index;
		return textItem(context, convertView, format != null ? String.format(format, value) : String.valueOf(value));
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return textItem(context, convertView, "");
	}

	// The items never change, so there is nothing to tell an observer.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	/**
	 * A plain centred wheel row showing text; convertView is reused when it is a TextView.
	 * Also used by the dialog's DateArrayAdapter.
	 */
	public static TextView textItem(Context context, View convertView, String text) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setTextColor(Color.DKGRAY);
		view.setTypeface(Typeface.DEFAULT);
		return view;
	}
}
