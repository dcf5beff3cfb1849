/*
 * Lays out up to three added children: a header of fixed height at the top, a content area, and a
 * footer of fixed height at the bottom. An internal background view and a dimming BlackWall are
 * kept as extra children. Child indices carry the roles: init puts the background at 0, and
 * addView keeps the BlackWall last, so header, content and footer sit at 1, 2 and 3. showLoading
 * and showToggleWindow attach a progress bar, a touch-blocking view or a toggle view above the
 * BlackWall, and their hide methods undo this. onMeasure and onLayout both derive the content
 * height from the header and footer heights, so the setters take effect on the next measure and
 * layout pass.
 */
package de.evlalia.ostarena;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

/**
 * Custom Layout for showing a header, a content and a footer View.
 */
public class HeaderFooterLayout extends ViewGroup
{

	/**
	 * The height of the Views
	 */
	private int headerHeight = 150, footerHeight = 0;

	
	/**
	 * The maximum number of childs
	 */
	private static final int MAX_CHILDS = 3;

	/**
	 * Creates an HeaderFooterLayout
	 * @param context
	 */
	public HeaderFooterLayout(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Creates an HeaderFooterLayout
	 * @param context
	 * @param attrs
	 */
	public HeaderFooterLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Creates an HeaderFooterLayout
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public HeaderFooterLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Is called when the Constructor is called (private)
	 */
	private void init()
	{
		// The BlackWall field is already set here because field initializers run before the
		// constructor body. It starts GONE and is added after the background, and each later
		// addView moves it back to the end, so index 0 stays the background.
		background = new View(getContext());
		blackWall.setVisibility(View.GONE);
		super.addView(background, 0);
		super.addView(blackWall);
	}

	/**
	 * Sets the background of the View
	 * @param d
	 */
	@Override
	@SuppressLint("NewApi")
	public void setBackground(Drawable d)
	{
		// Drawables go to the internal background view rather than this layout, so they cover only
		// the area below the header (see onLayout). The pre-Jelly Bean branch calls the older
		// method for the same effect.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			background.setBackgroundDrawable(d);
		else
			background.setBackground(d);
	}

	private Bitmap oldBackground = null;

	/**
	 * Internal child at index 0 that shows the drawable passed to setBackground.
	 */
	private View background = null;
	
	/**
	 * 
	 * @return footerheight + header height
	 */
	public int getFooterAndHeaderHeightAdded()
	{
		return footerHeight + headerHeight;
	}

	/**
	 * 
	 * @return footerheight
	 */
	public int getFooterHeight() {
		return footerHeight;
	}

	/** 
	 * 
	 * @return headerheight
	 */
	public int getHeaderHeight() {
		return headerHeight;
	}

	
	/**
	 * Children are placed in this layout's own coordinates, from 0 to its width and height.
	 * Example: height 1000, header 150 and footer 100 give contentHeight 750. Content then spans
	 * 150 to 900 and the footer spans 900 to 1000. The background and BlackWall cover content plus
	 * footer, and the BlockTouchView also covers the header, starting at 0.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Roles follow insertion order after the background at index 0. With fewer children, the
		// later indices hold the BlackWall or loading views instead, or are null.
		View header = getChildAt(1); 
		View content = getChildAt(2);
		View footer = getChildAt(3);

		int width = Math.abs(r - l);
		int height = Math.abs(b - t);
		int contentHeight = height - headerHeight - footerHeight;
		
		if(header != null)
			header.layout(0, 0, width, headerHeight);
		
		if(background != null)
		{
			background.layout(0, headerHeight, width, headerHeight + contentHeight + footerHeight);
		}
		
		if(content != null)
		{			
			content.layout(0, headerHeight, width, headerHeight + contentHeight);
			if(blackWall != null)
				blackWall.layout(0, headerHeight, width, headerHeight + contentHeight + footerHeight);
			if(mBlockTouchView != null)
				mBlockTouchView.layout(0, 0, width, headerHeight+contentHeight+footerHeight);
		}
		
		// The footer is placed only while footerVisible is set, which setFooterHeight does for
		// positive heights and hideFooter clears. A DummyView in the footer slot is never laid
		// out.
		if(footer != null && !(footer instanceof DummyView) && footerVisible)
		{
			footer.layout(0, headerHeight + contentHeight, width, headerHeight + contentHeight + footerHeight);
		}
		
		if(pb != null)
		{
			// A spec of 0 (UNSPECIFIED, size 0) lets the progress bar take its natural size, which
			// is then centered in the whole layout: for width 1000 and a 100 pixel bar it spans
			// 450 to 550.
			pb.measure(0, 0);
			pb.layout((int)(width/2f - pb.getMeasuredWidth()/2f), (int)(height/2f - pb.getMeasuredHeight()/2f), (int)(width/2f + pb.getMeasuredWidth()/2f), (int)(height/2f + pb.getMeasuredHeight()/2f));
		}
		
		// The toggle view keeps the bounds computed in showToggleWindow until a later call
		// replaces them.
		if(toggleWindowBounds != null && toggleView != null)
		{
			toggleView.layout(toggleWindowBounds.getLeft(), toggleWindowBounds.getTop(), toggleWindowBounds.getRight(), toggleWindowBounds.getBottom());
		}
	}

	/**
	 * Sets the background to a specific view
	 * @param view
	 * @param d
	 */
	@SuppressLint("NewApi")
	public void setBackgroundToView(View view, Drawable d)
	{
		// A null drawable is ignored and the view keeps its current background. The invalidate
		// forces a redraw with the new drawable.
		if(d != null)
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				view.setBackgroundDrawable(d);
			else
				view.setBackground(d);
			view.invalidate();
		}
	}

