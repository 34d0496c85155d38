/*
 * Draws each crop overlay into a 100 x 100 bitmap and checks alpha and colour at chosen points.
 * The three views are CropView, LiveCameraCropView and GraphicOverlay, and the first two are given
 * the same quad inset 10 px from every edge.
 */
package com.jalvanor.scanner.control.ui.camera.fragment.livecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.jalvanor.scanner.control.ui.camera.camerasource.GraphicOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CropViewsTest {
    private static final ArrayList<Point> QUAD = new ArrayList<>(Arrays.asList(
            new Point(10, 10), new Point(90, 10), new Point(90, 90), new Point(10, 90)));

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // layout gives the view its 100 x 100 size before drawing.
        view.layout(0, 0, 100, 100);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void cropViewDrawsTheFlashOnceThenTheQuadOutline() {
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.corners = QUAD;
        // An invalidate with a rectangle makes the next draw show a translucent flash (alpha 70)
        // inside that rectangle and no outline, so the top edge at (50, 10) stays clear.
        view.invalidate(new Rect(20, 20, 40, 40));
        Bitmap flash = draw(view);
        assertEquals(70, Color.alpha(flash.getPixel(30, 30)));
        assertEquals(0, Color.alpha(flash.getPixel(50, 10)));

        // The following draw shows the opaque quad outline and leaves the inside transparent.
        Bitmap quad = draw(view);
        assertEquals(255, Color.alpha(quad.getPixel(50, 10)));
        assertEquals(0, Color.alpha(quad.getPixel(30, 30)));
    }

    @Test
    public void liveCameraCropViewFillsTheQuadUnderItsOutline() {
        LiveCameraCropView view = new LiveCameraCropView(RuntimeEnvironment.getApplication());
        view.corners = QUAD;
        Bitmap quad = draw(view);
        // Inside the quad is filled at alpha 70, the edge at (10, 50) is opaque outline, and (95,
        // 95), outside the quad, is untouched.
        assertEquals(70, Color.alpha(quad.getPixel(50, 50)));
        assertEquals(255, Color.alpha(quad.getPixel(10, 50)));
        assertEquals(0, Color.alpha(quad.getPixel(95, 95)));
        assertNotEquals(quad.getPixel(10, 50), quad.getPixel(50, 50));
    }

    @Test
    public void graphicOverlayDrawsTheGraphicsAddedToIt() {
        // The attribute set is null because the view is built in code.
        GraphicOverlay<GraphicOverlay.Graphic> overlay = new GraphicOverlay<>(RuntimeEnvironment.getApplication(), null);
        overlay.add(new GraphicOverlay.Graphic() {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(Color.RED);
            }
        });
        assertEquals(Color.RED, draw(overlay).getPixel(50, 50));
    }
}
