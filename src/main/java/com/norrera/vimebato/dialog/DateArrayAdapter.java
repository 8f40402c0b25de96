package com.norrera.vimebato.dialog;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrera.vimebato.libWheel.adapters.NumericWheelAdapter;
import com.norrera.vimebato.libWheel.adapters.WheelViewAdapter;

/**
 * Wheel adapter of the send-time dialog's date texts; the item at currentItem (today, this month,
 * this year) is shown in bold blue.
 */
class DateArrayAdapter implements WheelViewAdapter {

	private final Context context;
	private final String[] items;
	private final int currentItem;

	DateArrayAdapter(Context context, String[] items, int currentItem) {
		this.context = context;
		this.items = items;
		this.currentItem = currentItem;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = NumericWheelAdapter.textItem(context, convertView, items[index]);
		if (index == currentItem) {
			view.setTextColor(Color.BLUE);
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return NumericWheelAdapter.textItem(context, convertView, "");
	}

	// The items never change, so there is nothing to tell an observer.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
