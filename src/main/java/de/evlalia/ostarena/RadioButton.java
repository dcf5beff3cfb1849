package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.priratra.json.JSObject;

/**
 * An image radio button. A click does not toggle as in CheckBox but selects this button: the
 * other tagged buttons of the same group under the root view are unchecked through
 * FormularHandler, which also stores the states.
 */
public class RadioButton extends CheckBox {
	private String group = null;
	private View rootView;

	public RadioButton(Context context) {
		super(context);
	}

	public RadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getGroup() {
		return group;
	}

	/**
	 * The group key is a FormularHandler.generateKey value, like the tag.
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Builds the button like CheckBox.init, then replaces its toggling click listener.
	 */
	public void init(JSObject layout_obj, JSObject theme, ImageViewObserver imgObsv,
			ImageHunter imgHunter, View rootView, MainActivity activity) {
		super.init(layout_obj, theme, imgObsv, imgHunter, activity);
		this.rootView = rootView;
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				select();
			}
		});
	}

	/**
	 * Without a group, tag or root view, or when the group is not (or no longer) registered in
	 * FormularHandler, only this button is checked and stored.
	 */
	private void select() {
		if (getGroup() != null && getTag() != null && rootView != null) {
			try {
				FormularHandler.getInstance().setRadioButtonSelected(this, rootView);
				return;
			} catch (NullPointerException e) {
				// group not registered since the last forgetAllVisible
			}
		}
		setChecked(true);
		if (getTag() != null)
			FormularHandler.getInstance().setContent((String) getTag(), true, getDescription(),
					isPersistent());
	}
}
