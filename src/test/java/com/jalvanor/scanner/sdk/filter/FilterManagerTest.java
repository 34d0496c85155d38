/*
 * Tests FilterManager's filters, its corner rotation and its preview path, and how PreviewPage
 * renders a page through a filter. Inputs are noise bitmaps from a fixed seed, written to a
 * temporary folder wherever a Uri is needed. renderPage runs on a single-thread executor and the
 * result is awaited with get, while the preview test idles the application's preview handler
 * looper so that work posted there finishes before the checks.
 */
package com.jalvanor.scanner.sdk.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;

import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.sdk.filter.seekbar.SeekbarValueListener;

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
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Noise in 50..200, so that every filter has something to change. */
    private static Bitmap noise(int width, int height) {
        // A fixed seed of 7 makes each call of the same size give the same pixels, so comparisons
        // repeat from run to run.
        Random random = new Random(7);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red, green and blue are packed into bits 16, 8 and 0 beneath an opaque alpha
                // byte.
                bitmap.setPixel(x, y, 0xFF000000 | (50 + random.nextInt(150)) << 16
                        | (50 + random.nextInt(150)) << 8 | (50 + random.nextInt(150)));
            }
        }
        return bitmap;
    }

    private static String pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Arrays.toString of every ARGB value gives a string that two bitmaps share only when all
        // their pixels match, so it serves as a set key.
        return Arrays.toString(pixels);
    }

    @Test
    public void eachFilterGivesItsOwnResultAndOriginalKeepsTheImage() {
        Bitmap source = noise(40, 30);
        Set<String> results = new HashSet<>();
        for (FilterManager.MENU menu : FilterManager.MENU.values()) {
            // Every menu runs at level 50 on the same source; Set.add returns false on a repeated
            // string, so any two filters with the same output fail the test.
            Bitmap filtered = FilterManager.getInstance().applyFilterToBitmap(source, menu, 50);
            assertEquals(40, filtered.getWidth());
            assertTrue(menu + " repeats another filter", results.add(pixels(filtered)));
        }
        // Some menu must return the source's pixels unchanged.
        assertTrue(results.contains(pixels(source)));
    }

    @Test
    public void textRendersOnTheEarlierFilterWithItsLevelScaledToThePageWidth() throws Exception {
        Uri uri = Uri.fromFile(new File(folder.getRoot(), "noise.png"));
        BitmapStorage.saveBitmap(noise(60, 40), uri);
        final PreviewPage page = new PreviewPage(RuntimeEnvironment.getApplication());
        page.setSourceUri(uri);
        page.setCropBox(new Size(60, 40));
        // Corners at the four corners of the 60×40 box, so the crop takes the whole image.
        page.setCorners(new ArrayList<>(Arrays.asList(new Point(0, 0), new Point(60, 0), new Point(60, 40), new Point(0, 40))));
        page.setFilterMenu(FilterManager.MENU.ORIGINAL);
        Bitmap base = Executors.newSingleThreadExecutor().submit(page::renderPage).get();
        // The page is 1654 pixels wide whatever the source's width, so the 60-pixel crop is scaled
        // up.
        assertEquals(1654, base.getWidth());

        // ORIGINAL becomes the filter that TEXT builds on, so the text result can be reproduced
        // from the base render alone.
        page.setFilter(FilterManager.MENU.ORIGINAL, 50);
        page.setFilterMenu(FilterManager.MENU.TEXT);
        page.setBrightness(4);
        Bitmap text = Executors.newSingleThreadExecutor().submit(page::renderPage).get();

        // 4 at the box's width is 110 at the page's: 1654 / 60 * 4
        assertEquals(pixels(FilterManager.getInstance().applyFilterToBitmap(base, FilterManager.MENU.TEXT, 110)), pixels(text));
        // TEXT at the unscaled level 4 must give other pixels, which shows the level was scaled
        // and not used as given.
        assertFalse(pixels(text).equals(pixels(FilterManager.getInstance().applyFilterToBitmap(base, FilterManager.MENU.TEXT, 4))));
    }

    @Test
    public void cornersTurnClockwiseWithTheirBox() {
        ArrayList<Point> corners = new ArrayList<>(Arrays.asList(new Point(10, 5), new Point(90, 0),
                new Point(100, 50), new Point(0, 45)));
        // A clockwise quarter turn in a w×h box maps (x, y) to (h − y, x), and the corner from the
        // end of the list moves to the front: (0, 45) becomes (50 − 45, 0) = (5, 0), then (10, 5)
        // becomes (45, 10).
        ArrayList<Point> turned = FilterManager.rotateCorners(corners, new Size(100, 50));
        assertEquals("[{5.0, 0.0}, {45.0, 10.0}, {50.0, 90.0}, {0.0, 100.0}]", turned.toString());
        turned = FilterManager.rotateCorners(turned, new Size(50, 100));
        turned = FilterManager.rotateCorners(turned, new Size(100, 50));
        turned = FilterManager.rotateCorners(turned, new Size(50, 100));
        // Four quarter turns, each given the box as it stands after the last one (100×50, then
        // 50×100), must bring back the original corners in their original order.
        assertEquals(corners.toString(), turned.toString());
    }

    @Test
    public void initFilterHandsThePreviewOfThePageToTheListener() throws Exception {
        Uri uri = Uri.fromFile(new File(folder.getRoot(), "original.png"));
        BitmapStorage.saveBitmap(noise(30, 20), uri);
        final Bitmap[] preview = new Bitmap[1];
        // A 30×20 source with a 60×40 size: the preview is expected at the given width, 60, not
        // the source's.
        FilterManager.getInstance().initFilter(uri, FilterManager.MENU.BW, new Size(60, 40), new SeekbarValueListener() {
            @Override
            public void onFilterValueChanged(FilterManager.MENU menu, int level, Bitmap bitmap) {
                preview[0] = bitmap;
            }

            @Override
            public void onToneValueChanged(FilterManager.TONE tone, int level, Bitmap bitmap) {
            }
        });
        // Idling this looper runs the work posted to it, so the listener has been called before
        // the checks.
        shadowOf(EasyScannerApplication.getPreviewHandler().getLooper()).idle();

        assertNotNull(preview[0]);
        assertEquals(60, preview[0].getWidth());
        Set<Integer> colours = new HashSet<>();
        for (String pixel : pixels(preview[0]).replaceAll("[\\[\\] ]", "").split(",")) {
            colours.add(Integer.parseInt(pixel));
        }
        // BW must leave only opaque black and opaque white pixels.
        assertEquals(new HashSet<>(Arrays.asList(0xFF000000, 0xFFFFFFFF)), colours);
    }
}
