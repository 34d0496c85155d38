package com.jalvanor.scanner.control.ui.camera.fragment.livecrop;

/**
 * Told by LiveCropPageView when a corner handle is grabbed and when it is let go.
 */
public interface CropTouchListener {
    void onHandleGrabbed();

    void onHandleReleased();
}
