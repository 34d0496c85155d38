/*
 * Shows one PreviewPage in an ImageView scaled to fit. It loads the page's saved result from disk
 * and lets a preview bitmap stand in until the next reload.
 */
package com.jalvanor.scanner.control.ui.filter.pager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvanor.scanner.control.ui.camera.PreviewPage;

/**
 * One page of the filter screen: its result image, or the preview of an edit.
 */
public class FilterPageFragment extends Fragment {
    /**
     * Package-private so FilterPagerAdapter can set it right after creating the fragment, before
     * its view exists.
     */
    PreviewPage page;
    ImageView imageView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Loads the saved result as soon as the view exists.
        reloadImage();
        return imageView;
    }

    public void reloadImage() {
        // Does nothing before onCreateView or without a page; the decode reads the whole file on
        // the calling thread.
        if (imageView != null && page != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(page.getResultUri().getPath()));
        }
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
