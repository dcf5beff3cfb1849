/*
 * A BitmapDrawable that reports a minimum size of 0, so a view can size it smaller than its
 * bitmap, and that keeps the color filter it is given so getColorFilter returns it.
 */
package de.evlalia.ostarena;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawableNoMinimumSize extends BitmapDrawable
{
	private ColorFilter color_filter;
	public BitmapDrawableNoMinimumSize(Resources res, int resId)
	{
		super(res, ((BitmapDrawable)res.getDrawable(resId)).getBitmap());
	}
	
	public BitmapDrawableNoMinimumSize(Resources res, Bitmap bmp)
	{
		super(res, bmp);
	}
	public BitmapDrawableNoMinimumSize(Resources res, Bitmap bmp, int mul_color)
	{
		super(res, bmp);
		// LightingColorFilter multiplies each channel by mul_color and adds 0, e.g. 0xFF808080
		// roughly halves the brightness.
		super.getPaint().setColorFilter(new LightingColorFilter(mul_color, 0));
	}
	@Override
	public int getMinimumHeight()
	{
		return 0;
	}
	@Override
	public int getMinimumWidth()
	{
		return 0;
	}
	@Override
	public void setColorFilter(ColorFilter cf)
	{
		color_filter = cf;
		super.getPaint().setColorFilter(cf);
	}
	@Override
	public ColorFilter getColorFilter()
	{
		return color_filter;
	}
}