	/**
	 * Removing the BlackWall first makes the count equal 1 plus the number of added children, so
	 * the check rejects a fourth child. Re-adding it afterwards keeps it last, so it draws above
	 * header, content and footer. Example: after header and content, the children are background,
	 * header, content, BlackWall.
	 */
	@Override
	public void addView(View child)
	{
		super.removeView(blackWall);
		if(getChildCount() >= 4)
			throw new RuntimeException("3 childs are maximum. (first child = header, second child = content, third child = footer");
		
		super.addView(child);
		super.addView(blackWall);
		
	}
	
	/**
	 * Each child gets an EXACTLY spec for its slot. For a height of 1000 with header 150 and
	 * footer 100, the content gets 750, the background and BlackWall 850, and the touch blocker
	 * the full 1000.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMeasureSizeSpec 	= View.MeasureSpec.getSize(widthMeasureSpec);
		int widthMeasureModeSpec 	= View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureSizeSpec 	= View.MeasureSpec.getSize(heightMeasureSpec);
		int heightMeasureModeSpec 	= View.MeasureSpec.getMode(heightMeasureSpec);
		
		View header = getChildAt(1);
		View content = getChildAt(2);
		View footer = getChildAt(3);
		
		int heightMeasureSizeSpecContent = heightMeasureSizeSpec - headerHeight - footerHeight;
		
		if(background != null)			
		{
			int hms = View.MeasureSpec.makeMeasureSpec(footerHeight + heightMeasureSizeSpecContent, View.MeasureSpec.EXACTLY);
			this.background.measure(widthMeasureSpec, hms);
		}
		
		if(header != null)
		{
			int hms = View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY);
			header.measure(widthMeasureSpec, hms);
		}
		
		if(content != null)
		{
			// The content child must be a ViewGroup, otherwise this cast throws a
			// ClassCastException.
			ViewGroup vg = (ViewGroup)content;
			int hms = View.MeasureSpec.makeMeasureSpec(heightMeasureSizeSpecContent, View.MeasureSpec.EXACTLY);
			
			content.measure(widthMeasureSpec, hms);
			
			
			if(blackWall != null)
			{
				int fh = MeasureSpec.makeMeasureSpec(footerHeight+heightMeasureSizeSpecContent,MeasureSpec.EXACTLY);
				blackWall.measure(widthMeasureSpec, fh);
			}
			if(mBlockTouchView != null)
			{
				int fh = MeasureSpec.makeMeasureSpec(footerHeight+heightMeasureSizeSpecContent+headerHeight, MeasureSpec.EXACTLY);
				mBlockTouchView.measure(widthMeasureSpec, fh);
			}
		}
		
		// A visible footer without a footer child resets footerHeight to 0, so later passes give
		// that space to the content.
		if(footerVisible)
		{
			if(footer != null)
			{
				int hms= MeasureSpec.makeMeasureSpec(footerHeight,MeasureSpec.EXACTLY);
				footer.measure(widthMeasureSpec, hms);
			}
			else
				footerHeight =0;
		}
		
		if(pb != null)
		{
			int wSpec = MeasureSpec.makeMeasureSpec(0,  MeasureSpec.AT_MOST);
			pb.measure(wSpec, wSpec);
		}
		
		if(toggleWindowBounds != null && toggleView != null)
		{
			// The toggle view is measured to the bounds it is laid out in.
			int hms = MeasureSpec.makeMeasureSpec(toggleWindowBounds.getBottom() - toggleWindowBounds.getTop(),  MeasureSpec.EXACTLY);
			int wms = MeasureSpec.makeMeasureSpec(toggleWindowBounds.getRight() - toggleWindowBounds.getLeft(),  MeasureSpec.EXACTLY);
			toggleView.measure(wms, hms);
		}
		
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Sets the height of header
	 * @param headerHeight
	 */
	public void setHeaderHeight(int headerHeight)
	{
		// Nothing requests a new layout here; the height applies from the next measure and layout
		// pass.
		this.headerHeight = headerHeight;
	}

