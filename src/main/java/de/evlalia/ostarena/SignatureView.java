/*
 * A ClickableLinksTextView that sets a fixed placeholder text from both constructors and adds no
 * other behavior.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;

public class SignatureView extends ClickableLinksTextView {

	public SignatureView(Context context) {
		super(context);
		this.setText("SignatureViewDummy");
	}
    public SignatureView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.setText("SignatureViewDummy");
    }
    
}
