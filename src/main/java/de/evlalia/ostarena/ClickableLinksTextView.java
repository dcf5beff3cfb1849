/*
 * A text view whose link spans react to taps, whatever constructor the view is inflated or created
 * through.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class ClickableLinksTextView extends TextView {
    public ClickableLinksTextView(Context context) {
        super(context);
        setClickable(true);
        setLinksClickable(true);
        // The link movement method routes touch events to clickable spans; without it links render
        // but ignore taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public ClickableLinksTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setLinksClickable(true);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public ClickableLinksTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        setLinksClickable(true);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
