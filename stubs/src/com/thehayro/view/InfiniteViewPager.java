// Stand-in for the InfiniteViewPager library's InfiniteViewPager (com.thehayro.view,
// thehayro/InfiniteViewPager): a ViewPager that can be swiped endlessly in both directions. It
// shows three pages (previous, current, next) of an InfinitePagerAdapter; when a swipe has
// settled on a side page, the adapter moves the contents along and the pager jumps back to the
// middle page without animation, so there is always one more page on each side.
package com.thehayro.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

    private static final String STATE_SUPER = "super_state";
    private static final String STATE_INDICATOR = "current_indicator";

    private OnInfinitePageChangeListener mListener;
    private int mCurrPosition = InfinitePagerAdapter.PAGE_POSITION_CENTER;
    /** True while the pager jumps back to the middle page; that jump is not reported. */
    private boolean mRecentering;

    /**
     * Told about page changes with the indicator of the page concerned instead of its position.
     */
    public interface OnInfinitePageChangeListener {
        void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels);

        void onPageSelected(Object indicator);

        void onPageScrollStateChanged(int state);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
                if (mRecentering || mListener == null || adapter == null) {
                    return;
                }
                mListener.onPageScrolled(adapter.getIndicatorAt(position), positionOffset,
                        positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (mRecentering) {
                    return;
                }
                mCurrPosition = position;
                InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
                if (mListener != null && adapter != null) {
                    mListener.onPageSelected(adapter.getIndicatorAt(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) {
                    recenter();
                }
                if (mListener != null) {
                    mListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    private InfinitePagerAdapter<?> getInfiniteAdapter() {
        return (InfinitePagerAdapter<?>) getAdapter();
    }

    /** After a swipe settled on a side page: that page becomes the middle one. */
    private void recenter() {
        InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
        if (adapter == null || mCurrPosition == InfinitePagerAdapter.PAGE_POSITION_CENTER) {
            return;
        }
        if (mCurrPosition == InfinitePagerAdapter.PAGE_POSITION_RIGHT) {
            adapter.moveForward();
        } else {
            adapter.moveBackward();
        }
        jumpToCenter();
    }

    private void jumpToCenter() {
        mRecentering = true;
        try {
            setCurrentItem(InfinitePagerAdapter.PAGE_POSITION_CENTER, false);
        } finally {
            mRecentering = false;
        }
        mCurrPosition = InfinitePagerAdapter.PAGE_POSITION_CENTER;
    }

    /**
     * @param adapter an {@link InfinitePagerAdapter}; the pager starts on its initial indicator
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (adapter != null && !(adapter instanceof InfinitePagerAdapter)) {
            throw new IllegalArgumentException("InfiniteViewPager needs an InfinitePagerAdapter");
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            jumpToCenter();
        }
    }

    /**
     * Shows the page of the given indicator, with its neighbours on both sides.
     */
    @SuppressWarnings("unchecked")
    public final <T> void setCurrentIndicator(T indicator) {
        InfinitePagerAdapter<T> adapter = (InfinitePagerAdapter<T>) getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("setCurrentIndicator needs an adapter");
        }
        adapter.setCurrentIndicator(indicator);
        adapter.reset();
        jumpToCenter();
    }

    public void setOnInfinitePageChangeListener(OnInfinitePageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
        if (adapter != null) {
            state.putString(STATE_INDICATOR, saveIndicator(adapter));
        }
        return state;
    }

    private static <T> String saveIndicator(InfinitePagerAdapter<T> adapter) {
        return adapter.getStringRepresentation(adapter.getCurrentIndicator());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(getClass().getClassLoader());
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        String indicator = bundle.getString(STATE_INDICATOR);
        InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
        if (indicator != null && adapter != null) {
            setCurrentIndicator(adapter.convertToIndicator(indicator));
        }
    }
}
