/*
 * A ViewPager that keeps its own list of page views: addView appends to an internal adapter
 * instead of attaching. The adapter attaches a page when the pager instantiates it and frees the
 * page's images when it is destroyed. When a page is selected, its CustomImageViews are registered
 * with an ImageViewObserver, and when scrolling stops the observer loads the visible images. The
 * current page is stored under cvp-page through the activity's remember manager, and init must run
 * before addView, which needs the adapter.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CustomViewPager extends ViewPager {
	private CustomPagerAdapter pagerAdapter;
    /**
     * Only counts addView calls; getChildCount reports the attached pages instead.
     */
    private Integer childCount = 0;
    private ToRememberManager rememberManager;
    private ImageViewObserver imgObsv = null;

	public CustomViewPager(Context context) {
		super(context);
		// Both constructors set the same fixed id; an offscreen limit of 3 keeps up to three pages
		// on each side of the current one attached.
		setId(4096);
		setOffscreenPageLimit(3);
	}
	
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setId(4096);
		setOffscreenPageLimit(3);
	}

     @Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
        if (rememberManager != null) {
            rememberManager.remember("cvp-page", new Integer(item));
        }
	}

    public void rememberCurrentPage() {
        if (rememberManager != null) {
            rememberManager.remember("cvp-page", getCurrentItem());
        }
    }

    /**
     * Walks the tree depth first; a CustomImageView is itself a RelativeLayout, so it is
     * registered and then searched as well. imgObsv must already be set by init.
     */
    public void registerAllImagesViewsOfContainer(ViewGroup container) {
        if (container != null) {
            for (int i = 0; i < container.getChildCount(); ++i) {
                View child = container.getChildAt(i);
                if (child instanceof CustomImageView) {
                    imgObsv.registerImageView((CustomImageView)child);
                }
                if (child instanceof ViewGroup) {
                    registerAllImagesViewsOfContainer((ViewGroup)child);
                }
            }
        }
    }



    public void init(final ImageViewObserver imgObsv, MainActivity activity, final ViewPager.OnPageChangeListener onPageChangeListener) {
        this.imgObsv = imgObsv;
        this.rememberManager = activity.getRememberManager();
        pagerAdapter = new CustomPagerAdapter();
        setAdapter(pagerAdapter);

        // Wraps the caller's listener, which may be null, so that remembering, image registration
        // and loading happen around its callbacks.
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (rememberManager != null) {
                    rememberManager.remember("cvp-page", new Integer(position));
                }
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(position);
                }
                // Images on the new page are registered after the caller has been told of the
                // selection.
                View activeView = pagerAdapter.getViewAt(position);
                registerAllImagesViewsOfContainer((ViewGroup)activeView);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Loading restarts only once scrolling settles: pending loads are aborted first,
                // then the images now visible are loaded.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    imgObsv.abortLoading();
                    imgObsv.loadVisibleImages(CustomViewPager.this);
                }
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    private class CustomPagerAdapter extends PagerAdapter {

        private ArrayList<View> views;

        public CustomPagerAdapter() {
            views = new ArrayList<View>();
        }

        public void addViewToAdapter(View view) {
            views.add(view);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        public View getViewAt(int index) {
            return views.get(index);
        }

        /**
         * Attaches the page through addImageView, because the overridden addView would append it
         * to this list again.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CustomViewPager.this.addImageView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Frees the page's images before detaching it; the page stays in the list and
            // instantiateItem attaches it again later.
            View view = (View)object;
            if (view instanceof ViewGroup) {
                recycleAllBitmapsOfView((ViewGroup)view);
            }
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages serve as their own keys, so identity is enough.
            return view == object;
        }

    }

    /**
     * Speicher der Bilder wieder freigeben
     */
    public void recycleAllBitmapsOfView(ViewGroup v) {
        // Does not descend into a CustomImageView, whose freeMem handles its own image.
        for (int i = 0; i < v.getChildCount(); ++i) {
            View child = v.getChildAt(i);
            if (child instanceof CustomImageView) {
                ((CustomImageView)child).freeMem();
            } else if (child instanceof ViewGroup) {
                recycleAllBitmapsOfView((ViewGroup)child);
            }
        }
    }

    /**
     * Only this one-argument overload is redirected; notifyDataSetChanged lets the pager see the
     * new page count.
     */
    @Override
    public void addView(View child) {
        ++childCount;
        pagerAdapter.addViewToAdapter(child);
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public int getChildCount() {
        return super.getChildCount();
    }

    @Override
    public View getChildAt(int index) {
        return super.getChildAt(index);
    }

    /**
     * Bypasses the adapter and attaches v as a real child.
     */
    public void addImageView(View v) {//wird von pagerAdapter.instantiateItem aufgerufen
        super.addView(v);
    }

}
