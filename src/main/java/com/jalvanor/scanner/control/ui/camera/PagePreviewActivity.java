/*
 * Hosts the page preview screen: it reads the page image URIs and the source flag from the
 * launching intent, then shows a single crop fragment with those URIs as its arguments. The page
 * list handed back by the fragment is kept here through setPreviewPages and getPreviewPages.
 */
package com.jalvanor.scanner.control.ui.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.ui.camera.fragment.CameraBaseFragment;
import com.jalvanor.scanner.control.ui.camera.fragment.livecrop.LiveCropFragment;
import com.jalvanor.scanner.control.util.DebugLog;

import java.util.ArrayList;

public class PagePreviewActivity extends PagePreviewBaseActivity {
    CameraBaseFragment previewFragment;
    ArrayList<PreviewPage> previewPages;
    boolean fromGallery;

    /**
     * The fragment is created lazily and reused on later calls.
     */
    CameraBaseFragment getPreviewFragment() {
        DebugLog.log("getPreviewFragment");
        if (previewFragment == null) {
            DebugLog.log("getPreviewFragment new instance");
            previewFragment = new LiveCropFragment();
        }
        return previewFragment;
    }

    @Override
    public void setPreviewPages(ArrayList<PreviewPage> pages) {
        previewPages = pages;
    }

    /**
     * When the field is null, a new empty list is returned each time, so changes made to it are
     * not kept.
     */
    @Override
    public ArrayList<PreviewPage> getPreviewPages() {
        if (previewPages == null) {
            return new ArrayList<>();
        }
        return previewPages;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        previewPages = new ArrayList<>();
        Log.d("Linh", "onCreate");

        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
            fromGallery = intent.getBooleanExtra("EXTRA_IS_FROM_GALLERY",false);
        }
        if (findViewById(R.id.fragment_container) != null) {
            Log.d("Linh", "onCreate fragment_container");
            // After recreation the framework restores the fragment, so adding it again here would
            // duplicate it.
            if (savedInstanceState != null) return;
            ArrayList<Uri> pageUriList = null;
            if (intent != null) {
                pageUriList = intent.getParcelableArrayListExtra("EXTRA_PAGE_URI_LIST");
            }
            // A missing or empty URI list leaves nothing to preview, so the screen closes.
            if (pageUriList == null || pageUriList.isEmpty()) {
                finish();
            } else {
                showPreviews(pageUriList);
            }

        }

    }

    /**
     * The URI list is put into the intent's extras, and they become the fragment's arguments; with
     * no extras, the fragment gets no arguments.
     */
    private void showPreviews(ArrayList<Uri> pageUriList) {
        currentFragment = getPreviewFragment();
        if (extras != null) {
            extras.putParcelableArrayList("EXTRA_PAGE_URI_LIST", pageUriList);
            currentFragment.setArguments(extras);
        }
        showFragment(currentFragment);
    }

}
