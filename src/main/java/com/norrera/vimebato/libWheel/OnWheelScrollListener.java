package com.norrera.vimebato.libWheel;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called when the WheelView is just starting to be scrolled.
 * <p>The onScrollingFinished() method is called when the WheelView has finished scrolling.
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 * @param wheel the wheel view whose state has changed
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * Callback method to be invoked when scrolling ended.
	 * @param wheel the wheel view whose state has changed
	 */
	void onScrollingFinished(WheelView wheel);
}
