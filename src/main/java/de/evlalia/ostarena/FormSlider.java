package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view that shows the placeholder text "FormSliderDummy" in both constructors.
 */
public class FormSlider extends ClickableLinksTextView {
	public FormSlider(Context pcontext) {
		super(pcontext);
		setText("FormSliderDummy");
	}
	
	public FormSlider(Context pcontext, AttributeSet attrs) {
		super(pcontext, attrs);
		setText("FormSliderDummy");
	}
}
