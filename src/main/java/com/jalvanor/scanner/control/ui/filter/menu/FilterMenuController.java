package com.jalvanor.scanner.control.ui.filter.menu;

/**
 * A menu of the filter screen that shows over the pages and hides again.
 */
public interface FilterMenuController {

    interface FilterMenuCallback {
        void onComplete();
    }

    void show(FilterMenuCallback callback);

    void hide(FilterMenuCallback callback);

    boolean isShowing();

    void onCropTabSelected();

    void onFilterTabSelected();

    void onMoreTabSelected();
}
