// Stand-in for the InfiniteViewPager library's InfinitePagerAdapter (com.thehayro.view,
// thehayro/InfiniteViewPager): an adapter whose pages are addressed by an "indicator" value
// rather than a position. It always holds three pages, previous / current / next, and
// InfiniteViewPager moves their contents along and re-centres after every page change.
package com.thehayro.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class InfinitePagerAdapter<T> extends PagerAdapter {

    static final int PAGE_COUNT = 3;
    static final int PAGE_POSITION_LEFT = 0;
    static final int PAGE_POSITION_CENTER = 1;
    static final int PAGE_POSITION_RIGHT = 2;

    private T mCurrentIndicator;

    /** The three page containers the ViewPager shows; created when first asked for. */
    private final FrameLayout[] mPages = new FrameLayout[PAGE_COUNT];
    /** Indicator of the content each container currently shows. */
    private final Object[] mIndicators = new Object[PAGE_COUNT];

    /**
     * @param initValue indicator of the page shown first
     */
    public InfinitePagerAdapter(T initValue) {
        mCurrentIndicator = initValue;
    }

    /** Indicator of the page after the current one. */
    public abstract T getNextIndicator();

    /** Indicator of the page before the current one. */
    public abstract T getPreviousIndicator();

    /** Builds the view of the page for the given indicator. */
    public abstract ViewGroup instantiateItem(T indicator);

    /** String form of an indicator, kept in the saved instance state. */
    public abstract String getStringRepresentation(T currentIndicator);

    /** Reverse of {@link #getStringRepresentation(Object)}. */
    public abstract T convertToIndicator(String representation);

    public T getCurrentIndicator() {
        return mCurrentIndicator;
    }

    void setCurrentIndicator(T indicator) {
        mCurrentIndicator = indicator;
    }

    @SuppressWarnings("unchecked")
    T getIndicatorAt(int position) {
        if (mIndicators[position] != null) {
            return (T) mIndicators[position];
        }
        return indicatorFor(position);
    }

    private T indicatorFor(int position) {
        switch (position) {
            case PAGE_POSITION_LEFT:
                return getPreviousIndicator();
            case PAGE_POSITION_RIGHT:
                return getNextIndicator();
            default:
                return getCurrentIndicator();
        }
    }

    @Override
    public final int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = mPages[position];
        if (page == null) {
            page = new FrameLayout(container.getContext());
            mPages[position] = page;
        }
        if (page.getChildCount() == 0) {
            fillPage(position);
        }
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // the container keeps its content, so the page comes back as it was
        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Puts the content for its indicator into the container of the given position. */
    private void fillPage(int position) {
        T indicator = indicatorFor(position);
        setContent(position, instantiateItem(indicator), indicator);
    }

    private void setContent(int position, View content, Object indicator) {
        FrameLayout page = mPages[position];
        mIndicators[position] = indicator;
        if (page == null) {
            return; // not asked for yet: filled by instantiateItem
        }
        page.removeAllViews();
        if (content != null) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            page.addView(content);
        }
    }

    private View contentAt(int position) {
        FrameLayout page = mPages[position];
        return page == null || page.getChildCount() == 0 ? null : page.getChildAt(0);
    }

    /**
     * The user settled on the next page: it becomes the current one. The contents move one
     * container to the left and a new next page is built.
     */
    void moveForward() {
        T next = getIndicatorAt(PAGE_POSITION_RIGHT);
        View center = contentAt(PAGE_POSITION_CENTER);
        View right = contentAt(PAGE_POSITION_RIGHT);
        Object centerIndicator = mIndicators[PAGE_POSITION_CENTER];
        mCurrentIndicator = next;
        shift(PAGE_POSITION_LEFT, center, centerIndicator);
        shift(PAGE_POSITION_CENTER, right, next);
        refill(PAGE_POSITION_RIGHT);
    }

    /**
     * The user settled on the previous page: it becomes the current one. The contents move one
     * container to the right and a new previous page is built.
     */
    void moveBackward() {
        T previous = getIndicatorAt(PAGE_POSITION_LEFT);
        View center = contentAt(PAGE_POSITION_CENTER);
        View left = contentAt(PAGE_POSITION_LEFT);
        Object centerIndicator = mIndicators[PAGE_POSITION_CENTER];
        mCurrentIndicator = previous;
        shift(PAGE_POSITION_RIGHT, center, centerIndicator);
        shift(PAGE_POSITION_CENTER, left, previous);
        refill(PAGE_POSITION_LEFT);
    }

    /** Moves existing content into a container, or builds it when there is none. */
    private void shift(int position, View content, Object indicator) {
        if (content == null || indicator == null) {
            refill(position);
        } else {
            setContent(position, content, indicator);
        }
    }

    private void refill(int position) {
        if (mPages[position] == null) {
            mIndicators[position] = null;
        } else {
            fillPage(position);
        }
    }

    /** Rebuilds the three pages around the current indicator. */
    void reset() {
        for (int position = 0; position < PAGE_COUNT; position++) {
            refill(position);
        }
    }
}
