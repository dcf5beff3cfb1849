/*
 * Builds view backgrounds that combine a Border with an existing drawable, and keeps copies of
 * backgrounds in a map keyed by an int. getBackgroundWithBorder draws the border as a rounded ring
 * and, for shape and gradient backgrounds, layers a copy of the background inside it with corners
 * shrunk by the border thickness. rememberBackgroundOfView stores a copy with any border layer
 * stripped, which getBackgroundOfView returns later, so a view's plain background can be put back.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import java.util.HashMap;

public class BackgroundManager
{
	private Context context;
	private HashMap<Integer, Drawable> viewBackgrounds = null;
	public BackgroundManager(Context context)
	{
		this.context = context;
		viewBackgrounds = new HashMap<Integer,Drawable>();
	}
	/**
	 * Looks up by v.hashCode(), so rememberBackgroundOfView must be given that same value as its
	 * key for this to remove the entry.
	 */
	public void forgetBackgroundOfView(View v)
	{
		viewBackgrounds.remove(v.hashCode());
	}
	public void rememberBackgroundOfView(int hashcode, Drawable background)
	{
		viewBackgrounds.put(hashcode, copyDrawable(background));
	}
	public Drawable getBackgroundWithBorder(Border border, Drawable background)
	{
		RectF inset = new RectF(border.getLeft(),border.getTop(),border.getRight(),border.getBottom());
		// The outer shape is a rounded rectangle with a hole inset by the four border widths, so
		// only the ring is painted in the border color; the hole's corners use the shrunken inner
		// radii.
		RoundRectShape outer_shape = new RoundRectShape(getOuterBorderRadii(border.getCornerRadius()),inset,getInnerBorderRadii(border.getTop(), border.getCornerRadius()));
		RoundRectShape inner_shape = new RoundRectShape(getInnerBorderRadii(border.getTop(), border.getCornerRadius()), null, null);
		ShapeDrawable border_drawable = new ShapeDrawable(outer_shape);
		border_drawable.getPaint().setColor(border.getColor());
		// LayerDrawable insets each later layer by the padding of the layers before it, so this
		// padding places the background layer inside the ring.
		border_drawable.setPadding(border.getLeft(), border.getTop(), border.getRight(), border.getBottom());
		Drawable drawable;
		if (background instanceof ShapeDrawable)
		{
			ShapeDrawable bg = copyShapeDrawable((ShapeDrawable) background);
			bg.setShape(inner_shape);
			drawable = new LayerDrawable(new Drawable[]{border_drawable, bg});
		}
		else if(background instanceof CustomGradientDrawable)
		{
			CustomGradientDrawable bg = copyGradientDrawable((CustomGradientDrawable) background);
			bg.setCornerRadii(getInnerBorderRadii(border.getTop(), border.getCornerRadius()));
			ShapeDrawable padding_drawable = new ShapeDrawable(inner_shape);
			padding_drawable.getPaint().setColor(Color.TRANSPARENT);
			drawable = new LayerDrawable(new Drawable[]{border_drawable, bg, padding_drawable});
		}
		else if (background instanceof BitmapDrawable)
		{
			// Bitmap backgrounds get no border; only a copy comes back.
			BitmapDrawable bg = copyBitmapDrawable((BitmapDrawable) background);
			drawable = bg;
		}
		else if (background == null)
		{
			drawable = border_drawable;
		}
		else
			drawable = background;

		// Types not matched above come back as given, without a border.
		return drawable;
	}
	
	private float[] getInnerBorderRadii(int border_thickness, int outer_radii)
	{
		// The inner radius is the outer radius minus the top thickness, floored at 0: radius 10
		// with thickness 3 gives 7, and thickness 12 gives 0. All eight values, two per corner,
		// are equal.
		int x = outer_radii-border_thickness;
		if (x < 0)
			x=0;
		
		return new float[]{x,x,x,x,x,x,x,x};
	}
	
	private float[] getOuterBorderRadii(int outer_radii)
	{
		int x = outer_radii;
		return new float[]{x,x,x,x,x,x,x,x};
	}
	private Drawable copyDrawable(Drawable to_copy)
	{
		Drawable bg = to_copy;
		if (to_copy instanceof LayerDrawable)
		{
			// Layer 1 is the background that getBackgroundWithBorder puts above the border at
			// index 0, so the stored copy has no border.
			bg = ((LayerDrawable)to_copy).getDrawable(1); //muss nur 1. layer holen... andere sind nur border oder other
		}
		if (bg instanceof ShapeDrawable)
		{
			to_copy = copyShapeDrawable((ShapeDrawable) bg);
		}
		else if (bg instanceof BitmapDrawable)
		{
			to_copy = copyBitmapDrawable((BitmapDrawable) bg);
		}
		else if (bg instanceof CustomGradientDrawable)
		{
			to_copy = copyGradientDrawable((CustomGradientDrawable) bg);
		}
		// Drawables of other types are stored as the same object, not a copy.
		return to_copy;
	}
	private LayerDrawable copyLayerDrawable(LayerDrawable to_copy)
	{
		Drawable[] layers = new Drawable[to_copy.getNumberOfLayers()];
		for (int i=0; i<to_copy.getNumberOfLayers(); i++)
		{
			if (to_copy.getDrawable(i) instanceof ShapeDrawable)
			{
				layers[i] = copyShapeDrawable((ShapeDrawable) to_copy.getDrawable(i));
			}
			if (to_copy.getDrawable(i) instanceof BitmapDrawable)
			{
				layers[i] = copyBitmapDrawable((BitmapDrawable) to_copy.getDrawable(i));
			}
			if (to_copy.getDrawable(i) instanceof CustomGradientDrawable)
			{
				layers[i] = copyGradientDrawable((CustomGradientDrawable) to_copy.getDrawable(i));
			}
		}
		
		LayerDrawable ld = new LayerDrawable(layers);
		
		return ld;
	}
	private ShapeDrawable copyShapeDrawable(ShapeDrawable to_copy)
	{
		// Shape, color and alpha carry over; the copy shares the shape object.
		ShapeDrawable d = new ShapeDrawable(to_copy.getShape());
		d.getPaint().setColor( to_copy.getPaint().getColor());
		d.getPaint().setAlpha(to_copy.getPaint().getAlpha());
		return d;
	}
	/**
	 * The copy shares the Bitmap but has its own drawable state.
	 */
	private BitmapDrawable copyBitmapDrawable(BitmapDrawable to_copy)
	{
		return new BitmapDrawable(context.getResources(), to_copy.getBitmap());
	}
	private CustomGradientDrawable copyGradientDrawable(CustomGradientDrawable to_copy)
	{
		CustomGradientDrawable cgd = new CustomGradientDrawable(to_copy.getOrientation(), to_copy.getColors());
		cgd.setCornerRadii(to_copy.getCornerRadii());
		return cgd;
	}
	public Drawable getBackgroundOfView(int hashcode)
	{
		// Null when nothing was remembered under this key.
		return viewBackgrounds.get(hashcode);
	}
	public void forgetAll()
	{
		viewBackgrounds.clear();
	}
}
