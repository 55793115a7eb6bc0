/*
 * An ImageView that can size itself to its drawable's aspect ratio. Attributes read at
 * construction choose width fitting, height fitting or both, and may name an ancestor whose size,
 * scaled by the two ratios, caps the space available. onMeasure subtracts padding, applies that
 * cap, then builds exact measure specs from the drawable's intrinsic size, using default measuring
 * whenever a needed size is missing.
 */
package com.tallador.SubmarineSoundsLite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    // User options
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Ancestor view id whose size caps this view; -1, the default, means none.
     */
    private final int referenceViewId;
    /**
     * Scale factors applied to the reference ancestor's size; both default to 1.0, and while both
     * are 1.0 the ancestor is never consulted.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Parse custom parameters
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of fit turns on width fitting and bit 2 turns on height fitting; a
        // value of 3 sets both.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Get measure values
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Get padding width and height
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Get width and height as double
        double computedWidth = width - paddingWidth;
        // Space left for content: the spec size minus padding, which goes negative if the padding
        // is larger.
        double computedHeight = height - paddingHeight;

        // Check size of reference view
        if (this.referenceViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {

            // Iterate parent views until reference view is found
            for (View parent = (View) getParent(); parent != null; parent = (View) parent.getParent()) {

                // Check if found reference view
                if (parent.getId() == this.referenceViewId) {

                    // Get layout parameters of the reference view
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {

                        // Compute new values based on width ratio and current width
                        double newWidth;
                        // A positive layout width is a fixed size; match_parent, wrap_content or
                        // zero fall back to the ancestor's last measured width. Example: measured
                        // 400, widthRatio 0.5 and padding 20 give newWidth 180.
                        if (params.width > 0)
                            newWidth = params.width * this.widthRatio - paddingWidth;
                        else
                            newWidth = parent.getMeasuredWidth() * this.widthRatio - paddingWidth;

                        // Compute new values based on height ratio and current height
                        double newHeight;
                        // Height is derived the same way; below, each result can only lower the
                        // content size, never raise it, and a result of zero or less is ignored.
                        if (params.height > 0)
                            newHeight = params.height * this.heightRatio - paddingHeight;
                        else
                            newHeight = parent.getMeasuredHeight() * this.heightRatio - paddingHeight;

                        // Check height of reference view
                        if (newHeight > 0 && computedHeight > newHeight)
                            computedHeight = newHeight;

                        // Check width of reference view
                        if (newWidth > 0 && computedWidth > newWidth)
                            computedWidth = newWidth;
                    }
                    // The search stops at the nearest ancestor with that id, even when it has no
                    // layout params.
                    break;
                }
            }
        }

        // Get drawable
        Drawable d = getDrawable();
        if (d != null) {
            // With both fits, one scale keeps the aspect ratio and fits both sides. Example:
            // content 300x200 and a 100x100 drawable give ratios 3 and 2, so 2 is used and both
            // specs become 200 plus padding, EXACTLY; adding 0.5 before the int cast rounds to
            // nearest.
            if (this.fitWidth && this.fitHeight) {
                double bitmapWidth = d.getIntrinsicWidth();
                double bitmapHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they take default measuring.
                if (bitmapWidth > 0 && bitmapHeight > 0) {
                    double ratio = Math.min(Math.abs(computedWidth / bitmapWidth), Math.abs(computedHeight / bitmapHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(ratio * bitmapWidth + 0.5)+paddingWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int)(ratio * bitmapHeight + 0.5)+paddingHeight), MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.fitWidth) {
                double bitmapWidth = d.getIntrinsicWidth();
                if (bitmapWidth > 0) {
                    // The width spec is kept and the height follows the drawable's shape: content
                    // width 300 and a 150x100 drawable give height 200 plus padding.
                    double newComputedHeight = computedWidth * d.getIntrinsicHeight() / bitmapWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newComputedHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.fitHeight) {
                double bitmapHeight = d.getIntrinsicHeight();
                if (bitmapHeight > 0) {
                    // Mirror case, with the height spec kept and the width derived: content height
                    // 200 and a 150x100 drawable give width 300 plus padding.
                    double newComputedWidth = computedHeight * d.getIntrinsicWidth() / bitmapHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newComputedWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
