package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change and, once, the end of a scroll: when no finger is
 * down and the position has not changed for END_SCROLL_DELAY ms (so a fling has settled).
 */
public class CustomVerticalScrollView extends ScrollView {

	public interface OnScrollListener {
		void onScrolling(int x, int y, int oldX, int oldY);

		void onEndScroll();
	}

	private static final int END_SCROLL_DELAY = 100;
	private OnScrollListener listener = null;
	private boolean touching = false;
	/**
	 * Position to restore; applied after layout until the content is tall enough to reach it.
	 */
	private Integer plannedY = null;

	private final Runnable endScroll = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onEndScroll();
			}
		}
	};

	public CustomVerticalScrollView(Context context) {
		super(context);
	}

	public CustomVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEndScrollListener(OnScrollListener listener) {
		this.listener = listener;
	}

	/**
	 * At build time the content has no height yet, so a scrollTo would be clamped to 0.
	 */
	public void planScroll(int y) {
		plannedY = y;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (plannedY != null) {
			scrollTo(0, plannedY);
			if (getScrollY() == plannedY) {
				plannedY = null;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			plannedY = null;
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
		if (listener != null) {
			listener.onScrolling(l, t, oldl, oldt);
		}
		if (!touching) {
			removeCallbacks(endScroll);
			postDelayed(endScroll, END_SCROLL_DELAY);
		}
	}
}
