/*
 * Stand-in for OpenCV's Android bridge (org.opencv.android.Utils), whose natives do not exist on the
 * JVM. It moves pixels between a Bitmap and an RGBA Mat through Bitmap.getPixels/setPixels and
 * Mat.get/put. Compiled ahead of the OpenCV jar, so it replaces the jar's class.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Fills mat with the bitmap as 8-bit RGBA, premultiplied unless unPremultiplyAlpha is set. */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            for (int c = 0; c < 3; c++) {
                int v = (pixels[i] >> (16 - 8 * c)) & 0xFF;
                data[4 * i + c] = (byte) (unPremultiplyAlpha ? v : v * a / 255);
            }
            data[4 * i + 3] = (byte) a;
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** Writes an 8-bit gray, RGB or RGBA mat into the bitmap; premultiplyAlpha says its alpha is straight. */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        int w = rgba.cols(), h = rgba.rows();
        byte[] data = new byte[w * h * 4];
        rgba.get(0, 0, data);
        if (rgba != mat) {
            rgba.release();
        }
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int a = data[4 * i + 3] & 0xFF;
            int pixel = a << 24;
            for (int c = 0; c < 3; c++) {
                int v = data[4 * i + c] & 0xFF;
                if (!premultiplyAlpha && a > 0) {
                    v = Math.min(255, v * 255 / a);
                }
                pixel |= v << (16 - 8 * c);
            }
            pixels[i] = pixel;
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
