/*
 * Measures AspectRatioImageView showing the drawable artwork_300443 under fixed MeasureSpecs and
 * checks the size it picks. The three cases are fit=width alone, the artwork view of the inflated
 * track_list layout, whose height share of the screen caps it, and a referenceView id that no
 * ancestor carries. Each test sets the image before measuring, because the ratio is taken from the
 * drawable.
 */
package com.ralneto.ringtonemobilegendsoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The artwork header of the screens' layout, a 160x90 drawable, measured as Android measures it. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void widthFitKeepsTheSpecWidthAndFollowsTheDrawableRatio() {
        FrameLayout parent = new FrameLayout(context);
        // Only fit=width is set on this view; it is not inflated from a layout.
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        parent.addView(view);
        view.setImageResource(R.drawable.artwork_300443);
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A width of 200 at 160:90 gives 200 * 90 / 160 = 112.5, which is measured as 113.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(113, view.getMeasuredHeight());
    }

    @Test
    public void headerFitsBothWaysThenWithinItsShareOfTheScreen() {
        // Inflated with a FrameLayout parent for its layout params but not attached, so the
        // measure below is the screen's first.
        View screen = LayoutInflater.from(context).inflate(R.layout.track_list, new FrameLayout(context), false);
        AspectRatioImageView artwork = screen.findViewById(R.id.artwork);
        artwork.setImageResource(R.drawable.artwork_300443);
        int width = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY);

        // Before the screen has a measured size, the width limits: 160x90 scaled by 2.
        screen.measure(width, height);
        assertEquals(320, artwork.getMeasuredWidth());
        assertEquals(180, artwork.getMeasuredHeight());

        // Then heightRatio 0.3 of the screen's 480 limits the height to 144: scaled by 1.6.
        artwork.requestLayout();
        // requestLayout forced a fresh measurement, so this pass recomputes with the screen's
        // measured size now known.
        screen.measure(width, height);
        assertEquals(256, artwork.getMeasuredWidth());
        assertEquals(144, artwork.getMeasuredHeight());
    }

    @Test
    public void aReferenceThatIsNoAncestorLeavesTheSpecAsTheLimit() {
        // On screen the walk up the ancestors ends at the window's root, which is not a view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").addAttribute(R.attr.heightRatio, "0.3")
                .addAttribute(R.attr.referenceView, "@id/status").build());
        view.setImageResource(R.drawable.artwork_300443);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        // Attaching to the activity puts the window's root above the parent, where the walk up the
        // ancestors stops.
        activity.setContentView(parent);
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The same 113 as the plain width fit: with no reference the 0.3 ratio limits nothing, and
        // only the 200 px spec applies.
        assertEquals(113, view.getMeasuredHeight());
    }
}
