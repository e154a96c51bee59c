// Stand-in for the FancyCoverFlow library's FancyCoverFlowItemWrapper
// (at.technikum.mti.fancycoverflow, davidschreiber/FancyCoverFlow): the holder FancyCoverFlowAdapter
// puts around each item. It draws the item with the saturation FancyCoverFlow sets for its
// distance from the centre and, when reflection is on, a fading mirror image under it.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

class FancyCoverFlowItemWrapper extends ViewGroup {

    /** Alpha of the reflection where it touches the item; it fades out to 0 at its end. */
    private static final int REFLECTION_START_ALPHA = 0x70;

    private boolean reflectionEnabled;
    private float reflectionRatio;
    private int reflectionGap;

    private float saturation = 1.0f;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fadePaint = new Paint();

    private Bitmap itemBitmap;
    private Canvas itemCanvas;

    FancyCoverFlowItemWrapper(Context context) {
        super(context);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    void setReflection(boolean enabled, float ratio, int gap) {
        reflectionEnabled = enabled;
        reflectionRatio = ratio;
        reflectionGap = gap;
        requestLayout();
    }

    /** 0 = grey, 1 = the item's own colours. */
    void setSaturation(float saturation) {
        if (this.saturation == saturation) {
            return;
        }
        this.saturation = saturation;
        if (saturation == 1.0f) {
            paint.setColorFilter(null);
        } else {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(saturation);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        if (child == null) {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
            return;
        }
        // With a reflection the item takes the upper part of the height, the reflection the rest.
        int childHeightSpec = heightMeasureSpec;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (reflectionEnabled && heightMode != MeasureSpec.UNSPECIFIED) {
            int available = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - reflectionGap);
            childHeightSpec = MeasureSpec.makeMeasureSpec((int) (available / (1 + reflectionRatio)),
                    heightMode);
        }
        child.measure(widthMeasureSpec, childHeightSpec);

        int height = child.getMeasuredHeight();
        if (reflectionEnabled) {
            height += reflectionGap + (int) (child.getMeasuredHeight() * reflectionRatio);
        }
        setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child != null) {
            int left = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View child = getChildAt(0);
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        int width = child.getWidth();
        int height = child.getHeight();
        if (itemBitmap == null || itemBitmap.getWidth() != width || itemBitmap.getHeight() != height) {
            itemBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            itemCanvas = new Canvas(itemBitmap);
        }
        itemBitmap.eraseColor(Color.TRANSPARENT);
        child.draw(itemCanvas);

        float left = child.getLeft();
        canvas.drawBitmap(itemBitmap, left, 0, paint);

        if (reflectionEnabled) {
            int top = height + reflectionGap;
            int reflectionHeight = (int) (height * reflectionRatio);
            if (reflectionHeight <= 0) {
                return;
            }
            int layer = canvas.saveLayer(left, top, left + width, top + reflectionHeight, null);
            canvas.clipRect(left, top, left + width, top + reflectionHeight);
            // mirror: the item's bottom row lands on the reflection's top row
            canvas.save();
            canvas.translate(left, top + height);
            canvas.scale(1, -1);
            canvas.drawBitmap(itemBitmap, 0, 0, paint);
            canvas.restore();
            fadePaint.setShader(new LinearGradient(0, top, 0, top + reflectionHeight,
                    Color.argb(REFLECTION_START_ALPHA, 255, 255, 255), Color.argb(0, 255, 255, 255),
                    Shader.TileMode.CLAMP));
            canvas.drawRect(left, top, left + width, top + reflectionHeight, fadePaint);
            canvas.restoreToCount(layer);
        }
    }

    /**
     * The item is drawn through a bitmap of this view, so a change inside the item (an image
     * arriving) must redraw this view too.
     */
    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        invalidate();
    }
}
