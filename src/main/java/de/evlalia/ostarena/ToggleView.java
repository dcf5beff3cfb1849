package de.evlalia.ostarena;

import android.content.Context;

/**
 * A text view of layout type "toggleview"; it shows HTML text with clickable links like a
 * ClickableLinksTextView.
 */
public class ToggleView extends ClickableLinksTextView {
    public ToggleView(Context context) {
        super(context);
    }
}
