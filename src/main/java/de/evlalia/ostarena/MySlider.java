/*
 * Draws a horizontal gauge: a green-to-yellow-to-red gradient bar with a dark grey rounded thumb
 * placed by a 0-100 progress value. onSizeChanged stores the view size, which onDraw needs to lay
 * out both shapes. setProgress stores the value and requests a redraw.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

public class MySlider extends View {

    private GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 });
    private ShapeDrawable thumb = new ShapeDrawable( new RoundRectShape( new float[]{ 10,10,10,10,10,10,10,10 }, null, null ) );
    private int currentProgress = 0;
    private int max = 100;
    private Size currentSize;


    public MySlider( Context context ) {
        super(context);
        this.init();
    }

    public MySlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public MySlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init(){
        this.thumb.getPaint().setColor( Color.rgb( 80,80,80 ) );
    }

    /**
     * The value is not clamped, so values outside 0-100 place the thumb past the ends of the bar.
     */
    public void setProgress( int val ) {
        this.currentProgress = val;
        this.invalidate();
    }

    /**
     * The bar fills the middle third of the height and is inset by half a thumb width on each
     * side, so the thumb's centre travels the bar's length. Example: width 200, height 30,
     * progress 50 gives thumb width 10, thumb left 95, and a bar from (5,9) to (195,20).
     */
    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        Double space = currentSize.getHeight()*0.66;
        int thumbWidth = (int)(0.05f *currentSize.getWidth());
        int thumbLeft = (int)((currentSize.getWidth()-thumbWidth)*(currentProgress/100.0f)); // 0 - 100
        this.gd.setBounds(
                (int)(thumbWidth/2f),
                (int)(space/2),
                currentSize.getWidth() - (int)(thumbWidth/2f),
                (int)(currentSize.getHeight() - (space/2)) );
        gd.draw( canvas );
        this.thumb.setBounds( thumbLeft,0,thumbLeft+thumbWidth,currentSize.getHeight());
        this.thumb.draw( canvas );
    }

    /**
     * Records the size that onDraw lays out against. onDraw reads it without a null check.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.currentSize = new Size(w,h);
    }


}
