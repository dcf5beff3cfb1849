/*
 * A horizontal LinearLayout with baseline alignment off. It reports each touch event's pointer
 * count to MainActivity and passes the event to its own touch listener before any child sees it.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Simple horizontal container to wrap items.
 */
public class HBox extends LinearLayout {

	private View.OnTouchListener mOnTouchListener = null;
	
	public HBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HBox(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setBaselineAligned(false);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		MainActivity.setCurrentPointerCount(ev.getPointerCount());
		if(mOnTouchListener != null){
			mOnTouchListener.onTouch(this, ev);
		}
		// Never intercepts, so children still receive every event after the listener runs.
		return false;
	}
	
    @Override
	public void setOnTouchListener(OnTouchListener l){
	    super.setOnTouchListener(l);
	    // The listener is kept so onInterceptTouchEvent can call it for events aimed at children.
	    mOnTouchListener = l;
	}

}
