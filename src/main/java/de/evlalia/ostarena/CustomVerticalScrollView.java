package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change and, once, the end of a scroll (see
 * EndScrollDetector).
 */
public class CustomVerticalScrollView extends ScrollView {

	public interface OnScrollListener {
		void onScrolling(int x, int y, int oldX, int oldY);

		void onEndScroll();
	}

	private OnScrollListener listener = null;
	/**
	 * Position to restore; applied after layout until the content is tall enough to reach it.
	 */
	private Integer plannedY = null;

	private final EndScrollDetector endScroll = new EndScrollDetector(this, new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onEndScroll();
			}
		}
	});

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
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			plannedY = null;
		}
		endScroll.touch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScrolling(l, t, oldl, oldt);
		}
		endScroll.scrolled();
	}
}
