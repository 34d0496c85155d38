/*
 * Fits bitmaps inside a target box while keeping their aspect ratio, converts between Android
 * Bitmap and OpenCV Mat, and lists preset page sizes. scaleBitmap and resizeBitmap both take the
 * fitted size from computeScaledSize and then create a filtered scaled copy.
 */
package com.jalvanor.scanner.sdk;

import android.graphics.Bitmap;

import com.jalvanor.scanner.control.util.DebugLog;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class ImgUltils {
    /**
     * Preset pixel sizes, each with a sequential code from 1 to 16. Most entries are portrait
     * (width below height), but res16k and res32k are landscape.
     */
    public enum DPI {
        _72(360, 640, 1),
        _100(500, 888, 2),
        _120(992, 1403, 3),
        _130(1074, 1519, 4),
        _180(1487, 2103, 5),
        _200(1654, 2339, 6),
        _210(1737, 2455, 7),
        _250(2068, 2923, 8),
        _270(2233, 3157, 9),
        _290(2398, 3390, 10),
        _300(2480, 3508, 11),
        _310(2563, 3700, 12),
        _600(4961, 7016, 13),
        res8k(9921, 14031, 14),
        res16k(15360, 8640, 15),
        res32k(30720, 17280, 16);
        private int pixelCount, code, width, height;

        DPI(int w, int h, int c) {
            // Stored as width times height; for example, _72 gives 360 × 640 = 230400.
            pixelCount = w * h;
            code = c;
            width = w;
            height = h;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Returns the same instance when the input is null or already exactly the target size.
     * Otherwise it returns a new bitmap fitted inside the box, or the input unchanged if the
     * computed size is not positive.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, final int destWidth, final int destHeight) {
        //noinspection ConstantConditions
        if (bitmap == null || (bitmap.getWidth() == destWidth && bitmap.getHeight() == destHeight)) {
            return bitmap;
        }

        final int srcWidth = bitmap.getWidth();
        final int srcHeight = bitmap.getHeight();

        int[] results = computeScaledSize(srcWidth, srcHeight, destWidth, destHeight);

        int w = results[0];
        int h = results[1];

        if (w > 0 && h > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        return bitmap;
    }

    /**
     * Its steps match scaleBitmap, so the two give the same result for the same arguments.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, final int destWidth, final int destHeight) {
        //noinspection ConstantConditions
        if (bitmap == null || (bitmap.getWidth() == destWidth && bitmap.getHeight() == destHeight)) {
            return bitmap;
        }

        final int srcWidth = bitmap.getWidth();
        final int srcHeight = bitmap.getHeight();

        int[] results = computeScaledSize(srcWidth, srcHeight, destWidth, destHeight);

        int w = results[0];
        int h = results[1];
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        return bitmap;
    }

    /**
     * Tries the full target width first and falls back to the full height if the derived height
     * overflows the box. For example, 4000×3000 into 1000×1000 gives 1000×750, and 3000×4000 into
     * 1000×1000 gives 750×1000.
     */
    private static int[] computeScaledSize(final int srcWidth, final int srcHeight, final int destWidth, final int destHeight) {
        DebugLog.log("Des width = " + destWidth + " - height = " + destHeight);
        double raito = (double) srcWidth / srcHeight;
        DebugLog.log("Raito = " + raito);
        int w = destWidth;
        // The cast truncates, so a fitted side can come out one pixel short of the exact ratio.
        int h = (int) ((double) w / raito);
        if (h > destHeight) {
            h = destHeight;
            w = (int) ((double) h * raito);
        }
        DebugLog.log("Result width = " + w + " - height = " + h);
        return new int[]{w, h};
    }


    public static Bitmap matToBitmap(Mat input) {
        if (input == null)
            return null;
        // The output is ARGB_8888 with width taken from the column count and height from the row
        // count. The true flag sets how OpenCV treats premultiplied alpha.
        Bitmap res = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(input, res, true);
        return res;
    }

    public static Mat bitmapToMat(Bitmap input) {
        if (input == null)
            return null;
        Mat res = new Mat();
        Utils.bitmapToMat(input, res, true);
        return res;
    }
}
