/*
 * A FrameLayout that lets a touch listener see every event bound for its children without taking
 * them: interception records the pointer count in MainActivity, calls the stored listener and
 * returns false.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class Box extends FrameLayout {
	private View.OnTouchListener mOnTouchListener = null;

	public Box(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Box(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		MainActivity.setCurrentPointerCount(ev.getPointerCount());
		if (mOnTouchListener != null) {
			mOnTouchListener.onTouch(this, ev);
		}
		// Never intercept, so the children still receive the touch event.
		return false;
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		super.setOnTouchListener(l);
		mOnTouchListener = l;
	}
}
