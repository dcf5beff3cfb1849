package de.evlalia.ostarena;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tells when a scroll view's scrolling has ended: no finger is down and the position has not
 * changed for END_SCROLL_DELAY ms (so a fling has settled). Shared by both custom scroll views.
 */
class EndScrollDetector implements Runnable {
	private static final int END_SCROLL_DELAY = 100;
	private final View view;
	private final Runnable onEnd;
	private boolean touching = false;

	EndScrollDetector(View view, Runnable onEnd) {
		this.view = view;
		this.onEnd = onEnd;
	}

	void touch(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			view.removeCallbacks(this);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			view.removeCallbacks(this);
			view.postDelayed(this, END_SCROLL_DELAY);
		}
	}

	void scrolled() {
		if (!touching) {
			view.removeCallbacks(this);
			view.postDelayed(this, END_SCROLL_DELAY);
		}
	}

	@Override
	public void run() {
		onEnd.run();
	}
}
