package de.evlalia.ostarena;

import android.content.Context;
import android.view.View;

/**
 * Placeholder of layout type "dummyview", for example instead of a missing footer. It is neither
 * styled nor laid out.
 */
public class DummyView extends View {
	public DummyView(Context context) {
		super(context);
		setVisibility(GONE);
	}
}
