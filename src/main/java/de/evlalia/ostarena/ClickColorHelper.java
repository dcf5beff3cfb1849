/*
 * Builds a pressed-state look from a view's normal background. A plain color is lightened or
 * darkened by 0.2 in HSV value, a bitmap is dimmed with a lighting filter, and a two-color
 * gradient has both colors shifted the same way. getClickBackground picks the branch by drawable
 * type and returns a new drawable for handled types. The lighten and darken helpers keep alpha and
 * clamp value to 0..1.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

public class ClickColorHelper {

    /**
     * Used only to reach resources when a bitmap is wrapped.
     */
    private Context context;

    public ClickColorHelper(Context context) {
        this.context = context;
    }

    private float getBrightness(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2];
    }

    public Drawable getClickBackground(Drawable normal_bg) {
        //check if drawable is layerdrawable (use its second layer)
        if(normal_bg instanceof LayerDrawable) {
            // Only layer index 1 is examined; if that layer is of no handled type, it is returned
            // in place of the whole layer drawable.
            normal_bg = ((LayerDrawable)normal_bg).getDrawable(1);
        }
        //check drawable type
        if(normal_bg instanceof ShapeDrawable) {
            // Only the paint color carries over to the new drawable.
            ShapeDrawable drawable = new ShapeDrawable();
            int normal_color = ((ShapeDrawable) normal_bg).getPaint().getColor();
            drawable.getPaint().setColor(getClickColor(normal_color));
            normal_bg = drawable;
        } else if(normal_bg instanceof BitmapDrawable) {
            BitmapDrawableNoMinimumSize drawable = new BitmapDrawableNoMinimumSize(context.getResources(), ((BitmapDrawable) normal_bg).getBitmap());
            // Multiplies each channel by the gray multiplier, so a red of 200 becomes about 106;
            // the add value 1 only touches blue.
            drawable.setColorFilter(new LightingColorFilter(Color.GRAY, 1));
            normal_bg = drawable;
        } else if(normal_bg instanceof CustomGradientDrawable) {
            CustomGradientDrawable normal_gradient_bg = (CustomGradientDrawable) normal_bg;
            // Only the first two gradient colors are used.
            CustomGradientDrawable drawable = new CustomGradientDrawable(normal_gradient_bg.getOrientation(), getGradientClickColors(normal_gradient_bg.getColors()[0], normal_gradient_bg.getColors()[1]));
            normal_bg = drawable;
        }
        return normal_bg;
    }

    public Drawable getClickBackground(View v) {
        return getClickBackground(v.getBackground());
    }

    private int[] getGradientClickColors(int color1, int color2) {
        int colors[] = new int[2];
        float brightness_color1 = getBrightness(color1);
        float brightness_color2 = getBrightness(color2);
        float brightness_avg = (brightness_color1 + brightness_color2) / 2f;
        // Both colors move the same way, chosen by their mean value: values 0.3 and 0.8 average
        // 0.55, so both darken to 0.1 and 0.6.
        if(brightness_avg <= 0.5) {
            colors[0] = lightenColor(color1);
            colors[1] = lightenColor(color2);
        } else {
            colors[0] = darkenColor(color1);
            colors[1] = darkenColor(color2);
        }
        return colors;
    }

    public int getClickColor(int normal_color) {
        float brightness = getBrightness(normal_color);
        int click_color = normal_color;
        // Dark colors get lighter and light ones darker so the press stays visible: value 0.4
        // becomes 0.6, and value 0.9 becomes 0.7.
        if(brightness <= 0.5) click_color = lightenColor(normal_color);
        else click_color = darkenColor(normal_color);
        return click_color;
    }

    private int darkenColor(int c) {
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        int a = Color.alpha(c);
        hsv[2] -= 0.2;
        if(hsv[2] < 0) hsv[2] = 0f;
        int color = Color.HSVToColor(a, hsv);
        return color;
    }

    private int lightenColor(int c) {
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        int a = Color.alpha(c);
        hsv[2] += 0.2;
        if(hsv[2] > 1) hsv[2] = 1f;
        int color = Color.HSVToColor(a, hsv);
        return color;
    }
}
