// Stand-in for the FancyCoverFlow library's FancyCoverFlow (at.technikum.mti.fancycoverflow,
// davidschreiber/FancyCoverFlow): a Gallery whose items away from the centre are faded,
// desaturated, scaled down and turned about the vertical axis, with an optional mirror image
// under each item. Needs a FancyCoverFlowAdapter, whose item wrappers draw saturation and
// reflection.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

    private final Camera transformationCamera = new Camera();

    private boolean reflectionEnabled = false;
    private float reflectionRatio = 0.4f;
    private int reflectionGap = 20;

    private float unselectedAlpha = 1.0f;
    private float unselectedSaturation = 1.0f;
    private float unselectedScale = 0.75f;
    private int maxRotation = 75;
    /** Vertical anchor of the scaling: 0 = top, 0.5 = centre, 1 = bottom of the item. */
    private float scaleDownGravity = 0.5f;

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library's constructor also reads the cover-flow attributes (unselected alpha,
        // saturation, scale, maximum rotation, scale-down gravity) from attrs; this stub ignores
        // them, so items keep the field defaults unless the setters are called.
        setSpacing(0);
        setStaticTransformationsEnabled(true);
    }

    /**
     * @param adapter must be a {@link FancyCoverFlowAdapter}
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (adapter != null && !(adapter instanceof FancyCoverFlowAdapter)) {
            throw new ClassCastException(FancyCoverFlow.class.getSimpleName()
                    + " only works with a " + FancyCoverFlowAdapter.class.getSimpleName());
        }
        super.setAdapter(adapter);
    }

    public boolean isReflectionEnabled() {
        return reflectionEnabled;
    }

    public void setReflectionEnabled(boolean reflectionEnabled) {
        if (this.reflectionEnabled != reflectionEnabled) {
            this.reflectionEnabled = reflectionEnabled;
            refreshItems();
        }
    }

    public float getReflectionRatio() {
        return reflectionRatio;
    }

    /**
     * @param reflectionRatio height of the reflection as a part of the item's height (0..0.5)
     */
    public void setReflectionRatio(float reflectionRatio) {
        if (reflectionRatio <= 0 || reflectionRatio > 0.5f) {
            throw new IllegalArgumentException("reflectionRatio may only be in the interval (0, 0.5]");
        }
        if (this.reflectionRatio != reflectionRatio) {
            this.reflectionRatio = reflectionRatio;
            refreshItems();
        }
    }

    public int getReflectionGap() {
        return reflectionGap;
    }

    /** Space in pixels between an item and its reflection. */
    public void setReflectionGap(int reflectionGap) {
        if (this.reflectionGap != reflectionGap) {
            this.reflectionGap = reflectionGap;
            refreshItems();
        }
    }

    /** The wrappers take the reflection settings when the adapter (re)builds them. */
    private void refreshItems() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter instanceof FancyCoverFlowAdapter) {
            ((FancyCoverFlowAdapter) adapter).notifyDataSetChanged();
        }
    }

    /** Alpha of the items farthest from the centre (1 = opaque). */
    @Override
    public void setUnselectedAlpha(float unselectedAlpha) {
        super.setUnselectedAlpha(unselectedAlpha);
        this.unselectedAlpha = unselectedAlpha;
    }

    /** Saturation of the items farthest from the centre (0 = grey, 1 = unchanged). */
    public void setUnselectedSaturation(float unselectedSaturation) {
        this.unselectedSaturation = unselectedSaturation;
    }

    /** Scale of the items farthest from the centre (1 = unchanged). */
    public void setUnselectedScale(float unselectedScale) {
        this.unselectedScale = unselectedScale;
    }

    /** Angle in degrees the items farthest from the centre are turned by. */
    public void setMaxRotation(int maxRotation) {
        this.maxRotation = maxRotation;
    }

    /**
     * @param scaleDownGravity vertical point items shrink towards: 0 top, 0.5 centre, 1 bottom
     */
    public void setScaleDownGravity(float scaleDownGravity) {
        this.scaleDownGravity = scaleDownGravity;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final int coverFlowCenter = getWidth() / 2;
        final int childWidth = child.getWidth();
        final int childHeight = child.getHeight();
        final int childCenter = child.getLeft() + childWidth / 2;

        // Effects reach their full strength half a cover flow plus half an item from the centre.
        final float actionDistance = Math.max(1.0f, (getWidth() + childWidth) / 2.0f);
        final float effectsAmount = Math.min(1.0f, Math.max(-1.0f,
                (childCenter - coverFlowCenter) / actionDistance));
        final float amount = Math.abs(effectsAmount);

        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);

        if (unselectedAlpha != 1) {
            t.setAlpha((unselectedAlpha - 1) * amount + 1);
        }

        if (child instanceof FancyCoverFlowItemWrapper) {
            ((FancyCoverFlowItemWrapper) child).setSaturation((unselectedSaturation - 1) * amount + 1);
        }

        // Turning and shrinking both happen about the item's anchor: its horizontal centre, at
        // the height the scale-down gravity gives.
        final Matrix matrix = t.getMatrix();
        if (maxRotation != 0) {
            transformationCamera.save();
            transformationCamera.rotateY(-effectsAmount * maxRotation);
            transformationCamera.getMatrix(matrix);
            transformationCamera.restore();
        }
        if (unselectedScale != 1) {
            final float zoomAmount = (unselectedScale - 1) * amount + 1;
            matrix.postScale(zoomAmount, zoomAmount);
        }
        if (maxRotation != 0 || unselectedScale != 1) {
            final float anchorX = childWidth / 2.0f;
            final float anchorY = childHeight * scaleDownGravity;
            matrix.preTranslate(-anchorX, -anchorY);
            matrix.postTranslate(anchorX, anchorY);
        }
        return true;
    }

    /** Layout parameters of the views a FancyCoverFlowAdapter returns. */
    public static class LayoutParams extends Gallery.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
