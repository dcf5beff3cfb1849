package de.evlalia.ostarena;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class Ad extends ImageView {

    private int duration = 15;
    private String url = null;
    private Context context;

    public int getDuration() {
        Log.e("Adview", "get duration: "+duration);
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        // A null URL is stored but installs no listener; a listener installed by an earlier call
        // stays in place.
        if (url != null) {
            this.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    // A tap is a down and an up event; the browser opens once, on the up.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    String myURL = url;
                    if (myURL.startsWith("http://") || myURL.startsWith("https://")) {
                        // url already has a scheme
                    } else {
                        myURL = "http://" + myURL;
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myURL));
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(browserIntent);

                    // Returning true consumes the event, so the ImageView's own touch handling
                    // does not run.
                    return true;
                }
            });
        }
    }

    public Ad(Context context) {
        super(context);
        this.context = context;
    }

    public Ad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public Ad(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
}
