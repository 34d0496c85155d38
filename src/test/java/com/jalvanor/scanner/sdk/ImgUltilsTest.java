/*
 * Checks ImgUltils' scaling of bitmaps into a box and its conversion between Android bitmaps and
 * OpenCV Mats, pixel by pixel, under Robolectric.
 */
package com.jalvanor.scanner.sdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgUltilsTest {

    @Test
    public void fitsABitmapInABoxKeepingItsRatio() {
        // 300×400 into 100×100: the height limits, so the scale is 100 / 400 = 0.25 and the width
        // 300 × 0.25 = 75.
        Bitmap tall = ImgUltils.scaleBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 100, 100);
        assertEquals(75, tall.getWidth());
        assertEquals(100, tall.getHeight());
        // 400×100 into 200×200: the width limits, so the scale is 0.5 and the height 100 × 0.5 =
        // 50.
        Bitmap wide = ImgUltils.resizeBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888), 200, 200);
        assertEquals(200, wide.getWidth());
        assertEquals(50, wide.getHeight());
        assertEquals(3508, ImgUltils.DPI._300.getHeight());
    }

    @Test
    public void bitmapGoesThroughAMatAndBack() {
        // Loads OpenCV's native library, which must happen before any Mat is made.
        OpenCVLoader.initDebug();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(2, 1, Color.rgb(200, 100, 50));
        Mat mat = ImgUltils.bitmapToMat(bitmap);
        assertEquals(4, mat.cols());
        assertEquals(3, mat.rows());
        // Mat.get takes row then column, so (1, 2) is the pixel set at x = 2, y = 1; its channels
        // come out as red, green, blue, then alpha 255.
        assertEquals("[200.0, 100.0, 50.0, 255.0]", java.util.Arrays.toString(mat.get(1, 2)));

        Bitmap back = ImgUltils.matToBitmap(mat);
        assertEquals(Color.rgb(200, 100, 50), back.getPixel(2, 1));
        Mat gray = new Mat(2, 2, CvType.CV_8UC1, new Scalar(90));
        // A one-channel Mat is expected to become a gray bitmap with its value in red, green and
        // blue.
        assertEquals(Color.rgb(90, 90, 90), ImgUltils.matToBitmap(gray).getPixel(1, 1));
    }
}
