package com.jalvanor.scanner.control.ui.camera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.ui.camera.fragment.CameraBaseFragment;

import java.util.ArrayList;

/**
 * A screen of the page flow: it shows one CameraBaseFragment at a time in fragment_container and
 * holds the pages being edited, which its subclass keeps as its preview pages.
 */
public abstract class PagePreviewBaseActivity extends AppCompatActivity {
    protected Bundle extras;
    protected CameraBaseFragment currentFragment;

    public abstract ArrayList<PreviewPage> getPreviewPages();

    public abstract void setPreviewPages(ArrayList<PreviewPage> pages);

    public ArrayList<PreviewPage> getPages() {
        return getPreviewPages();
    }

    public void setPages(ArrayList<PreviewPage> pages) {
        setPreviewPages(pages);
    }

    /** Replaces the fragment shown, telling the old one that it hides and the new one that it shows. */
    public void showFragment(CameraBaseFragment fragment) {
        CameraBaseFragment shown = (CameraBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown != null) {
            shown.onHide();
        }
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        fragment.onShow();
    }
}
