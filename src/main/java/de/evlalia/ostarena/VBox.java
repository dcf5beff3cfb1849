/*
 * Vertical LinearLayout that reports the current pointer count to MainActivity for every touch it
 * intercepts. It also hands each touch to a registered touch listener without taking the event
 * from its children. When expandChilds is on, it re-measures every child to the width of the
 * widest child after the normal measure pass.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class VBox extends LinearLayout {

	private View.OnTouchListener mOnTouchListener = null;
	/**
	 * When true, onMeasure gives each child the widest child's measured width as an exact width.
	 */
	private boolean expandChilds = false;

	public void setExpandChilds(boolean expandChilds){
		this.expandChilds = expandChilds;
	}

	public boolean isExpandChilds(){
		return expandChilds;
	}

	public VBox(Context context) {
		super(context);
		init();
	}
	
	public VBox(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	private void init(){
		setOrientation(LinearLayout.VERTICAL);
		setBaselineAligned(false);
	}
	
	/**
	 * Runs for each touch event before the children see it. Returning false means the event is
	 * never stolen, so the listener only observes and the children keep handling the touch.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev){
		MainActivity.setCurrentPointerCount(ev.getPointerCount());

        if(mOnTouchListener!= null && ev != null) {
            mOnTouchListener.onTouch(this, ev);
        }
		return false;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		super.setOnTouchListener(l);
		// A copy is kept so that onInterceptTouchEvent can call the listener for events that go on
		// to the children.
		mOnTouchListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The normal pass must run first, because the loops below read each child's measured width
		// and height from it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(isExpandChilds()){
			int maxWidth = 0;
			for(int i=0;i<getChildCount();i++){
				if(getChildAt(i).getMeasuredWidth() > maxWidth){
					maxWidth = getChildAt(i).getMeasuredWidth();
				}
			}
			for(int i=0;i<getChildCount();i++){
				View child = getChildAt(i);
				// Height keeps its measured value and only the width is forced. Example: children
				// measured at 120, 80 and 200 px are each re-measured at exactly 200 px. The box's
				// own measured size stays as the normal pass set it.
				int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);
				int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}
		}
	}
}
