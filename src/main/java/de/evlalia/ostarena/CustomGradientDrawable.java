package de.evlalia.ostarena;

import android.graphics.drawable.GradientDrawable;

/**
 * Keeps its own references to the colors, orientation and corner radii, so the overridden getters
 * return exactly what was passed in. The arrays are stored as given, so later changes by the
 * caller show through. getCornerRadii returns null until setCornerRadii is called.
 */
public class CustomGradientDrawable extends GradientDrawable {
    /**
     * Create a new gradient drawable given an orientation and an array
     * of colors for the gradient.
     *
     * @param orientation The orientation of the gradient
     * @param colors      The colors in the range of the gradient
     */
    public CustomGradientDrawable(Orientation orientation, int[] colors) {
        super(orientation, colors);
        this.colors = colors;
        this.orientation = orientation;
    }

    private float[] radii;
    private int[] colors;
    private Orientation orientation;

    @Override
    public void setCornerRadii(float[] radii) {
        super.setCornerRadii(radii);
        this.radii = radii;
    }

    @Override
    public float[] getCornerRadii() {
        return radii;
    }

    @Override
    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    public int[] getColors() {
        return colors;
    }
}
