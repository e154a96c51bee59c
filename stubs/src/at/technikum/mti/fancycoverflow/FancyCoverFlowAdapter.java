// Stand-in for the FancyCoverFlow library's FancyCoverFlowAdapter (at.technikum.mti.fancycoverflow,
// davidschreiber/FancyCoverFlow): the adapter of a FancyCoverFlow. Subclasses build the item view
// in getCoverFlowItem; getView wraps it in a FancyCoverFlowItemWrapper that draws the
// saturation and the reflection the cover flow asks for.
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    @Override
    public final View getView(int position, View reusableView, ViewGroup parent) {
        FancyCoverFlow coverFlow = (FancyCoverFlow) parent;
        FancyCoverFlowItemWrapper wrapper;
        View wrappedView = null;

        if (reusableView instanceof FancyCoverFlowItemWrapper) {
            wrapper = (FancyCoverFlowItemWrapper) reusableView;
            wrappedView = wrapper.getChildAt(0);
            wrapper.removeAllViews();
        } else {
            wrapper = new FancyCoverFlowItemWrapper(parent.getContext());
        }

        wrappedView = getCoverFlowItem(position, wrappedView, parent);
        if (wrappedView == null) {
            throw new NullPointerException("getCoverFlowItem() returned no view for position " + position);
        }

        wrapper.setReflection(coverFlow.isReflectionEnabled(), coverFlow.getReflectionRatio(),
                coverFlow.getReflectionGap());
        wrapper.addView(wrappedView);
        wrapper.setLayoutParams(wrappedView.getLayoutParams());
        return wrapper;
    }

    /**
     * Builds the view of one item.
     *
     * @param position     position of the item
     * @param reusableView the view built for an earlier item, or null
     * @param parent       the FancyCoverFlow
     * @return the item's view, with FancyCoverFlow.LayoutParams giving its size
     */
    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
