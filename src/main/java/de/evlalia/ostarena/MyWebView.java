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

        // Zoom support is enabled when a second pointer goes down, as a pinch starts.
        // A touch that starts with one finger turns it off.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if (event.getPointerCount() > 1) {

                getSettings().setSupportZoom(true);

            } else {
                getSettings().setSupportZoom(false);

            }
        }
        return super.onTouchEvent(event);

    }
}
