/*
 * Runs the crop step of the page flow. After the crop view is laid out, it loads each URI on the
 * background handler into a fitted display bitmap and a new PreviewPage, appended to the
 * activity's page list, and then shows the first page. Next stores the dragged corners, crops and
 * filters the page off the UI thread, and then shows the next page or, after the last, replaces
 * itself with FilterFragment. showPage and onClick read displayBitmaps and the activity's page
 * list by the same index, so the two have to stay in step.
 */
package com.jalvanor.scanner.control.ui.camera.fragment.livecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.ui.camera.ImageTransform;
import com.jalvanor.scanner.control.ui.camera.PagePreviewBaseActivity;
import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.control.ui.camera.fragment.CameraBaseFragment;
import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;
import com.jalvanor.scanner.control.ui.filter.FilterFragment;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.control.ui.settings.FilterSettings;
import com.jalvanor.scanner.control.util.DebugLog;
import com.jalvanor.scanner.sdk.ImgUltils;
import com.jalvanor.scanner.sdk.filter.FilterManager;
import com.jalvanor.scanner.sdk.filter.FilterNative;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The crop step: one PreviewPage per URI of EXTRA_PAGE_URI_LIST, each shown in turn in
 * LiveCropPageView to set its corners; then the filter screen with the same arguments.
 */
public class LiveCropFragment extends CameraBaseFragment implements CropTouchListener, View.OnClickListener {
    LiveCropPageView cropView;
    ImageView cropImage;
    View nextButton;
    /**
     * One fitted bitmap per loaded page, filled on the background thread and read on the UI
     * thread.
     */
    final ArrayList<Bitmap> displayBitmaps = new ArrayList<>();
    /**
     * Stays -1 until the first page is shown, which makes Next do nothing while pages are still
     * loading.
     */
    int shownPage = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_crop, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cropView = view.findViewById(R.id.crop_view);
        cropView.setPageFragment(this);
        cropImage = view.findViewById(R.id.crop_image);
        nextButton = view.findViewById(R.id.crop_next);
        nextButton.setOnClickListener(this);
        view.findViewById(R.id.crop_reset).setOnClickListener(this);
        view.findViewById(R.id.crop_restore).setOnClickListener(this);

