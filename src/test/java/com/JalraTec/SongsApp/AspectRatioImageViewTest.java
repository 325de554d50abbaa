/*
 * Checks how AspectRatioImageView measures itself, using a 100x50 drawable so the image's ratio is
 * 2:1. Views are created through LayoutInflater.createView with hand-built attribute sets, so the
 * attributes are parsed as in XML inflation.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * With a null prefix, createView needs the fully qualified class name.
     */
    private AspectRatioImageView inflate(AttributeSet attrs) throws Exception {
        AspectRatioImageView view = (AspectRatioImageView) LayoutInflater.from(context)
                .createView("com.JalraTec.SongsApp.AspectRatioImageView", null, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        return view;
    }

    @Test
    public void sizesItsHeightFromTheImageRatioCappedByTheReferenceView() throws Exception {
        FrameLayout reference = new FrameLayout(context);
        // The id matches the referenceView attribute below, so that attribute names this frame.
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        reference.addView(view);

        // An exact 300 width and an unbounded height leave the height to the view's own rule.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // the 400px reference at ratio 0.5 caps the width used for the ratio at 200
        assertEquals(300, view.getMeasuredWidth());
        // The 200 width over the 2:1 image gives height 100, while the exact spec keeps the
        // measured width at 300.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void fitsBothSidesInsideTheBounds() throws Exception {
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .build());

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));

        // With both sides adjustable in a 300x300 AT_MOST box, the 2:1 image fits at 300 wide and
        // 150 high.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
