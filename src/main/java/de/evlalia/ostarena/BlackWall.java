/*
 * A view that covers its whole canvas with half-transparent black on each draw, dimming what lies
 * beneath it.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BlackWall extends View
{
	private Paint p = new Paint();
	
	public BlackWall(Context context)
	{
		super(context);
	}
	
	public BlackWall(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public BlackWall(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		p.setColor(Color.BLACK);
		// Alpha is set after the color because setColor also replaces the alpha; 128 of 255 is
		// about half opacity.
		p.setAlpha(128);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
	}

}
