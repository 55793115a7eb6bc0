/*
 * Builds AspectRatioImageView from an attribute set holding a fit mode, plus an optional reference
 * ancestor and ratio, and gives it a 150x100 drawable (3:2). Each test measures it under chosen
 * specs and checks the size. The ratios it expects come from scaling 3:2 to the allowed space, or
 * to a reference ancestor's reduced space.
 */
package com.tallador.SubmarineSoundsLite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A 150x100 drawable in the view, measured in 300 (or less) by 300 of space. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String fit, String referenceView, String ratio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        // The reference and ratio attributes are added together only when a reference is named.
        // One ratio value serves as both the width and the height ratio.
        if (referenceView != null) {
            attrs.addAttribute(R.attr.referenceView, referenceView)
                    .addAttribute(R.attr.widthRatio, ratio)
                    .addAttribute(R.attr.heightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        // setSize gives the drawable an intrinsic size of 150x100, and every expected figure below
        // is derived from that 3:2 ratio.
        drawable.setSize(150, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int widthMode, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(300, widthMode), MeasureSpec.makeMeasureSpec(300, heightMode));
    }

    @Test
    public void widthFitSetsHeightFromWidth() {
        AspectRatioImageView view = view("width", null, null);
        // Width is exactly 300, so height becomes 300 * 100 / 150 = 200, which fits the AT_MOST
        // limit of 300.
        measure(view, MeasureSpec.EXACTLY, MeasureSpec.AT_MOST);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void heightFitSetsWidthFromHeight() {
        AspectRatioImageView view = view("height", null, null);
        // Height is exactly 100, so width becomes 100 * 150 / 100 = 150, which stays under the 600
        // limit.
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void bothFitKeepsTheWholeImageInside() {
        AspectRatioImageView view = view("width|height", null, null);
        // In a 300x300 box, fitting the height would need 450 of width. Fitting the width gives
        // 300x200, which keeps the whole image inside.
        measure(view, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheSpaceByItsRatio() {
        AspectRatioImageView view = view("width|height", "@id/contentAdLayout", "0.5");
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.contentAdLayout);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        reference.addView(parent);
        parent.addView(view);
        // The reference's 400x400 times 0.5 gives a 200x200 space, tighter than the 300x300 spec.
        // A 3:2 image in that space is 200 wide and 200 * 100 / 150 = 133.3 high, which comes out
        // as 133.
        measure(view, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(133, view.getMeasuredHeight());
    }
}
