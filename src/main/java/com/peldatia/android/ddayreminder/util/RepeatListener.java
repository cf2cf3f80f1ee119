/*
 * Turns a held touch into repeated clicks: ACTION_DOWN clicks at once and schedules
 * handlerRunnable, which reposts itself every normalInterval ms and clicks downView, until
 * ACTION_UP or ACTION_CANCEL removes it and clears downView.
 */
package com.peldatia.android.ddayreminder.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks once on press, then again every normalInterval ms (after initialInterval ms) while the button is held.
 */
public class RepeatListener implements View.OnTouchListener {

	private Handler handler = new Handler();
	private int initialInterval;
	private int normalInterval;
	private View.OnClickListener clickListener;
	private View downView;

	private Runnable handlerRunnable = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(this, normalInterval);
			clickListener.onClick(downView);
		}
	};

	public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
		this.initialInterval = initialInterval;
		this.normalInterval = normalInterval;
		this.clickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Dropping any pending run first keeps a second press from starting a second repeating
			// chain.
			handler.removeCallbacks(handlerRunnable);
			handler.postDelayed(handlerRunnable, initialInterval);
			downView = view;
			clickListener.onClick(view);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(handlerRunnable);
			downView = null;
			return true;
		}
		// Other actions such as moves are not consumed.
		return false;
	}
}
