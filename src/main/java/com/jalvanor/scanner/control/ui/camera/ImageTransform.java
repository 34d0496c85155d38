package com.jalvanor.scanner.control.ui.camera;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;

/**
 * Perspective crop of a page: its four corners (top-left, top-right, bottom-right, bottom-left), given
 * in the frame of its box, are mapped onto the whole of an image of the given size.
 */
public class ImageTransform {

    /** The corners moved from the box's frame to one of the given size. */
    public static ArrayList<Point> scaleCorners(ArrayList<Point> corners, Size box, Size size) {
        ArrayList<Point> scaled = new ArrayList<>();
        for (Point corner : corners) {
            scaled.add(new Point(corner.x * size.width / box.width, corner.y * size.height / box.height));
        }
        return scaled;
    }

    /** The transform that takes the corners, given in the box's frame, onto the corners of size. */
    public static Mat getTransform(ArrayList<Point> corners, Size box, Size size) {
        return perspective(scaleCorners(corners, box, size), size);
    }

    public static Mat warp(Mat source, Mat transform, Size size) {
        Mat warped = new Mat();
        Imgproc.warpPerspective(source, warped, transform, size);
        return warped;
    }

    /** Crops the quad of corners, given in the source's frame, into an image of size. */
    public static Mat cropPerspective(Mat source, ArrayList<Point> corners, Size size) {
        return warp(source, perspective(corners, size), size);
    }

    private static Mat perspective(ArrayList<Point> corners, Size size) {
        MatOfPoint2f from = new MatOfPoint2f(corners.toArray(new Point[0]));
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(size.width, 0),
                new Point(size.width, size.height), new Point(0, size.height));
        return Imgproc.getPerspectiveTransform(from, to);
    }
}
