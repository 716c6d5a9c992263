/*
 * Draws a RoundProgressBar at a quarter of its progress into a 100×100 bitmap and checks single
 * pixels. One should be on the blue arc, one on the grey ring, and the untouched centre should be
 * transparent.
 */
package com.bralavia.okdl.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode renders for real, so drawn pixels can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundProgressBarTest {
    @Test
    public void drawsProgressArcOverGreyRing() {
        RoundProgressBar bar = new RoundProgressBar(RuntimeEnvironment.getApplication());
        // Layout gives the view its 100×100 size; without it, onDraw would see a width and height
        // of 0.
        bar.layout(0, 0, 100, 100);
        bar.setMax(3000);
        bar.setProgress(750);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // A quarter of the ring, clockwise from the top: the upper right is drawn, the left is not.
        assertEquals(Color.BLUE, bitmap.getPixel(81, 18));
        // (6, 50) lies 44 pixels left of the centre, on the ring, in the three-quarters that the
        // arc does not cover.
        assertEquals(Color.LTGRAY, bitmap.getPixel(6, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }
}
