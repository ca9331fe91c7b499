/*
 * Draws a ForegroundLinearLayout into a bitmap under native graphics to check where its foreground
 * drawable ends up. layout() builds one with a centred foreground, a red 100 by 60 child and a
 * blue 20 by 20 foreground. draw() sets the left padding, measures and lays out at an exact size,
 * then draws; the assertions check the foreground's bounds after that draw. Pixel reads confirm
 * the foreground covers the child while the child stays visible around it.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The foreground layout draws its foreground over its children, placed by its gravity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForegroundLinearLayoutTest {

    private ForegroundLinearLayout layout(String insidePadding) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attributes are given as text; the insidePadding argument chooses between "true" and
        // "false".
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foregroundGravity, "center")
                .addAttribute(R.attr.foregroundInsidePadding, insidePadding)
                .build();
        ForegroundLinearLayout layout = new ForegroundLinearLayout(activity, attrs);
        View child = new View(activity);
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new ForegroundLinearLayout.LayoutParams(100, 60));
        GradientDrawable foreground = new GradientDrawable();
        foreground.setColor(Color.BLUE);
        // A fixed 20 by 20 size gives the gravity something to position.
        foreground.setSize(20, 20);
        layout.setForeground(foreground);
        return layout;
    }

    private Bitmap draw(ForegroundLinearLayout layout, int paddingLeft) {
        // Padding is set before measuring so it counts in layout.
        layout.setPadding(paddingLeft, 0, 0, 0);
        // The width is 100 plus the padding, which keeps the content area 100 wide for the child.
        layout.measure(MeasureSpec.makeMeasureSpec(100 + paddingLeft, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100 + paddingLeft, 60);
        Bitmap bitmap = Bitmap.createBitmap(100 + paddingLeft, 60, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void foregroundIsDrawnOverChildrenAtItsGravity() {
        ForegroundLinearLayout layout = layout("true");
        Bitmap bitmap = draw(layout, 0);
        // Centred in 100 by 60: left is (100 - 20) / 2 = 40 and top is (60 - 20) / 2 = 20. Pixel
        // (50, 30) falls inside the foreground and (5, 5) only on the red child.
        assertEquals(new Rect(40, 20, 60, 40), layout.getForeground().getBounds());
        assertEquals(Color.BLUE, bitmap.getPixel(50, 30));
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
    }

    @Test
    public void aNewForegroundOrGravityOnALaidOutLayoutIsPlacedAtTheNextDraw() {
        ForegroundLinearLayout layout = layout("true");
        draw(layout, 0);
        GradientDrawable green = new GradientDrawable();
        green.setColor(Color.GREEN);
        green.setSize(20, 20);
        // A new foreground on a layout that has already been laid out is positioned by the next
        // draw.
        layout.setForeground(green);
        Bitmap bitmap = draw(layout, 0);
        assertEquals(new Rect(40, 20, 60, 40), green.getBounds());
        assertEquals(Color.GREEN, bitmap.getPixel(50, 30));

        layout.setForegroundGravity(Gravity.END | Gravity.BOTTOM);
        draw(layout, 0);
        // End and bottom: left is 100 - 20 = 80 and top is 60 - 20 = 40.
        assertEquals(new Rect(80, 40, 100, 60), green.getBounds());
    }

    @Test
    public void foregroundInsidePaddingFalsePlacesItInThePaddedArea() {
        ForegroundLinearLayout layout = layout("false");
        draw(layout, 40);
        // With "false" and a left padding of 40, the foreground is centred in 40 to 140: the
        // centre is 90, so the bounds run from 80 to 100.
        assertEquals(new Rect(80, 20, 100, 40), layout.getForeground().getBounds());
    }
}
