package com.ralneto.ringtonemobilegendsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension of ImageView that fits the Drawable to a desired ancestor's dimension (reference dimension).
 */
public class AspectRatioImageView extends ImageView {

    //Flags for controlling how the Drawable should be scaled.
    private final boolean fitWidth;
    private final boolean fitHeight;

    //The layout id or id of the view to use as the reference of the AspectRatioImageView dimensions.
    private final int referenceViewId;
    //The ratio applied to the assigned reference component dimension.
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // Bit 1 enables width fitting and bit 2 enables height fitting. A value of 3 sets both,
        // and 0 leaves normal ImageView measuring.
        fitWidth =  (fit & 1) == 1;
        fitHeight = (fit & 2) == 2;

        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_ID);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // This is the spec size whatever the mode. It can be negative when padding exceeds it, and
        // it can be 0 under UNSPECIFIED.
        double maxW = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        //Limit the maximum dimensions if a reference view was assigned.
        if (referenceViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up from the direct parent and stops at the first ancestor whose id matches, or
            // at the window's root, which is not a view. Only runs when at least one ratio differs
            // from 1.0.
            ViewParent parent = getParent();
            View view;
            while ((view = parent instanceof View ? (View)parent : null) != null) {
                if (view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();

                    if (params != null) {

                        // A positive layout size (a fixed dimension) wins. MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the last measured size, which is 0 before
                        // that view's first measure.
                        int referenceWidth = params.width > 0  ? params.width : view.getMeasuredWidth();
                        double maxImageWidth = widthRatio * referenceWidth - hPadding;
                        double maxImageHeight = heightRatio * (params.height > 0 ? params.height : view.getMeasuredHeight()) - vPadding;

                        // The reference can only shrink the limits, never grow them. For example,
                        // reference width 400, ratio 0.5 and padding 20 give 180.
                        if (maxImageWidth > 0 && maxW > maxImageWidth) {
                            maxW = maxImageWidth;
                        }
                        if (maxImageHeight > 0 && maxH > maxImageHeight) {
                            maxH = maxImageHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double imgWidth = drawable.getIntrinsicWidth();
                double imgHeight = drawable.getIntrinsicHeight();

                if (imgWidth > 0 && imgHeight > 0) {

                    //Determine the size of the view.
                    double widthScale = Math.abs(maxW / imgWidth);
                    double heightScale = Math.abs(maxH / imgHeight);

                    //Minimum of both ratios.
                    double ratio = Math.min(widthScale, heightScale);
                    //The final width and height of the view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int)((imgWidth * ratio + .5) + hPadding), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)((imgHeight * ratio + .5) + vPadding), MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitWidth) { //Constrain the Width.
                double imgWidth = drawable.getIntrinsicWidth();
                if (imgWidth > 0) {
                    // Width keeps the incoming spec; height follows the intrinsic ratio. For
                    // example, 200x100 with maxW 300 gives height 150 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicHeight() * maxW / imgWidth + .5) + vPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitHeight) { //Constrain the Height.
                double imgHeight = drawable.getIntrinsicHeight();
                if (imgHeight > 0) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * maxH / imgHeight + .5) + hPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached with no drawable, no fit flags, or an unknown intrinsic size (not above 0).
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
