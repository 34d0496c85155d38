/*
 * Tests PreviewPage on a 200 x 100 image, red on top and blue below, whose file serves as both
 * source and original. renderPage warps the page's four corners onto a full output and applies the
 * chosen filter, and rotate90 turns the page's angle, corners and crop box together. loadBitmap
 * loads the original scaled to the crop box. Rendering and loading are run on a separate executor
 * thread through offMainThread.
 */
package com.jalvanor.scanner.control.ui.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;
import com.jalvanor.scanner.sdk.filter.FilterManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PreviewPageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 200 x 100 image, red above and blue below, saved as the page's source and original. */
    private PreviewPage page() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(0, 50, 200, 100, blue);
        Uri uri = Uri.fromFile(new File(folder.getRoot(), "page.png"));
        BitmapStorage.saveBitmap(bitmap, uri);
        PreviewPage page = new PreviewPage(RuntimeEnvironment.getApplication());
        page.setSourceUri(uri);
        page.setOriginalUri(uri);
        // The crop box matches the image, and ORIGINAL leaves the colours untouched unless a test
        // picks another filter.
        page.setCropBox(new Size(200, 100));
        page.setFilterMenu(FilterManager.MENU.ORIGINAL);
        return page;
    }

    static <T> T offMainThread(Callable<T> job) throws Exception {
        // Each call uses a new single-thread executor; get() blocks for the result and rethrows
        // any failure wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    @Test
    public void renderWarpsTheCornersOntoTheWholePageAndFilters() throws Exception {
        final PreviewPage page = page();
        // The corners cover only the blue lower half, (0, 50) to (200, 100), so the whole output
        // comes from blue.
        page.setCorners(new ArrayList<>(Arrays.asList(new Point(0, 50), new Point(200, 50),
                new Point(200, 100), new Point(0, 100))));
        page.setFilterMenu(FilterManager.MENU.GRAY);
        Bitmap rendered = offMainThread(page::renderPage);

        // The 200 x 50 quad renders as 1654 x 827, and every sample, from corner to centre, is
        // grey 29, in line with 0.114 x 255 for pure blue.
        assertEquals(1654, rendered.getWidth());
        assertEquals(827, rendered.getHeight());
        for (int[] at : new int[][]{{10, 10}, {827, 413}, {1640, 815}}) {
            assertEquals(Color.rgb(29, 29, 29), rendered.getPixel(at[0], at[1]));
        }
    }

    @Test
    public void rotate90TurnsTheAngleTheCornersAndTheBoxAndRenderFollows() throws Exception {
        final PreviewPage page = page();
        page.setCorners(new ArrayList<>(Arrays.asList(new Point(0, 0), new Point(200, 0),
                new Point(200, 100), new Point(0, 100))));
        // Turning a page whose corners cover the full 200 x 100 image.
        page.rotate90();

        assertEquals(90, page.getRotation());
        assertEquals(new Size(100, 200), page.getCropBox());
        // The corners are remapped into the turned 100 x 200 box, still starting at its top-left.
        assertEquals("[{0.0, 0.0}, {100.0, 0.0}, {100.0, 200.0}, {0.0, 200.0}]", page.getCorners().toString());

        Bitmap rendered = offMainThread(page::renderPage);
        assertEquals(827, rendered.getWidth());
        assertEquals(1654, rendered.getHeight());
        // The output is now 827 x 1654, with blue on the left and red on the right: the red top
        // half has turned to the right side, so the turn is clockwise.
        assertEquals(Color.BLUE, rendered.getPixel(100, 800));
        assertEquals(Color.RED, rendered.getPixel(700, 800));

        page.rotate90();
        page.rotate90();
        page.rotate90();
        // Four turns bring the angle back to 0 and the box back to 200 x 100.
        assertEquals(0, page.getRotation());
        assertEquals(new Size(200, 100), page.getCropBox());
    }

    @Test
    public void loadBitmapLoadsTheOriginalAtTheBoxSize() throws Exception {
        final PreviewPage page = page();
        // A box twice the image's size makes loadBitmap scale up to 400 x 200; the point (200,
        // 190) lies in the blue lower half.
        page.setCropBox(new Size(400, 200));
        Bitmap loaded = offMainThread(page::loadBitmap);
        assertEquals(400, loaded.getWidth());
        assertEquals(200, loaded.getHeight());
        assertEquals(Color.BLUE, loaded.getPixel(200, 190));
    }
}
