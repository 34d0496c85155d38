/*
 * Drags the corner handles of a LiveCropPageView that is 200 x 200 and shows a 100 x 100 bitmap,
 * so the image sits centred with 50 px on each side. The listener appends grabbed or released to
 * calls, recording the order of touch callbacks. getPoints reports corners in image coordinates,
 * clamped to the boundary.
 */
package com.jalvanor.scanner.control.ui.camera.fragment.livecrop;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LiveCropPageViewTest {
    private final StringBuilder calls = new StringBuilder();

    private LiveCropPageView view() {
        LiveCropPageView view = new LiveCropPageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        view.setDisplayBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.setPageFragment(new CropTouchListener() {
            @Override
            public void onHandleGrabbed() {
                calls.append("grabbed ");
            }

            @Override
            public void onHandleReleased() {
                calls.append("released ");
            }
        });
        return view;
    }

    private static void touch(LiveCropPageView view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static String points(LiveCropPageView view) {
        return view.getPoints().toString();
    }

    @Test
    public void dragsACornerInsideTheBoundaryAndRestores() {
        // The points are set in view coordinates, 60 to 140, which become 10 to 90 in image
        // coordinates after the 50 px offset is taken off.
        LiveCropPageView view = view();
        view.setPoints(new ArrayList<>(Arrays.asList(new Point(60, 60), new Point(140, 60),
                new Point(140, 140), new Point(60, 140))));
        view.setBoundary(100, 100);

        // (65, 62) is near handle 0 at view (60, 60), so that handle is grabbed. The move to (70,
        // 80) then puts it at image (20, 30).
        touch(view, MotionEvent.ACTION_DOWN, 65, 62);
        touch(view, MotionEvent.ACTION_MOVE, 70, 80);
        assertEquals("[{20.0, 30.0}, {90.0, 10.0}, {90.0, 90.0}, {10.0, 90.0}]", points(view));
        // View (10, 10) is image (-40, -40), so the corner clamps to (0, 0).
        touch(view, MotionEvent.ACTION_MOVE, 10, 10);
        assertEquals("{0.0, 0.0}", view.getPoints().get(0).toString());
        // View (80, 300) is image (30, 250), so y clamps to the boundary height of 100.
        touch(view, MotionEvent.ACTION_MOVE, 80, 300);
        assertEquals("{30.0, 100.0}", view.getPoints().get(0).toString());
        touch(view, MotionEvent.ACTION_UP, 80, 300);
        // Once the finger is up, moves no longer shift any corner.
        touch(view, MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals("{30.0, 100.0}", view.getPoints().get(0).toString());
        assertEquals("grabbed released ", calls.toString());

        // restorePoints brings back the corners from before the drag, and resetPoints sets them to
        // the full 100 x 100 boundary.
        view.restorePoints();
        assertEquals("[{10.0, 10.0}, {90.0, 10.0}, {90.0, 90.0}, {10.0, 90.0}]", points(view));
        view.resetPoints();
        assertEquals("[{0.0, 0.0}, {100.0, 0.0}, {100.0, 100.0}, {0.0, 100.0}]", points(view));
    }

    @Test
    public void touchFarFromEveryHandleGrabsNothing() {
        LiveCropPageView view = view();
        view.resetPoints();
        // View (100, 100) is image (50, 50), 50 px from every corner on both axes, so no handle is
        // grabbed and neither callback fires.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 120, 120);
        assertEquals("[{0.0, 0.0}, {100.0, 0.0}, {100.0, 100.0}, {0.0, 100.0}]", points(view));
        assertEquals("", calls.toString());
    }
}
