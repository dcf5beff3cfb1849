package de.evlalia.ostarena;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import de.priratra.json.JSObject;

import java.util.ArrayList;

/**
 * CustomViewPager with an optional navigation bar ("navibar") below the pages and a page that can
 * be set before its page exists.
 *
 * The navibar is a layout object built with the LayoutBuilder; its optional "previous" and "next"
 * layout objects are built into it as the arrows, which move one page back or forward when
 * clicked. Without a navibar the height is 0 and there are no arrows.
 */
public class CustomViewPagerNew extends CustomViewPager {
    private ToRememberManager rememberManager;
    private ImageViewObserver imgObsv;
    private ArrayList<View> pages = new ArrayList<View>();
    private View navibar = null;
    private View previousArrow = null;
    private View nextArrow = null;
    private int navibarHeight = 0;
    /**
     * A page set before enough pages were added; applied by addView once it exists.
     */
    private Integer pendingPage = null;

    public CustomViewPagerNew(Context context) {
        super(context);
    }

    public CustomViewPagerNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(ImageViewObserver imgObsv, MainActivity activity, JSObject layout, LayoutBuilder layoutBuilder,
                     Size rootSize, JSObject theme) throws UnknownViewException {
        this.rememberManager = activity.getRememberManager();
        this.imgObsv = imgObsv;
        super.init(imgObsv, activity, new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateArrows(position);
            }
        });
        if (layout.get("navibar") instanceof JSObject) {
            JSObject navibarLayout = (JSObject) layout.get("navibar");
            navibar = layoutBuilder.buildLayout(rootSize, navibarLayout, theme, null, this);
            navibarHeight = Math.max(0, navibar.getLayoutParams().height);
            Size arrowSize = new Size(rootSize.getWidth(), navibarHeight);
            previousArrow = buildArrow(layoutBuilder, arrowSize, navibarLayout.get("previous"), theme, -1);
            nextArrow = buildArrow(layoutBuilder, arrowSize, navibarLayout.get("next"), theme, 1);
            // A decor view is laid out by the ViewPager at the bottom, outside the pages.
            ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
            lp.isDecor = true;
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = navibar.getLayoutParams().height;
            addView(navibar, lp);
            updateArrows(0);
        }
    }

    private View buildArrow(LayoutBuilder layoutBuilder, Size size, Object arrowLayout, JSObject theme,
                            final int step) throws UnknownViewException {
        if (!(arrowLayout instanceof JSObject)) {
            return null;
        }
        View arrow = layoutBuilder.buildLayout(size, (JSObject) arrowLayout, theme, null, navibar);
        if (navibar instanceof BorderDecorator) {
            ((BorderDecorator) navibar).add(arrow);
        } else {
            ((ViewGroup) navibar).addView(arrow);
        }
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = getCurrentItem() + step;
                if (page >= 0 && page < getAdapter().getCount()) {
                    setCurrentItem(page);
                }
            }
        });
        return arrow;
    }

    public int getNavibarHeight() {
        return navibarHeight;
    }

    /**
     * Hides "previous" on the first page and "next" on the last one.
     */
    public void updateArrows(int page) {
        int count = getAdapter() != null ? getAdapter().getCount() : 0;
        if (previousArrow != null) {
            previousArrow.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (nextArrow != null) {
            nextArrow.setVisibility(page < count - 1 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Remembers the current page under "cvp-page", or the pending one if it is not shown yet.
     */
    public void rememberPage() {
        if (rememberManager != null) {
            rememberManager.remember("cvp-page", pendingPage != null ? pendingPage : Integer.valueOf(getCurrentItem()));
        }
    }

    @Override
    public void setCurrentItem(int item) {
        if (getAdapter() == null || item >= getAdapter().getCount()) {
            pendingPage = item;
        } else {
            pendingPage = null;
            super.setCurrentItem(item);
        }
    }

    /**
     * CustomViewPager's listener casts the selected page to ViewGroup. A page that is a single
     * view (e.g. an image built from an "imageview" childStyle) is handled here instead: its
     * position is remembered, the arrows are updated and an image is registered.
     */
    @Override
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                View page = position < pages.size() ? pages.get(position) : null;
                if (page == null || page instanceof ViewGroup) {
                    listener.onPageSelected(position);
                } else {
                    if (rememberManager != null) {
                        rememberManager.remember("cvp-page", Integer.valueOf(position));
                    }
                    updateArrows(position);
                    if (page instanceof CustomImageView) {
                        imgObsv.registerImageView((CustomImageView) page);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    public void addView(View child) {
        pages.add(child);
        super.addView(child);
        if (pendingPage != null && pendingPage < getAdapter().getCount()) {
            int page = pendingPage;
            pendingPage = null;
            super.setCurrentItem(page);
        }
        updateArrows(pendingPage != null ? pendingPage : getCurrentItem());
    }
}
