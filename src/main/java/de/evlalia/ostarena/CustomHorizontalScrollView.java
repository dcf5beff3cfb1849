package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports the end of a scroll: when no finger is down and the position
 * has not changed for END_SCROLL_DELAY ms (so a fling has settled).
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	public interface OnEndScrollListener {
		void onEndScroll();
	}

	private static final int END_SCROLL_DELAY = 100;
	private OnEndScrollListener listener = null;
	private boolean touching = false;

	private final Runnable endScroll = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onEndScroll();
			}
		}
	};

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
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			removeCallbacks(endScroll);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			removeCallbacks(endScroll);
			postDelayed(endScroll, END_SCROLL_DELAY);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!touching) {
			removeCallbacks(endScroll);
			postDelayed(endScroll, END_SCROLL_DELAY);
		}
	}
}
