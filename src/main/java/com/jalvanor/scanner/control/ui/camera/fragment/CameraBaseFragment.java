package com.jalvanor.scanner.control.ui.camera.fragment;

import android.support.v4.app.Fragment;

/**
 * A fragment of the page flow; its activity tells it when it is shown and when it hides.
 */
public class CameraBaseFragment extends Fragment {

    public void onShow() {
    }

    public void onHide() {
    }
}
