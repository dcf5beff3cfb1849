/*
 * Builds a checkbox row from a JSON layout object. init clears the row, adds an image view and a
 * text label, reads image names, description, size, text style and offset, registers tagged boxes
 * with FormularHandler and installs a click handler that toggles the state. setChecked switches
 * the image between the checked and unchecked names and loads it through ImageHunter. Values
 * starting with "@" are ignored for images, description and content.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import de.priratra.json.JSObject;

import java.util.Locale;

public class CheckBox extends HBox {
	private boolean checked = false;
	private ClickableLinksTextView label;
	private boolean persistent = false;
	private CustomImageView iv;
	private String img_checked = null;
	private String img_unchecked = null;
	private String description;
	private boolean required = false;
	private ImageHunter imgHunter;
	private ImageViewObserver imgObsv;

	public boolean isChecked() {
		return checked;
	}

	public CheckBox(Context context) {
		super(context);
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public String getImgChecked() {
		return img_checked;
	}

	/**
	 * A name starting with "@" is ignored; otherwise setChecked reloads the image for the current
	 * state.
	 */
	public void setImgChecked(String img_checked) {
		if (!img_checked.startsWith("@")) {
			this.img_checked = img_checked;
			setChecked(isChecked());
		}
	}

	public String getImgUnchecked() {
		return img_unchecked;
	}

	public void setImgUnchecked(String img_unchecked) {
		if (!img_unchecked.startsWith("@")) {
			this.img_unchecked = img_unchecked;
			setChecked(isChecked());
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		if (description == null) {
			return;
		}
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}


	/**
	 * A required box is valid only while checked; an optional one always is.
	 */
	public boolean isValid() {
		return isRequired() ? checked : true;
	}

	/**
	 * Must run before setChecked loads images, since iv and imgHunter are set here. image_enabled
	 * and image_disabled must be present, because toString is called on them without a null check.
	 */
	public void init(JSObject layout_obj, JSObject theme, ImageViewObserver imgObsv,
			ImageHunter imgHunter, Context context) {
		this.imgHunter = imgHunter;
		this.imgObsv = imgObsv;
		iv = new CustomImageView(this.getContext());
		// Removes earlier children so a repeated init does not duplicate the image and label.
		this.removeAllViews();
		if (!layout_obj.get("image_enabled").toString().startsWith("@")) {
			img_checked = (String) layout_obj.get("image_enabled");
		}
		if (!layout_obj.get("image_disabled").toString().startsWith("@")) {
			img_unchecked = (String) layout_obj.get("image_disabled");
		}
		if (layout_obj.get("description") != null
				&& !((String) layout_obj.get("description")).startsWith("@")) {
			this.setDescription((String) layout_obj.get("description"));
		}
		int size;
		if (layout_obj.get("image_size") != null) {
			// image_size is a string in dp, converted to pixels and used for both sides of the
			// image.
			size = Integer.parseInt((String) layout_obj.get("image_size"));
			size = dipToPx(size);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			iv.setLayoutParams(lp);
		}
		iv.setSquare(true);
		this.addView(iv);
		// Only tagged boxes register with FormularHandler. "checked" must be a Boolean true;
		// anything else registers as unchecked, unless a state is stored already (a rebuild or a
		// restored persistent value), which the caller then shows.
		if (getTag() != null && layout_obj.get("checked") != null
				&& layout_obj.get("checked") instanceof Boolean
				&& ((Boolean) layout_obj.get("checked")).booleanValue()) {
			setChecked(true);
			FormularHandler.getInstance().setContent((String) getTag(), true, this.getDescription(),
					this.isPersistent());
		} else if (getTag() != null && FormularHandler.getInstance().getContent((String) getTag()) == null) {
			setChecked(false);
			FormularHandler.getInstance().setContent((String) getTag(), false, this.getDescription(),
					this.isPersistent());
		}

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click updates FormularHandler only for a tagged box, as init does.
				setChecked(!checked);
				if (getTag() != null)
					FormularHandler.getInstance().setContent((String) getTag(), checked,
							getDescription(), isPersistent());
			}
		});
		label = new ClickableLinksTextView(context);

		if (layout_obj.get("textstyle") != null) {
			JSObject style = (JSObject) layout_obj.get("textstyle");
			// textsize is either a number used directly or a string naming a theme entry; a theme
			// value that fails to parse falls back to 12. Without a textstyle the label keeps its
			// default size and color.
			if (style.get("textsize") != null) {
				if (style.get("textsize") instanceof Number) {
					label.setTextSize(Float.valueOf("" + style.get("textsize")));
				} else if (style.get("textsize") instanceof String) {
					try {
						label.setTextSize(Float.valueOf("" + theme.get((String) style.get("textsize"))));
					} catch (NumberFormatException e) {
						label.setTextSize(12);
					}
				}
			} else {
				label.setTextSize(12);
			}
			if (style.get("textcolor") != null) {
				// A value starting with "#" is parsed as a color; any other value is a theme key
				// holding one.
				if(style.get("textcolor").toString().startsWith("#"))
					label.setTextColor(Color.parseColor(style.get("textcolor").toString()));
				else
					label.setTextColor(Color.parseColor((String) theme.get((String) style
						.get("textcolor"))));
			} else {
				label.setTextColor(Color.BLACK);
			}
			if (style.get("gravity") != null) {
				label.setGravity(getGravity((String) style.get("gravity")));
			}
		}
		if (layout_obj.get("content") != null
				&& !((String) layout_obj.get("content")).startsWith("@")) {
			this.setText(Html.fromHtml((String) layout_obj.get("content")));
		}
		if(layout_obj.get("offset") != null)
		{
			// offset is a string in dp, applied as the label's left padding.
			String offset = (String)layout_obj.get("offset");
			label.setPadding(dipToPx(Integer.parseInt(offset)), 0, 0, 0);
		}
		this.addView(label);		
		this.setGravity(Gravity.CENTER_VERTICAL);

	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// Before init creates iv, only the flag changes.
		if (iv != null) {
			if (checked)
				this.iv.setResource(this.img_checked);
			else
				this.iv.setResource(this.img_unchecked);
			this.iv.setLocalImage(false);
			// If the blocking attempt returns no bitmap, the view is handed to loadImageToView
			// instead.
			Bitmap bmp = this.imgHunter.tryLoadImageToViewBlocking(this.iv, false);
			if (bmp != null)
				this.iv.setImageBitmap(bmp);
			else
				this.imgHunter.loadImageToView(this.iv);
		}
	}

	public void setText(Spanned label) {
		this.label.setText(label);
	}

	public void setText(String label) {
		this.label.setText(label);
	}

	private Integer dipToPx(Integer dip) {
		if (dip == null) {
			return null;
		}
		DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
		// Adding 0.5 before truncating rounds to the nearest pixel: 15 dip at density 1.5 gives
		// 22.5, plus 0.5 truncates to 23.
		int px = (int) (dip * displayMetrics.density + 0.5);
		return px;
	}

	public int getGravity(String g) {
		int gravity = Gravity.LEFT;

		// Matching ignores case under the default locale, so "TopLeft" gives LEFT | TOP.
		String name = g.toLowerCase(Locale.getDefault());

		/* Determine which Gravity to set from the String; unknown values stay left */
		if (name.equals("center")) {
			gravity = Gravity.CENTER;
		} else if (name.equals("center_horizontal")) {
			gravity = Gravity.CENTER_HORIZONTAL;
		} else if (name.equals("center_vertical")) {
			gravity = Gravity.CENTER_VERTICAL;
		} else if (name.equals("top")) {
			gravity = Gravity.TOP;
		} else if (name.equals("left")) {
			gravity = Gravity.LEFT;
		} else if (name.equals("right")) {
			gravity = Gravity.RIGHT;
		} else if (name.equals("bottom")) {
			gravity = Gravity.BOTTOM;
		} else if (name.equals("topleft")) {
			gravity = Gravity.LEFT | Gravity.TOP;
		} else if (name.equals("topright")) {
			gravity = Gravity.RIGHT | Gravity.TOP;
		} else if (name.equals("bottomleft")) {
			gravity = Gravity.LEFT | Gravity.BOTTOM;
		} else if (name.equals("bottomright")) {
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
		}

		return gravity;
	}
}
