/*
 * Subclass of ClickableLinksTextView that shows the fixed text FormSliderDummy from both
 * constructors.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;

public class FormSlider extends ClickableLinksTextView {
	public FormSlider(Context context) {
		super(context);
		setText("FormSliderDummy");
	}
	
	public FormSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("FormSliderDummy");
	}
}
