package com.norrera.vimebato.libWheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.norrera.vimebato.libWheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A small wheel: shows the current item of its adapter between its neighbours, and moves one
 * item at a time when the user drags by one item height or flings.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 3;

	private WheelViewAdapter viewAdapter;
	private boolean cyclic;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final GestureDetector gestureDetector;
	private float dragged;
	private boolean movedInGesture;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				dragged = 0;
				movedInGesture = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Dragging up by one item height shows the next item.
				int itemHeight = getHeight() / VISIBLE_ITEMS;
				if (itemHeight == 0)
					return false;
				dragged += distanceY;
				while (Math.abs(dragged) >= itemHeight) {
					int step = dragged > 0 ? 1 : -1;
					dragged -= step * itemHeight;
					movedInGesture = true;
					setCurrentItem(currentItem + step);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling moves one item, unless the drag already moved the wheel.
				if (!movedInGesture && velocityY != 0)
					setCurrentItem(currentItem + (velocityY < 0 ? 1 : -1));
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		showItems();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index out of range wraps when the wheel is cyclic and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0)
			return;
		if (cyclic)
			index = (index % count + count) % count;
		else if (index < 0 || index >= count)
			return;
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		showItems();
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, currentItem);
	}

	/**
	 * The wheel moves at once; there is no animation.
	 */
	public void setCurrentItem(int index, boolean animated) {
		setCurrentItem(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Rebuilds the rows: the current item in the middle, its neighbours (or empty items past the
	 * ends of a non-cyclic wheel) dimmed above and below. The old rows are passed as convert views.
	 */
	private void showItems() {
		if (viewAdapter == null)
			return;
		int count = viewAdapter.getItemsCount();
		for (int row = 0; row < VISIBLE_ITEMS; row++) {
			int index = currentItem - VISIBLE_ITEMS / 2 + row;
			if (cyclic && count > 0)
				index = (index % count + count) % count;
			View old = getChildAt(row);
			View item = index >= 0 && index < count ? viewAdapter.getItem(index, old, this)
					: viewAdapter.getEmptyItem(old, this);
			item.setAlpha(row == VISIBLE_ITEMS / 2 ? 1f : 0.4f);
			if (item != old) {
				if (old != null)
					removeViewAt(row);
				addView(item, row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}
}
