/*
 * Wraps one view in a FrameLayout and gives it a border in one of two ways. When all four widths
 * are equal, the border is built into the wrapped view's background as layered round-rect
 * drawables. Otherwise this layout pads itself by the widths and draws each non-zero side as a
 * line in onDraw. setDecorInfo picks the mode and rebuilds the paint and background. onMeasure
 * re-measures the wrapped view and calls updateBackground, which swaps a bitmap background for a
 * rounded, scaled copy once the size is known. Background and padding calls go to the wrapped
 * view, and the padding getters subtract the border again.
 */
package de.evlalia.ostarena;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class BorderDecorator extends FrameLayout {
	 private Border border = null;
	 private View view;
	 private Paint borderPaint;
	 private View.OnTouchListener mOnTouchListener = null;
	 private ClickColorHelper mClickColorHelper = null;
	 /**
	  * Background saved on press by setIsClicked and restored on release.
	  */
	 private Drawable normalBackground;
	 private Context context;

	public BorderDecorator(Context context, View view) {
		super(context);
		this.view = view;
		this.context = context;
		addView(view);
		mClickColorHelper = new ClickColorHelper(context);
		border = new Border(0);
		setWillNotDraw(false);

	}

	/**
	 * Records the pointer count in MainActivity for each event. With a touch listener set, the
	 * event goes to this layout's own touch handling and true is returned, which takes the gesture
	 * from the wrapped view so that later events reach this layout, whose dispatch calls the
	 * listener. Without a listener, false leaves the events with the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		MainActivity.setCurrentPointerCount(ev.getPointerCount());
		boolean handled = false;
		if(mOnTouchListener != null)
		{
		super.onTouchEvent(ev);
		handled = true;
		}
		return handled;		
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		super.setOnTouchListener(listener);
		mOnTouchListener = listener;
	}

	/**
	 * The inner radius is the outer radius less the top width, clamped at zero: radius 10 with
	 * width 4 gives 6, and radius 3 with width 4 gives 0. All eight entries get the same value, so
	 * every corner is equally round.
	 */
	private float[] getInnerBorderRadii(int border_thickness, int outer_radii) {
		int x = outer_radii - border_thickness;
		if (x < 0) {
			x = 0;
		}
		return new float[] { x, x, x, x, x, x, x, x };
	}

	private float[] getOuterBorderRadii(int outer_radii) {
		int x = outer_radii;
		return new float[] { x, x, x, x, x, x, x, x };
	}

	/**
	 * Adds the view only when the wrapped view is a ViewGroup; for any other view the call does
	 * nothing.
	 */
	public void add(View view) {
		if (this.view instanceof ViewGroup) {
			((ViewGroup) this.view).addView(view);
		}
	}

	/**
	 * The wrapped view gets FrameLayout params carrying only the width and height, because it is a
	 * child of this layout.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(params.width, params.height);
		view.setLayoutParams(lp);
	}

	public View getOriginalView() {
		return this.view;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isFullBorder())
			drawBorders(canvas);
	}

	/**
	 * Each stroke is centered half its width in from the edge, so it lies inside the layout: a top
	 * width of 4 draws at y 2 and covers 0 to 4. The bottom line goes below the top width plus the
	 * wrapped view's height, which matches the padding set in onMeasure. Needs borderPaint, which
	 * exists only after setDecorInfo.
	 */
	private void drawBorders(Canvas canvas) {
		if (border.getTop() != 0) {
			borderPaint.setStrokeWidth(border.getTop());
			canvas.drawLine(0, border.getTop() / 2.0F, getWidth(), border.getTop() / 2.0F, borderPaint);
		}
		if (border.getBottom() != 0) {
			borderPaint.setStrokeWidth(border.getBottom());
			canvas.drawLine(0, (border.getTop() + view.getHeight()) + (border.getBottom() / 2.0F),
					getWidth(), (border.getTop() + view.getHeight() + (border.getBottom() / 2.0F)),
					borderPaint);
		}
		if (border.getLeft() != 0) {
			borderPaint.setStrokeWidth(border.getLeft());
			canvas.drawLine(border.getLeft() / 2.0F, 0, border.getLeft() / 2.0F, getHeight(), borderPaint);
		}
		if (border.getRight() != 0) {
			borderPaint.setStrokeWidth(border.getRight());
			canvas.drawLine(getWidth() - (border.getRight() / 2.0F), 0,
					getWidth() - (border.getRight() / 2.0F), getHeight(), borderPaint);
		}
	}

	/**
	 * Index 1 is the original background inside the layer lists built by getBackgroundWithBorder
	 * and updateBackground. A layer list around a rounded bitmap is kept whole, border included,
	 * because the plain bitmap would come back without it. Releasing without a prior press
	 * restores a null background, which leaves only the border drawable for a full border.
	 */
	public void setIsClicked(boolean status) {
		Drawable viewBG = view.getBackground();
		if (viewBG instanceof LayerDrawable && !(((LayerDrawable) viewBG).getDrawable(1) instanceof BitmapDrawable)) {
			viewBG = ((LayerDrawable) viewBG).getDrawable(1);
		}
		if (status) {
			normalBackground = viewBG;
			setDecorInfo(border, mClickColorHelper.getClickBackground(view));
			updateBackground();
		} else {
			setDecorInfo(border, normalBackground);
			updateBackground();
		}
	}

	/**
	 * True when the four widths are equal, including all zero, so a zero border takes the
	 * background path.
	 */
	private boolean isFullBorder() {
		return border != null && (border.getTop() == border.getRight()) && (border.getRight() == border.getBottom()) && (border.getBottom() == border.getLeft()) ;
	}

	public Border getBorder() {
		return border;
	}

	/**
	 * Below Jelly Bean the older setBackgroundDrawable is used on the wrapped view.
	 */
	@SuppressLint("NewApi")
    @Override
	public void setBackground(Drawable d) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.view.setBackgroundDrawable(d);
		} else {
			this.view.setBackground(d);
		}
	}
	
	@Override
	public Drawable getBackground(){
		return this.view.getBackground();
	}

	/**
	 * Must run before a partial border is drawn, since borderPaint is created only here. setFlags
	 * replaces the flags passed to the constructor, so the paint ends with only ANTI_ALIAS_FLAG.
	 */
	public void setDecorInfo(Border border, Drawable background) {
		this.border = border;
		borderPaint = new Paint(border.getColor());
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(border.getColor());
		borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		if (!isFullBorder())
			setBackground(background);
		else
			setBackground(getBackgroundWithBorder(border, background));
		invalidate();
	}

	/**
	 * The outer shape is a ring, a rounded rectangle with the inset cut out. Its padding equals
	 * the border widths, and a LayerDrawable insets each layer by the padding of the layers before
	 * it, so later layers sit inside the ring. Shape and gradient backgrounds are changed in place
	 * to the inner radius. A null background yields the ring alone, and an unknown type is
	 * returned without a border.
	 */
	public Drawable getBackgroundWithBorder(Border border, Drawable background) {
		Drawable drawable;
		RectF inset = new RectF(border.getTop(), border.getTop(), border.getRight(), border.getBottom());
		RoundRectShape outer_shape = new RoundRectShape(getOuterBorderRadii(border.getCornerRadius()),  inset,
				getInnerBorderRadii(border.getTop(), border.getCornerRadius()));
		RoundRectShape inner_shape = new RoundRectShape(getInnerBorderRadii(border.getTop(),
				border.getCornerRadius()), null, null);



		ShapeDrawable border_drawable = new ShapeDrawable(outer_shape);
		border_drawable.getPaint().setColor(border.getColor());
		border_drawable.setPadding(border.getLeft(), border.getTop(), border.getRight(),
				border.getBottom());

		if (background instanceof ShapeDrawable) {
			Drawable[] layers = new Drawable[2];
			ShapeDrawable bg = ((ShapeDrawable) background);
			bg.setShape(inner_shape);
			layers[0] = border_drawable;
			layers[1] = bg;
			drawable = new LayerDrawable(layers);
		} else if(background instanceof GradientDrawable) {
			Drawable[] layers = new Drawable[3];
			GradientDrawable bg = ((GradientDrawable) background);
			bg.setCornerRadii(getInnerBorderRadii(border.getTop(), border.getCornerRadius()));
			
			ShapeDrawable padding_drawable = new ShapeDrawable(inner_shape);
			padding_drawable.getPaint().setColor(android.graphics.Color.TRANSPARENT);
			layers[0] = border_drawable;
			layers[1] = bg;
			layers[2] = padding_drawable;
			drawable = new LayerDrawable(layers);
		} else if(background instanceof BitmapDrawable) {
			BitmapDrawable bg = ((BitmapDrawable) background);
			
			drawable = bg;

		}else if (background == null) {
			drawable = border_drawable;
		} else {
			drawable = background;
		}

		return drawable;
	}
	/**
	 * Returns a same-size copy with transparent corners: a rounded rectangle is painted on a
	 * cleared ARGB_8888 bitmap, then the source is drawn with SRC_IN, which keeps source pixels
	 * only where that shape was painted.
	 */
	private BitmapDrawable roundCornered(BitmapDrawable scaledBitmap, int roundPx) {
	      Bitmap bitmap = scaledBitmap.getBitmap();
	      Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	      Canvas canvas = new Canvas(result);

	      int color = 0xff0000ff;
	      Paint paint = new Paint();
	      Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	      RectF rectF = new RectF(rect); 

	      paint.setAntiAlias(true);
	      canvas.drawARGB(0, 0, 0, 0);
	      paint.setColor(color);
	      canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	      canvas.drawBitmap(bitmap, rect, rect, paint);
	      BitmapDrawable finalresult = new BitmapDrawable(this.context.getResources(),result);

	      return finalresult;
	  } 
	/**
	 * Runs on every measure, but acts only while the background is still a
	 * BitmapDrawableNoMinimumSize with a full border and the wrapped view has a measured width and
	 * height. Once it is replaced by the layer list it no longer matches, so the bitmap is rounded
	 * once per background assignment.
	 */
	public void updateBackground(){

		if(view.getBackground() instanceof BitmapDrawableNoMinimumSize && isFullBorder() && view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0){
			Drawable[] layers = new Drawable[3];
			RectF inset = new RectF(border.getTop(), border.getTop(), border.getRight(), border.getBottom());
			RoundRectShape outer_shape = new RoundRectShape(getOuterBorderRadii(border.getCornerRadius()),  inset,
					getInnerBorderRadii(border.getTop(), border.getCornerRadius()));
			RoundRectShape inner_shape = new RoundRectShape(getInnerBorderRadii(border.getTop(),
					border.getCornerRadius()), null, null);



			ShapeDrawable border_drawable = new ShapeDrawable(outer_shape);
			border_drawable.getPaint().setColor(border.getColor());
			border_drawable.setPadding(border.getLeft(), border.getTop(), border.getRight(),
					border.getBottom());

				Bitmap bm = ((BitmapDrawableNoMinimumSize) view.getBackground()).getBitmap();
				// Scaling to the measured size makes the corner radius apply in on-screen pixels.
				bm = Bitmap.createScaledBitmap(bm, view.getMeasuredWidth(), view.getMeasuredHeight(), true);
				BitmapDrawable bd = roundCornered(new BitmapDrawable(this.context.getResources(), bm),(int) getInnerBorderRadii(border.getTop(),border.getCornerRadius())[0]);
				// The new BitmapDrawable lacks the old color filter, so it is copied across.
				ColorFilter cf = ((BitmapDrawableNoMinimumSize) view.getBackground()).getColorFilter();
				bd.getPaint().setColorFilter(cf);
			
				
				ShapeDrawable padding_drawable = new ShapeDrawable(inner_shape);
				padding_drawable.getPaint().setColor(android.graphics.Color.TRANSPARENT);
				// A view takes a background's padding when it is set, and nested LayerDrawable
				// padding adds up, so this layer keeps the view's own padding on top of the
				// border's.
				padding_drawable.setPadding(this.view.getPaddingLeft(), this.view.getPaddingTop(), this.view.getPaddingRight(),this.view.getPaddingBottom());
				layers[0] = border_drawable;
				layers[1] = bd;
				layers[2] = padding_drawable;
				this.setBackground(new LayerDrawable(layers));
			}
		}
	
	@Override
	protected void recomputePadding() {

	}

	/**
	 * With a full border, the widths are added so content stays inside the border background:
	 * padding 10 with border 4 sets 14.
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		if (isFullBorder())
			this.view.setPadding(border.getLeft() + left, border.getTop() + top,
					border.getRight() + right, border.getBottom() + bottom);
		else
			this.view.setPadding(left, top, right, bottom);
	}

	/**
	 * Reverses setPadding's addition, so border 4 with wrapped padding 14 returns 10; the other
	 * three getters work the same way.
	 */
	@Override
	public int getPaddingTop() {
		return isFullBorder() ? this.view.getPaddingTop() - border.getTop() : this.view
				.getPaddingTop();
	}

	@Override
	public int getPaddingBottom() {
		return isFullBorder() ? this.view.getPaddingBottom() - border.getBottom() : this.view
				.getPaddingBottom();
	}

	@Override
	public int getPaddingLeft() {
		return isFullBorder() ? this.view.getPaddingLeft() - border.getLeft() : this.view
				.getPaddingLeft();
	}

	@Override
	public int getPaddingRight() {
		return isFullBorder() ? this.view.getPaddingRight() - border.getRight() : this.view
				.getPaddingRight();
	}

	/**
	 * The first view.measure uses the parent's specs, which gives updateBackground a size and
	 * yields the desired size. The second pass gives the wrapped view a spec reduced by the widths
	 * wherever the border sits outside it.
	 */
	@Override
	protected void onMeasure(int width_measure_spec, int height_measure_spec) {
		super.onMeasure(width_measure_spec, height_measure_spec);
		
		
		int width_mode = MeasureSpec.getMode(width_measure_spec);
		int width_size = MeasureSpec.getSize(width_measure_spec);
		int height_mode = MeasureSpec.getMode(height_measure_spec);
		int height_size = MeasureSpec.getSize(height_measure_spec);
		
		int resulting_width, resulting_height;

		if (!isFullBorder() && border != null) {
			// super.setPadding bypasses the override, which would send the padding to the wrapped
			// view; the child then sits between the lines drawn in onDraw.
			super.setPadding(border.getLeft(), border.getTop(), border.getRight(),
					border.getBottom());
		}
	
		view.measure(width_measure_spec, height_measure_spec);
		width_measure_spec = 0;
		height_measure_spec = 0;
		this.updateBackground();
		int desired_width = view.getMeasuredWidth() + border.getLeft() + border.getRight();
		int desired_height = view.getMeasuredHeight() + border.getTop() + border.getBottom();

		// Example: wrapped width 100, side widths 5, AT_MOST 300 gives desired 110, a result of
		// 110 and a child spec of AT_MOST 290. EXACTLY with a full border passes the whole size,
		// since the border lies inside the child.
		if (width_mode == MeasureSpec.EXACTLY) {
			resulting_width = width_size;
			if (!isFullBorder())
				width_measure_spec = MeasureSpec.makeMeasureSpec(width_size - border.getLeft()
						- border.getRight(), width_mode);
			else
				width_measure_spec = MeasureSpec.makeMeasureSpec(width_size, width_mode);

		} else if (width_mode == MeasureSpec.AT_MOST) {
			width_measure_spec = MeasureSpec.makeMeasureSpec(width_size - border.getLeft()
					- border.getRight(), width_mode);
			resulting_width = Math.min(desired_width, width_size);
		} else {
			// Unspecified mode keeps spec 0 for the child; a full border lies inside the wrapped
			// view, so only its width counts.
			int size = isFullBorder() ? desired_width - border.getLeft() - border.getRight()
					: desired_width;
			resulting_width = size;
		}

		if (height_mode == MeasureSpec.EXACTLY) {
			resulting_height = height_size;
			if (!isFullBorder())
				height_measure_spec = MeasureSpec.makeMeasureSpec(height_size - border.getTop()
						- border.getBottom(), height_mode);
			else
				height_measure_spec = MeasureSpec.makeMeasureSpec(height_size, height_mode);
		} else if (height_mode == MeasureSpec.AT_MOST) {
			resulting_height = Math.min(desired_height, height_size);
			height_measure_spec = MeasureSpec.makeMeasureSpec(height_size - border.getTop()
					- border.getBottom(), height_mode);
		} else {
			resulting_height = isFullBorder() ? desired_height - border.getTop()
					- border.getBottom() : desired_height;
		}
	
		view.measure(width_measure_spec, height_measure_spec);
		setMeasuredDimension(resulting_width, resulting_height);
	}

}