	/**
	 * Sets the height of footer
	 * @param footerHeight
	 */
	public void setFooterHeight(int footerHeight)
	{
		// A positive height also turns the footer on, and zero or a negative value turns it off.
		// Both onMeasure and onLayout skip the footer while it is off.
		if(footerHeight > 0)
			footerVisible = true;
		else 
			footerVisible = false;
		this.footerHeight = footerHeight;
	}

	/**
	 * Set by showToggleWindow. onMeasure and onLayout place toggleView only when both fields are
	 * non-null.
	 */
	private Bounds toggleWindowBounds = null;
	private View toggleView = null;
	
	/**
	 * Set as soon as showToggleWindow runs and cleared only when the fade-out in hideToggleWindow
	 * ends.
	 */
	private boolean isShowingToggleView= false;
	
	/**
	 * 
	 * @return isShowingToggleWindow
	 */
	public boolean isShowingToggleWindow()
	{
		return isShowingToggleView;
	}
	
	/**
	 * Dimming layer kept as the last regular child. Its visibility follows the loading state and
	 * the toggle window.
	 */
	private BlackWall blackWall = new BlackWall(getContext());

	private boolean footerVisible=false;
	
	/**
	 * Shows the ProgressBar, the BlackWall and the BlockTouchView
	 */
	public void showLoading()
	{
		// The flag keeps repeated calls from stacking several progress bars and touch blockers.
		// super.addView appends them after the BlackWall and bypasses the three-child limit, so
		// they draw above it.
		if(!isShowingLoading)
		{
			isShowingLoading = true;
			pb = new ProgressBar(getContext());
			if(blackWall != null)
				blackWall.setVisibility(View.VISIBLE);
			super.addView(pb);
			mBlockTouchView = new BlockTouchView(getContext());
			super.addView(mBlockTouchView);
		}
	}
	
	/**
	 * -1 means no hidden footer height is stored; showFooter restores only a positive value.
	 */
	private int oldFooterHeight = -1;
	
	
	/**
	 * Hides the footer
	 */
	public void hideFooter()
	{
		// Example: with footerHeight 100, hiding stores 100 in oldFooterHeight and sets the height
		// to 0, so the content grows by 100 on the next pass. showFooter later puts 100 back and
		// resets oldFooterHeight to -1.
		if(this.getChildCount() > 2 && footerHeight > 0)
		{
			oldFooterHeight = footerHeight;
			footerHeight = 0;
			this.getChildAt(3).setVisibility(View.GONE);
			footerVisible = false;
		}
	}
	
