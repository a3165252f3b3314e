/*
 * Checks custom views and the Glide setup under Robolectric. It covers AspectRatioImageView sizing
 * from its XML attributes and MaxTextureSizeLinearLayout recording GPU texture limits into
 * TextureLimits' static fields. It also covers NestedScrollWebView passing an unconsumed drag to a
 * nested-scrolling parent, and Glide finding GlideConfiguration through the manifest. Every image
 * gets a 100×50 intrinsic drawable, so the expected sizes follow from a 2:1 ratio.
 */
package com.velvevel.awing.campursarikoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    /**
     * Application context shared by all views built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView image(String fitTo, String widthRatio) {
        // maxSizeParent names android:id/content; only the second test gives an ancestor that id,
        // with 400×400 params.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitTo, fitTo)
                .addAttribute(R.attr.maxSizeParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView image = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // 100 wide by 50 high gives the 2:1 ratio behind every expected height.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        image.setImageDrawable(drawable);
        return image;
    }

    private static void measure(AspectRatioImageView image, int width, int height) {
        // Width is fixed, while height is only an upper bound, so the view may pick a smaller
        // height.
        image.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void imageHeightFollowsItsWidth() {
        // With fitTo width and ratio 1, width stays 300 and height is 300 × 50 / 100 = 150.
        AspectRatioImageView image = image("width", "1");
        measure(image, 300, 1000);
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }

    @Test
    public void imageFitsBothAxesCappedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The size comes only from layout params, since the ancestor is never measured itself.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout frame = new FrameLayout(context);
        ancestor.addView(frame);
        // With both axes and ratio 0.5, the expected width is 200, half of 400, and the height is
        // 100, from the 2:1 drawable.
        AspectRatioImageView image = image("width|height", "0.5");
        frame.addView(image);

        measure(image, 400, 400);

        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    /** Stands for the GPU's canvas. */
    private static class HardwareCanvas extends Canvas {
        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            // Width and height limits differ (4096 against 2048), which shows each is recorded in
            // its own field.
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void hardwareDrawRecordsTextureLimitsOnceAndSoftwareDrawLeavesThem() {
        // Static fields outlive a test in the same JVM, so they are reset to 0 for the software
        // check to mean anything.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(context, null);
        // A plain Canvas is not hardware accelerated, so the limits must stay 0.
        software.draw(new Canvas());
        assertEquals(0, TextureLimits.maxWidth);
        assertEquals(0, TextureLimits.maxHeight);

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        layout.draw(new HardwareCanvas());
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After recording, the layout is expected to turn off its own drawing, so a later draw
        // does not record again.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void webViewAtTheTopHandsADragDownToItsParentUnconsumed() {
        // An array lets the anonymous parent write back the values it receives.
        final int[] handed = new int[2];
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Accepting every nested scroll lets the web view's dispatch reach onNestedScroll.
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                handed[0] = dyConsumed;
                handed[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);

        // Finger down at y=500 and moved to 560, a 60 px drag down. The scroll delta is 500 − 560
        // = −60, and a view at the top consumes none of it, so the parent sees 0 consumed and −60
        // unconsumed.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 560, 0));

        assertEquals(0, handed[0]);
        assertEquals(-60, handed[1]);
    }

    @Test
    public void glideFindsAndBuildsWithGlideConfiguration() {
        // ManifestParser reads the GlideModule entries declared in the manifest's meta-data, and
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Glide.get builds the singleton with the module applied, and a non-null bitmap pool shows
        // the build completed.
        assertNotNull(Glide.get(context).getBitmapPool());
    }
}
