/*
 * A ViewPager that adds no behaviour; its only constructor takes attributes, the form that layout
 * inflation calls.
 */
package com.jalvanor.scanner.control.ui.camera.fragment.pagepreview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the filter screen's pages.
 */
public class LivePreviewViewPager extends ViewPager {

    public LivePreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
