/*
 * Routes touches and scroll changes into an EndScrollDetector, whose callback reports only the end
 * of a scroll to the registered listener.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports the end of a scroll (see EndScrollDetector).
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	public interface OnEndScrollListener {
		void onEndScroll();
	}

	private OnEndScrollListener listener = null;

	/**
	 * The listener is read when the detector fires, so it may be set or replaced at any time; null
	 * silences it.
	 */
	private final EndScrollDetector endScroll = new EndScrollDetector(this, new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onEndScroll();
			}
		}
	});

	public CustomHorizontalScrollView(Context context) {
		super(context);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEndScrollListener(OnEndScrollListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		endScroll.touch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// While no finger is down, each change restarts the detector's end delay.
		endScroll.scrolled();
	}
}