	/**
	 * Shows the footer
	 */
	public void showFooter()
	{
		// Restores only after an earlier hideFooter, because oldFooterHeight is positive only then
		// and footerHeight must still be zero or less.
		if(this.getChildCount() > 2 && footerHeight <= 0 && oldFooterHeight > 0)
		{
			footerHeight = oldFooterHeight;
			oldFooterHeight = -1;
			this.getChildAt(3).setVisibility(View.VISIBLE);
			footerVisible = true;
		}		
	}
	
	
	/**
	 * Stops the ProgressBar and hides BlackWall and BlockTouchView.
	 */
	public void hideLoading()
	{
		// The BlackWall becomes INVISIBLE rather than GONE, so it is still measured and laid out.
		// Clearing the flag lets the next showLoading build a fresh progress bar and touch
		// blocker.
		isShowingLoading = false;
		blackWall.setVisibility(View.INVISIBLE);
		super.removeView(pb);
		super.removeView(mBlockTouchView);
	}
	
	private ProgressBar pb;
	private BlockTouchView mBlockTouchView;
	private boolean isShowingLoading = false;
	
	/**
	 * 
	 * @return isShowingLoading
	 */
	public boolean isShowingLoading()
	{
		return isShowingLoading;
	}
	

	/**
	 * Shows the toggle window.
	 * 
	 * @param v the toggleView
	 * @param orientation topleft|topright|bottomleft|bottomright|center
	 */
	public void showToggleWindow(View v, String orientation)
	{
		isShowingToggleView = true;
		toggleView = v;
		// The view must already have layout parameters. Its requested width and height are passed
		// as UNSPECIFIED hints to get its own size before its bounds are computed.
		v.measure(MeasureSpec.makeMeasureSpec(v.getLayoutParams().width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(v.getLayoutParams().height, MeasureSpec.UNSPECIFIED));
		
		// Placement uses this layout's size from the last measure pass. The top variants sit right
		// below the header and the bottom variants right above the footer. Any other orientation
		// string leaves the previous bounds, or none.
		if(orientation.equals("topright"))
		{
			toggleWindowBounds = new Bounds(headerHeight, this.getMeasuredWidth() - v.getMeasuredWidth(),headerHeight+ v.getMeasuredHeight(), this.getMeasuredWidth());
		}
		if(orientation.equals("topleft"))
		{
			toggleWindowBounds = new Bounds(headerHeight, 0, headerHeight+ v.getMeasuredHeight(),v.getMeasuredWidth());
		}
		if(orientation.equals("topleft"))
		{
			toggleWindowBounds = new Bounds(headerHeight, 0, headerHeight+ v.getMeasuredHeight(),v.getMeasuredWidth());
		}
		if(orientation.equals("bottomleft"))
		{
			toggleWindowBounds = new Bounds(this.getMeasuredHeight() - footerHeight - v.getMeasuredHeight(), 0, this.getMeasuredHeight() - footerHeight, v.getMeasuredWidth());
		}
		if(orientation.equals("bottomright"))
		{
			toggleWindowBounds = new Bounds(this.getMeasuredHeight() - footerHeight - v.getMeasuredHeight(), this.getMeasuredWidth() - v.getMeasuredWidth(), this.getMeasuredHeight() - footerHeight, this.getMeasuredWidth());
		}
		if(orientation.equals("center"))
		{
			// midy is the vertical middle of the content area: height 1000, header 150 and footer
			// 100 give 750/2 + 150 = 525, and width 1000 gives midx 500.
			int midy = (int)((this.getMeasuredHeight() - headerHeight - footerHeight)/2f + headerHeight);
			int midx = (int)(this.getMeasuredWidth()/2f);
			toggleWindowBounds = new Bounds((int)(midy - v.getMeasuredHeight()/2f), (int)(midx - v.getMeasuredWidth()/2f), (int)(midy + v.getMeasuredHeight()/2f), (int)(midx + v.getMeasuredWidth()/2f));
		}
		
		// Fades in over 400 ms, and fillAfter keeps the final alpha once the animation stops. The
		// BlackWall and the toggle view share this one animation object.
		AlphaAnimation aa = new AlphaAnimation(0, 1);
		aa.setDuration(400);
		aa.setFillAfter(true);
		Animation.AnimationListener al = new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation a)
			{

			}

			@Override
			public void onAnimationEnd(Animation a)
			{
				// The BlackWall and toggle view are made visible only when the fade ends.
				if(blackWall != null)
					blackWall.setVisibility(View.VISIBLE);
				if(toggleView != null)
					toggleView.setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation a)
			{

			}
		};
		aa.setAnimationListener(al);
		