        final ArrayList<Uri> uris = getArguments().getParcelableArrayList("EXTRA_PAGE_URI_LIST");
        final Context context = getActivity().getApplicationContext();
        // The activity's own list is captured, so the background loop appends pages to it
        // directly.
        final ArrayList<PreviewPage> pages = ((PagePreviewBaseActivity) getActivity()).getPages();
        // the pages are fitted to the crop view, so it is measured first
        cropView.post(new Runnable() {
            @Override
            public void run() {
                // The size is read here on the UI thread and passed in, so the background work
                // does not touch the view.
                final int width = cropView.getWidth(), height = cropView.getHeight();
                EasyScannerApplication.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A URI that fails to load is logged and skipped. Later pages keep their
                        // URI position as page index but move down in the list; e.g. if the second
                        // of three fails, the third sits at position 1 with index 2.
                        for (int i = 0; i < uris.size(); i++) {
                            try {
                                pages.add(newPage(context, uris.get(i), i, width, height));
                            } catch (Exception ex) {
                                DebugLog.log("Cannot load page " + uris.get(i) + ": " + ex);
                            }
                        }
                        // showPage touches views, so it is sent back to the UI thread.
                        runOnActivity(new Runnable() {
                            @Override
                            public void run() {
                                // If no page loaded and the list is empty, showPage(0) finishes
                                // the activity.
                                showPage(0);
                            }
                        });
                    }
                });
            }
        });
    }

    /** A page of the image at uri, with its display copy fitted to width x height and corners on its frame. */
    PreviewPage newPage(Context context, Uri uri, int index, int width, int height) throws Exception {
        File dir = new File(context.getFilesDir(), "pages");
        // The time in milliseconds and the URI index make the names distinct within one load and
        // across loads.
        String name = System.currentTimeMillis() + "_" + index;
        PreviewPage page = new PreviewPage(context);
        page.setPageIndex(index);
        page.setSourceUri(uri);
        page.setDisplayUri(Uri.fromFile(new File(dir, name + "_display.png")));
        page.setOriginalUri(Uri.fromFile(new File(dir, name + "_original.png")));
        page.setResultUri(Uri.fromFile(new File(dir, name + "_result.png")));
        // Each page starts with the filter menu selected in FilterSettings at load time.
        page.setFilterMenu(FilterSettings.getInstance().getSelectedMenu(context));
        // get() blocks until Glide finishes, so newPage must run off the main thread. fitCenter
        // keeps the aspect ratio; e.g. a 3000x4000 photo in a 1080x1500 view scales by min(0.36,
        // 0.375) to 1080x1440.
        Bitmap display = Glide.with(context).asBitmap().load(uri).apply(RequestOptions.fitCenterTransform())
                .submit(width, height).get();
        BitmapStorage.saveBitmap(display, page.getDisplayUri());
        displayBitmaps.add(display);
        // The crop box is the display size, and the default corners are its four corners in the
        // order ImageTransform expects, so an untouched page crops to the whole image.
        double right = display.getWidth(), bottom = display.getHeight();
        page.setCropBox(new Size(right, bottom));
        page.setCorners(new ArrayList<>(Arrays.asList(new Point(0, 0), new Point(right, 0),
                new Point(right, bottom), new Point(0, bottom))));
        return page;
    }

    /**
     * Crops the page from its display image, turned by its rotation, by its corners into its
     * original, and filters that into its result.
     */
    public static void cropPage(PreviewPage page, Bitmap display) {
        // Works from the fitted display bitmap, so the original and result come out at display
        // resolution.
        Mat captured = ImgUltils.bitmapToMat(display);
        // The rotation is applied first, so the corners are read as lying in the turned image's
        // frame.
        if (page.getRotation() != 0) {
            captured = FilterManager.getInstance().rotate(captured, page.getRotation());
        }
        // Corners are rescaled from the crop box to the captured size, and the output keeps that
        // size. E.g. with a 1080x1440 box and a turned 1440x1080 capture, corner (540, 720) maps
        // to (720, 540).
        Mat out = ImageTransform.cropPerspective(captured,
                ImageTransform.scaleCorners(page.getCorners(), page.getCropBox(), captured.size()), captured.size());
        // Mats are released as soon as they are done with, because their pixels live in native
        // memory.
        captured.release();
        Bitmap original = ImgUltils.matToBitmap(out);
        BitmapStorage.saveBitmap(original, page.getOriginalUri());
        FilterNative.recycle(original);
        // The page's own filter parameters go into the shared FilterManager right before
        // applyFilter uses it.
        FilterManager.getInstance().setFilterParam(page.getFilterParam());
        Bitmap result = FilterManager.getInstance().applyFilter(out, page);
        out.release();
        BitmapStorage.saveBitmap(result, page.getResultUri());
        FilterNative.recycle(result);
    }

    /**
     * Runs the task on the UI thread only while the fragment is attached; once getActivity is
     * null, the task is dropped.
     */
    void runOnActivity(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    ArrayList<PreviewPage> getPages() {
        return ((PagePreviewBaseActivity) getActivity()).getPages();
    }

    /**
     * An index past the end of the list finishes the activity.
     */
    void showPage(int index) {
        if (index >= getPages().size()) {
            getActivity().finish();
            return;
        }
        shownPage = index;
        Bitmap display = displayBitmaps.get(index);
        cropImage.setImageBitmap(display);
        cropView.setDisplayBitmap(display);
        cropView.setBoundary(display.getWidth(), display.getHeight());
        // The bitmap sits centred in the crop view, so the corners, stored in bitmap coordinates,
        // are shifted by half the spare space. E.g. a 1080x1440 bitmap in a 1080x1600 view gets
        // offsetY 80.
        int offsetX = (cropView.getWidth() - display.getWidth()) / 2;
        int offsetY = (cropView.getHeight() - display.getHeight()) / 2;
        ArrayList<Point> points = new ArrayList<>();
        for (Point corner : getPages().get(index).getCorners()) {
            points.add(new Point(corner.x + offsetX, corner.y + offsetY));
        }
        cropView.updatePoints(points);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_reset:
                cropView.resetPoints();
                break;
            case R.id.crop_restore:
                cropView.restorePoints();
                break;
            case R.id.crop_next:
                // Ignores Next until the first page is shown.
                if (shownPage < 0) {
                    return;
                }
                final PreviewPage page = getPages().get(shownPage);
                final Bitmap display = displayBitmaps.get(shownPage);
                // The corners are saved on the UI thread before the background crop reads them.
                page.setCorners(cropView.getPoints());
                // Kept disabled until the crop finishes, so a page cannot be cropped twice or
                // passed while it is still processing.
                nextButton.setEnabled(false);
                EasyScannerApplication.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        cropPage(page, display);
                        runOnActivity(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setEnabled(true);
                                if (shownPage + 1 < getPages().size()) {
                                    showPage(shownPage + 1);
                                } else {
                                    // Given the same arguments, so the filter screen receives the
                                    // same URI list.
                                    FilterFragment filterFragment = new FilterFragment();
                                    filterFragment.setArguments(getArguments());
                                    ((PagePreviewBaseActivity) getActivity()).showFragment(filterFragment);
                                }
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onHandleGrabbed() {
        // Next is off while a corner is held, so a half-dragged corner is not saved.
        nextButton.setEnabled(false);
    }

    @Override
    public void onHandleReleased() {
        nextButton.setEnabled(true);
    }
}
