/*
 * Shows a dialog for dragging the corners of a page over its display image, decoded from the saved
 * display file, turned by the page's rotation and fitted once the crop view has its size. Corners
 * are kept in the page's crop-box frame, so they are scaled and centred into the view on the way
 * in and scaled back from the display bitmap on OK. OK hands the new corners to the processing
 * handler, which stores them, re-crops the page and then tells the listener on that handler's
 * thread.
 */
package com.jalvanor.scanner.control.ui.filter.crop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.control.ui.camera.fragment.livecrop.LiveCropFragment;
import com.jalvanor.scanner.control.ui.camera.fragment.livecrop.LiveCropPageView;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.sdk.ImgUltils;
import com.jalvanor.scanner.sdk.filter.FilterManager;

import org.opencv.core.Mat;
import org.opencv.core.Point;

import java.util.ArrayList;

/**
 * Moves the corners of a page over its display image, turned by its rotation and fitted to the crop
 * view; OK re-crops the page with the new corners and then tells the listener.
 */
public class CropDialog {
    private final Activity activity;
    private final PreviewPage page;
    private final CropListener listener;
    LiveCropPageView cropView;
    /**
     * Set on the first layout of the crop view and read when OK is pressed.
     */
    Bitmap display;

    public interface CropListener {
        void onCropChanged();
    }

    public CropDialog(Activity activity, PreviewPage page, CropListener listener) {
        this.activity = activity;
        this.page = page;
        this.listener = listener;
    }

    public void show() {
        // This is the fitted copy that LiveCropFragment saved when the page was loaded.
        final Bitmap source = BitmapFactory.decodeFile(page.getDisplayUri().getPath());
        Mat mat = ImgUltils.bitmapToMat(source);
        // Turned for display only; cropPage receives the unturned source because it applies the
        // rotation itself.
        final Bitmap turned = ImgUltils.matToBitmap(FilterManager.getInstance().rotate(mat, page.getRotation()));
        final ImageView imageView = new ImageView(activity);
        // CENTER shows the bitmap unscaled in the middle, which matches the centring offset added
        // to the corners.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        cropView = new LiveCropPageView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(imageView);
        frame.addView(cropView);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().heightPixels * 2 / 3));
        // Fitting waits for layout because the view's size is unknown until then; the listener
        // removes itself, so this runs once.
        cropView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                display = ImgUltils.scaleBitmap(turned, v.getWidth(), v.getHeight());
                imageView.setImageBitmap(display);
                cropView.setDisplayBitmap(display);
                ArrayList<Point> points = new ArrayList<>();
                for (Point corner : page.getCorners()) {
                    // Each corner is scaled from the crop box to the display bitmap and shifted by
                    // half the spare space. E.g. box 1080x1440, display 810x1080 in an 810x1200
                    // view: corner (1080, 1440) becomes (810, 1080 + 60).
                    points.add(new Point(corner.x * display.getWidth() / page.getCropBox().width + (v.getWidth() - display.getWidth()) / 2,
                            corner.y * display.getHeight() / page.getCropBox().height + (v.getHeight() - display.getHeight()) / 2));
                }
                cropView.setBoundary(display.getWidth(), display.getHeight());
                cropView.updatePoints(points);
                v.removeOnLayoutChangeListener(this);
            }
        });
        new AlertDialog.Builder(activity)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ArrayList<Point> corners = new ArrayList<>();
                        for (Point point : cropView.getPoints()) {
                            // Scaled back to the crop box; e.g. x 405 on an 810-wide display with
                            // a 1080-wide box gives 540.
                            corners.add(new Point(point.x * page.getCropBox().width / display.getWidth(),
                                    point.y * page.getCropBox().height / display.getHeight()));
                        }
                        // The listener runs on the processing handler's thread, so it must switch
                        // threads itself for any UI work.
                        EasyScannerApplication.getProcessingHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The corners are set on the same thread as the crop that reads
                                // them.
                                page.setCorners(corners);
                                LiveCropFragment.cropPage(page, source);
                                listener.onCropChanged();
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