		blackWall.setAnimation(aa);
		// super.addView bypasses the child limit and puts the toggle view after the BlackWall, so
		// it draws above it. A view shown before is still attached (hiding only makes it
		// invisible), so it is taken out first.
		super.removeView(toggleView);
		super.addView(toggleView);
		toggleView.setAnimation(aa);
		
		
		// While the window is open, any touch on the BlackWall closes it and is consumed.
		blackWall.setOnTouchListener(new OnTouchListener()
		{	
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				hideToggleWindow();
				return true;
			}
		});
			
		
		
		// A measure and layout at the current size place the toggle view at its bounds right away,
		// without waiting for the next pass.
		this.measure(MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.EXACTLY));
		this.layout(0,0,this.getMeasuredWidth(), this.getMeasuredHeight());
	}
	
	
	/**
	 * Hides the ToggleWindow and BlackWall.
	 */
	public void hideToggleWindow()
	{
		// Fades both views out over 400 ms. The animation starts only if a toggle view has been
		// shown, so an earlier call does nothing visible.
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(400);
		if(blackWall!= null)
			blackWall.setAnimation(aa);
		if(toggleView != null)
			toggleView.setAnimation(aa);
		
		Animation.AnimationListener al = new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation a)
			{

			}

			@Override
			public void onAnimationEnd(Animation a)
			{
				if(blackWall!= null)
					blackWall.setVisibility(INVISIBLE);
				if(toggleView != null)
					toggleView.setVisibility(INVISIBLE);
				
				// State changes wait for the fade to end, so isShowingToggleWindow still reports
				// true during the animation. The views become INVISIBLE but stay attached, which
				// showToggleWindow relies on, and the layout is then re-measured and re-laid out
				// at its current size.
				isShowingToggleView = false;
				HeaderFooterLayout.this.measure(MeasureSpec.makeMeasureSpec(HeaderFooterLayout.this.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(HeaderFooterLayout.this.getMeasuredHeight(), MeasureSpec.EXACTLY));
				HeaderFooterLayout.this.layout(0,0,HeaderFooterLayout.this.getMeasuredWidth(), HeaderFooterLayout.this.getMeasuredHeight());
			}

			@Override
			public void onAnimationRepeat(Animation a)
			{

			}
		};
		
		aa.setAnimationListener(al);
		
		if(toggleView != null)
		{
			toggleView.startAnimation(aa);
			if(blackWall!= null)
				blackWall.startAnimation(aa);	
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Every touch passing through the layout reports its pointer count to MainActivity before
		// children see it.
		MainActivity.setCurrentPointerCount(ev.getPointerCount());
		// Lifting a finger anywhere in the layout closes the soft keyboard.
		if(ev.getAction() == MotionEvent.ACTION_UP) //close keyboard
		{
			InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0); 
		}
		if(mOnTouchListener != null)
			mOnTouchListener.onTouch(this, ev);
		// Returning false never intercepts, so children still receive every event; the stored
		// listener only observes them here.
		return false;
	}
	
	
	private OnTouchListener mOnTouchListener = null;
	
	/**
	 * The listener is also kept in a field so onInterceptTouchEvent can pass it events that
	 * children would otherwise consume.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l)
	{
		super.setOnTouchListener(l);
		mOnTouchListener = l;
	}
	
	
}
