package de.evlalia.ostarena;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Invisible overlay shown while loading. It consumes every touch so that nothing beneath reacts.
 */
public class BlockTouchView extends View {
	public BlockTouchView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
