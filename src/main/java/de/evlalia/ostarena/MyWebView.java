package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MyWebView extends WebView{

	public MyWebView(Context context) {
		super(context);
        getSettings().setBuiltInZoomControls(true); 
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
        getSettings().setBuiltInZoomControls(true); 
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        getSettings().setBuiltInZoomControls(true); 
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Zoom support is enabled only when a touch starts with more than one pointer.
        // Single-finger touches turn it off.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getPointerCount() > 1) {

                getSettings().setSupportZoom(true);

            } else {
                getSettings().setSupportZoom(false);

            }
        }
        return super.onTouchEvent(event);

    }
}
