/*
 * Lets the user edit scanned pages before saving them. A ViewPager shows one preview per page, and
 * a bottom bar opens the crop, filter and more menus. Callbacks from the filter menu and its
 * seekbars update the current PreviewPage and redraw its preview. The page list belongs to the
 * hosting PagePreviewBaseActivity, and the FilterManager singleton must be pointed at a page with
 * initFilter before that page is filtered; lastInitPageIndex records which page that was. Crop and
 * seekbar edits are kept in currentBitmap and needsRefresh and written to the page's result file
 * when onPageSelected leaves the page. Rotation, apply-to-all and saving run on application
 * handlers and post their UI work back with runOnUiThread.
 */
package com.jalvanor.scanner.control.ui.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.crashlytics.android.Crashlytics;
import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.util.DebugLog;
import com.jalvanor.scanner.control.util.DocumentSaver;
import com.jalvanor.scanner.control.ui.settings.FilterSettings;
import com.jalvanor.scanner.control.ui.camera.ImageTransform;
import com.jalvanor.scanner.control.ui.camera.PagePreviewBaseActivity;
import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.control.ui.camera.fragment.CameraBaseFragment;
import com.jalvanor.scanner.control.ui.camera.fragment.ProgressDialogFragment;
import com.jalvanor.scanner.control.ui.camera.fragment.pagepreview.LivePreviewViewPager;
import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;
import com.jalvanor.scanner.control.ui.common.AlertPopup;
import com.jalvanor.scanner.control.ui.common.DepthPageTransformer;
import com.jalvanor.scanner.control.ui.filter.crop.CropDialog;
import com.jalvanor.scanner.control.ui.filter.menu.FilterMenu;
import com.jalvanor.scanner.control.ui.filter.menu.FilterMenuController;
import com.jalvanor.scanner.control.ui.filter.menu.MorePopup;
import com.jalvanor.scanner.control.ui.filter.pager.FilterPageFragment;
import com.jalvanor.scanner.control.ui.filter.pager.FilterPagerAdapter;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.control.ui.page_list.PageListActivity;
import com.jalvanor.scanner.model.Document;
import com.jalvanor.scanner.model.DocumentManager;
import com.jalvanor.scanner.model.FileConfig;
import com.jalvanor.scanner.sdk.ImgUltils;
import com.jalvanor.scanner.sdk.filter.FilterManager;
import com.jalvanor.scanner.sdk.filter.FilterNative;
import com.jalvanor.scanner.sdk.filter.FilterService;
import com.jalvanor.scanner.sdk.filter.seekbar.SeekbarListener;
import com.jalvanor.scanner.sdk.filter.seekbar.SeekbarValueListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.core.Mat;

/**
 * Acts as the listener for the pager, the bottom bar clicks, the crop dialog, the filter menu, the
 * more popup and both seekbar interfaces, so all editing events meet in this one instance and
 * share its fields.
 */
public class FilterFragment extends CameraBaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, CropDialog.CropListener, FilterMenu.FilterMenuListener, MorePopup.MorePopupListener, SeekbarListener, SeekbarValueListener {
    View rootView;
    PagePreviewBaseActivity activity;
    View dimOverlay;
    /**
     * Pager of page previews. Its current item is the page that every "current page" lookup in
     * this class resolves to.
     */
    LivePreviewViewPager pageViewPager;

    RelativeLayout popupContainer;
    /**
     * Recreated by showFilterMenu each time the menu is rebuilt for another page. Several places
     * cast it to FilterMenu after an instanceof check.
     */
    FilterMenuController filterMenu;

    ImageView cropIcon;
    ImageView filterIcon;
    ImageView moreIcon;
    TextView cropText;
    TextView filterText;
    TextView moreText;
    TextView selectedText;
    ImageView selectedIcon;
    TextView pageNumText;
    View loadingOverlay;

    /**
     * Bottom bar sections. The shown code only ever sets currentMenu to FILTER, in onViewCreated.
     */
    enum BOTTOM_MENU {
        CROP, FILTER, TONE, DELETE, MORE
    }

    BOTTOM_MENU currentMenu;

    View outsideLayout;
    MorePopup morePopup;
    /**
     * This is the latest preview bitmap that the seekbar callbacks or a new crop delivered for the
     * current page.
     * onPageSelected copies it into the page being left, and onDestroy recycles it.
     */
    Bitmap currentBitmap;
    final int defaultAction = 1;
    /**
     * Set to true by onCropChanged and onFilterMenuSelected. Cleared when onPageSelected writes
     * the edit out and when a page is deleted, so each edit is written at most once, when its page
     * is left.
     */
    boolean needsRefresh = false;
    /**
     * Read from the fragment arguments. The pages that are edited come from the activity through
     * getPages, not from this list.
     */
    ArrayList<Uri> pageUris;
    /**
     * onPageSelected writes currentBitmap into this page, so it must always refer to the page that
     * was on screen before a swipe.
     */
    PreviewPage lastPage; // the last page processed offscreen
    FilterPagerAdapter pagerAdapter;

    /**
     * Index of the page FilterManager was last initialised for. It starts at 0 because
     * onViewCreated initialises page 0. toggleToneMenu compares it with the current item to decide
     * whether to re-initialise.
     */
    int lastInitPageIndex = 0;

    RelativeLayout moreMenuLayout;

    /**
     * Non-null from showProcessingDialog until hideProcessingDialog, so repeated show calls never
     * stack a second dialog.
     */
    ProgressDialogFragment processingDialog;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_filter, container, false);
    }

    @Override
    public void onDestroy() {
        // super runs first. Recycling is wrapped so that a failure only prints a trace and never
        // stops the fragment from being destroyed.
        super.onDestroy();

        try {
            FilterNative.recycle(currentBitmap);
            currentBitmap = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    void showProcessingDialog() {
        // If no fragment manager is available, the dialog is created but not shown. The field is
        // still set, so a later hideProcessingDialog clears it and another show can follow.
        if (processingDialog == null) {
            processingDialog = ProgressDialogFragment.newInstance(getString(R.string.processing));
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                processingDialog.show(fragmentManager, "saving_pages");
            }
        }
    }


    void hideProcessingDialog() {
        if (processingDialog != null) {
            // Allowing state loss lets the dialog close even when processing finishes after the
            // activity has saved its state.
            processingDialog.dismissAllowingStateLoss();
            processingDialog = null;
        }
    }

    void showLoading() {
        // Goes through runOnUiThread, so it can be called from any thread; on the UI thread it
        // runs at once. It does nothing before bindViews or after detaching.
        if (loadingOverlay != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingOverlay.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    void hideLoading() {
        // Counterpart of showLoading. It is called from onFilterValueChanged once a new filter
        // result has arrived.
        if (loadingOverlay != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingOverlay.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // The number is 1-based and the total comes from the adapter. For example, moving to the
        // second of three pages passes 2 and 3 to the format.
        pageNumText.setText(getString(R.string.page_num_d, pageViewPager.getCurrentItem() + 1, pagerAdapter.getCount()));

        // update page
        DebugLog.log("onPageSelected: " + needsRefresh);
        DebugLog.log("onPageSelected: " + currentBitmap);
        DebugLog.log("onPageSelected: " + lastPage.getPageIndex());
        // An edit is written only if the page left had one. In every branch lastPage moves to the
        // newly selected position, so the next write targets the page now on screen.
        if (needsRefresh) {
            needsRefresh = false;
            // A recycled or missing bitmap means nothing can be written. The edit is then dropped,
            // and needsRefresh has already been cleared.
            if (currentBitmap != null && !currentBitmap.isRecycled() && lastPage != null) {
                // Saving the bitmap runs on the preview handler, off the UI thread. The edited page
                // and a copy of currentBitmap are taken now, so the bytes go to the page that was
                // actually edited whatever changes before the save runs, and currentBitmap itself
                // is not recycled.
                final PreviewPage editedPage = lastPage;
                // The copy is mutable and uses the same config. currentBitmap can be replaced or
                // recycled by later callbacks without affecting the pending write.
                final Bitmap result = currentBitmap.copy(currentBitmap.getConfig(), true);
                lastPage = getPages().get(position);
                // The write and the recycling of the copy both happen on the preview handler's
                // thread, after this method has returned.
                EasyScannerApplication.getPreviewHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log("onPageSelected Update preview page: " + editedPage.getPageIndex());
                        BitmapStorage.saveBitmap(result, editedPage.getResultUri());

                        FilterNative.recycle(result);
                    }
                });
            } else {
                lastPage = getPages().get(position);
            }
        } else {
            lastPage = getPages().get(position);
        }

        DebugLog.log("set last page to: " + lastPage.getPageIndex());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Marks the selected filter in the menu, then checks every page. The all-pages mark is set
     * only when each page already uses that filter. For example, pages AUTO, AUTO, GRAY with AUTO
     * selected give false. An empty page list gives true.
     */
    void updateMenuState(final FilterManager.MENU selected) {
        if (filterMenu != null && filterMenu instanceof FilterMenu) {
            ((FilterMenu) filterMenu).setSelectedMenu(selected);
            boolean selectedForAll = true;
            for (PreviewPage page : getPages()) {
                if (page.getFilterMenu() != selected) {
                    selectedForAll = false;
                    break;
                }
            }
            ((FilterMenu) filterMenu).setAllPagesSelected(selectedForAll);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before anything else, because initViewPager and the menus below use
        // the pager, the containers and the text views.
        bindViews(view);
        DebugLog.log("onViewCreated");
        Bundle bundle = getArguments();
        if (bundle != null) {
            pageUris = bundle.getParcelableArrayList("EXTRA_PAGE_URI_LIST");
        }

        // finish does not stop the rest of this method. With no pages, initViewPager returns early
        // and getCurrentPage yields null, so the page-specific setup below is skipped.
        if (getPages().isEmpty()) {
            if (activity != null) {
                activity.finish();
            }
        }

        initViewPager();

        // The adapter has just been set, so this is page 0. lastPage and lastInitPageIndex are set
        // to match the initFilter call.
        PreviewPage page = getCurrentPage();
        if (page != null) {
            lastInitPageIndex = 0;
            lastPage = getPages().get(0);
            DebugLog.log("set last page to: " + lastPage.getPageIndex());
            FilterManager.getInstance().initFilter(page.getOriginalUri(), page.getFilterMenu(),
                    page.getCropBox(), null);
        }

        filterMenu = new FilterMenu(getContext(), this, this, popupContainer, getCurrentMenu());
        if (page != null) {
            ((FilterMenu) filterMenu).setPage(page);
            updateMenuState(page.getFilterMenu());
        }
        morePopup = new MorePopup(getContext(), this, moreMenuLayout);
        // With a single page, the more popup switches to its single-page mode.
        if (getPages().size() == 1) {
            morePopup.setSinglePageMode();
        }
        // The filter menu opens 300 ms after the view is created. The outside layout becomes
        // visible at the same time, so a tap or swipe elsewhere closes the menu.
        popupContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                outsideLayout.setVisibility(View.VISIBLE);
                filterMenu.show(null);
            }
        }, 300);
        // The filter tab starts highlighted to match the menu that opens automatically.
        currentMenu = BOTTOM_MENU.FILTER;
        selectedText = filterText;
        selectedIcon = filterIcon;
        // The drawable is wrapped and mutated before tinting so the colour change stays on this
        // icon and is not shared with other views using the same drawable.
        DrawableCompat.setTint(DrawableCompat.wrap(selectedIcon.getDrawable()).mutate(), ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        selectedText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
    }

    void highlightTab(int selectedTab) {
        // Resets the current tab to the normal colour, then picks the new tab by view id and
        // highlights it. An id that matches no tab leaves the previous tab selected and highlights
        // it again.
        if (selectedText != null && selectedIcon != null) {
            DebugLog.log("Current id = " + selectedIcon.getId() + " vs " + selectedTab);
            int normalColor = ContextCompat.getColor(activity, R.color.menu_normal_ic);
            int highlightColor = ContextCompat.getColor(activity, R.color.colorAccent);

            DrawableCompat.setTint(selectedIcon.getDrawable(), normalColor);

            selectedText.setTextColor(normalColor);
            if (selectedTab == cropIcon.getId()) {
                selectedIcon = cropIcon;
                selectedText = cropText;
            } else if (selectedTab == filterIcon.getId()) {
                selectedIcon = filterIcon;
                selectedText = filterText;
            } else if (selectedTab == moreIcon.getId()) {
                selectedIcon = moreIcon;
                selectedText = moreText;
            }
            DrawableCompat.setTint(DrawableCompat.wrap(selectedIcon.getDrawable()).mutate(), highlightColor);

            selectedText.setTextColor(highlightColor);
        }
    }

    /**
     * get pages
     *
     * @return list of pages or empty list if not attached to an activity
     */
    public ArrayList<PreviewPage> getPages() {
        // When the fragment is detached, a new empty list is returned, so loops and size checks
        // still work. Changes to that list are lost.
        return activity == null ? new ArrayList<PreviewPage>() : activity.getPages();
    }

    FilterPageFragment getCurrentFilterPage() {
        // The fragment comes from the adapter's registry for the current position.
        // setSeekbarBitmap checks the result for null before using it.
        return ((FilterPageFragment) pagerAdapter.getRegisteredFragment(pageViewPager.getCurrentItem()));
    }

    PreviewPage getCurrentPage() {
        // Any failure, for example an index outside an empty page list, is logged to Crashlytics
        // and turns into null. Callers such as getCurrentMenu fall back on null.
        try {
            return getPages().get(pageViewPager.getCurrentItem());
        } catch (Exception exception) {
            Crashlytics.log(Log.ERROR, getClass().getSimpleName(), "Cannot get current page");
        }

        return null;
    }

    void initViewPager() {
        DebugLog.log("getRegisteredFragment iniViewPager 0");
        // Without pages the adapter is never created. Code that uses pagerAdapter afterwards
        // relies on the activity finishing.
        if (getPages().isEmpty()) {
            return;
        }

        pagerAdapter = new FilterPagerAdapter(getChildFragmentManager(), this, activity, getPages());
        pageViewPager.setAdapter(pagerAdapter);

        pageViewPager.setPageTransformer(true, new DepthPageTransformer());
        // The margin is negative: 64 dp converted to pixels, for example -128 px at a density of
        // 2.0. Neighbouring pages therefore overlap under the depth transformer.
        pageViewPager.setPageMargin(-((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, activity.getResources().getDisplayMetrics())));

        // The counter starts at page 1. onPageSelected keeps it current after that.
        pageNumText.setText(getString(R.string.page_num_d, 1, pagerAdapter.getCount()));
    }

    /**
     * setup views
     *
     * @param view main view
     */
    void bindViews(View view) {
        rootView = view.findViewById(R.id.rootView);
        dimOverlay = view.findViewById(R.id.dimView);
        loadingOverlay = view.findViewById(R.id.loadingView);
        // The overlay gets a click listener so that, while it is visible, it takes touches meant
        // for the views beneath it. onClick ignores them.
        loadingOverlay.setOnClickListener(this);

        popupContainer = view.findViewById(R.id.menu_popup_container);

        pageViewPager = view.findViewById(R.id.vpPager);
        // This fragment receives the page changes, and onPageSelected writes pending edits from
        // there.
        pageViewPager.addOnPageChangeListener(this);

        view.findViewById(R.id.filter_menu_crop).setOnClickListener(this);
        view.findViewById(R.id.filter_menu_filters).setOnClickListener(this);
        view.findViewById(R.id.filter_menu_more).setOnClickListener(this);
        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.doneButton).setOnClickListener(this);

        // The same view is registered above for clicks and also serves as the layout the more
        // popup is built in.
        moreMenuLayout = view.findViewById(R.id.filter_menu_more);

        cropIcon = view.findViewById(R.id.filter_menu_crop_ic);
        cropText = view.findViewById(R.id.filter_menu_crop_text);
        filterIcon = view.findViewById(R.id.filter_menu_filter_ic);
        filterText = view.findViewById(R.id.filter_menu_filter_text);
        moreIcon = view.findViewById(R.id.filter_menu_more_ic);
        moreText = view.findViewById(R.id.filter_menu_more_text);

        outsideLayout = view.findViewById(R.id.outsideLayout);
        // Every gesture on the area outside the menu closes the filter menu. The horizontal swipes
        // also move the pager by one page.
        outsideLayout.setOnTouchListener(new OutsideTouchListener(getContext()) {
            @Override
            public void onTap() {
                hideMenu();
            }

            @Override
            public void onSwipeRight() {
                // Moving to the previous page only happens when there is one, so swiping right on
                // the first page just closes the menu.
                if (pageViewPager.getCurrentItem() >= 1) {
                    pageViewPager.setCurrentItem(pageViewPager.getCurrentItem() - 1, true);
                }
                hideMenu();
            }

            @Override
            public void onSwipeLeft() {
                if (pageViewPager.getCurrentItem() < (pagerAdapter.getCount())) {
                    pageViewPager.setCurrentItem(pageViewPager.getCurrentItem() + 1, true);
                }
                hideMenu();
            }

            @Override
            public void onSwipeUp() {
                hideMenu();
            }

            @Override
            public void onSwipeDown() {
                hideMenu();
            }
        });

        coverView = view.findViewById(R.id.coverView);
        // Like the loading overlay, the cover view gets a click listener so that, while visible,
        // it blocks touches during menu transitions.
        coverView.setOnClickListener(this);

        pageNumText = view.findViewById(R.id.pageNum);
    }

    View coverView;


    /**
     * Builds a fresh FilterMenu for the current page and restores that page's filter selection.
     * The menu is shown in a post so it runs after the pending layout pass. When the show
     * finishes, it hides the cover view that toggleToneMenu made visible.
     */
    void showFilterMenu() {
        outsideLayout.setVisibility(View.VISIBLE);
        filterMenu = new FilterMenu(activity,
                FilterFragment.this, FilterFragment.this, popupContainer, getCurrentMenu());
        PreviewPage page = getCurrentPage();
        if (page != null) {
            ((FilterMenu) filterMenu).setPage(page);
            updateMenuState(page.getFilterMenu());
        }

        popupContainer.post(new Runnable() {
            @Override
            public void run() {
                filterMenu.show(new FilterMenuController.FilterMenuCallback() {
                    @Override
                    public void onComplete() {
                        coverView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }


    /**
     * Loads the displayed image through Glide. The cache signature is the file's last-modified
     * time, so a file rewritten by an earlier edit is not served stale from the cache.
     */
    private void rotatePage() {
        DebugLog.log("onRotateClick: " + coverView.getVisibility());

        showProcessingDialog();
        final PreviewPage page = getCurrentPage();
        if (page != null) {
            Glide.with(EasyScannerApplication.getAppContext()).asBitmap().load(page.getDisplayUri()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE))
                    .apply(new RequestOptions().signature(new ObjectKey(String.valueOf(new File(page.getDisplayUri().getPath()).lastModified())))).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull final Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    // The image work runs on the processing handler. Only the dialog and the page
                    // reload go back to the UI thread.
                    EasyScannerApplication.getProcessingHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Mat captured = ImgUltils.bitmapToMat(bitmap);
                            // The page's existing rotation is applied first, so the stored corners
                            // and crop box line up with the image before cropping.
                            if (page.getRotation() != 0) {
                                DebugLog.log("onRotateClick0: " + page.getRotation());
                                captured = FilterManager.getInstance().rotate(captured, page.getRotation());
                            }
                            DebugLog.log("onRotateClick0");

                            // crop
                            Mat out = ImageTransform.cropPerspective(captured,
                                    ImageTransform.scaleCorners(page.getCorners(), page.getCropBox(), captured.size()), captured.size());

                            // free memory
                            captured.release();

                            DebugLog.log("onRotateClick1");

                            // rotate image
                            page.rotate90();
                            out = FilterManager.getInstance().rotate(out, 90.0);

                            // store rotated image as the original
                            Bitmap originalBitmap = ImgUltils.matToBitmap(out);
                            BitmapStorage.saveBitmap(originalBitmap, page.getOriginalUri());

                            // Apply filter to generate result
                            FilterManager.getInstance().setFilterParam(page.getFilterParam());
                            Bitmap resultBitmap = FilterManager.getInstance().applyFilter(out, page);
                            out.release();
                            DebugLog.log("onRotateClick3");
                            // FilterManager gets the new original as its source, so later filter
                            // previews start from the rotated image. The local bitmap is recycled
                            // after that hand-over.
                            FilterManager.getInstance().setSourceBitmap(originalBitmap, page.getFilterMenu());
                            FilterNative.recycle(originalBitmap);

                            // If there is no filtered result, only the dialog is closed and the
                            // result file is left as it was.
                            if (resultBitmap == null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProcessingDialog();
                                    }
                                });
                                return;
                            }
                            BitmapStorage.saveBitmap(resultBitmap, page.getResultUri());

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The reload runs on the UI thread after the rotated result
                                    // has been saved, so the page shows the new file.
                                    getCurrentFilterPage().reloadImage();
                                    hideProcessingDialog();
                                }
                            });

                            FilterNative.recycle(resultBitmap);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The ids come from the bottom bar, the cancel and done buttons and the outside layout.
        // Clicks on the overlays fall through to default.
        switch (v.getId()) {
            case R.id.cancelButton:
                onDiscard();
                break;
            case R.id.doneButton:
                saveAllPages();
                break;
            case R.id.outsideLayout:
                hideMenu();
                break;
            case R.id.filter_menu_crop:
                // The crop dialog goes through the background handler before returning to the UI
                // thread. Work already queued on that handler therefore runs before the dialog
                // opens.
                EasyScannerApplication.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                filterMenu.onCropTabSelected();
                                CropDialog cropDialog = new CropDialog(activity, getCurrentPage(), FilterFragment.this);
                                cropDialog.show();
                            }
                        });
                    }
                });

                break;
            case R.id.filter_menu_filters:
                highlightTab(filterIcon.getId());
                toggleToneMenu();
                break;
            case R.id.filter_menu_more:
                highlightTab(moreIcon.getId());
                filterMenu.onMoreTabSelected();
               // When the filter menu is open, the more popup waits for the menu's hide callback,
               // so the two never show at the same time.
               if (filterMenu.isShowing()) {
                   filterMenu.hide(new FilterMenuController.FilterMenuCallback() {
                       @Override
                       public void onComplete() {
                           morePopup.show();
                       }
                   });
               } else {
                   morePopup.show();
               }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the filter tab to its normal colour, because closing the menu from outside leaves no
     * tab active, and hides the outside layout and the menu.
     */
    void hideMenu() {
        outsideLayout.setVisibility(View.GONE);
        DrawableCompat.setTint(DrawableCompat.wrap(filterIcon.getDrawable()).mutate(), ContextCompat.getColor(activity, R.color.menu_normal_ic));
        filterText.setTextColor(ContextCompat.getColor(activity, R.color.menu_normal_ic));

        filterMenu.hide(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is stored only when the context is an Activity. The cast then requires it
        // to be a PagePreviewBaseActivity.
        if (context instanceof Activity) {
            activity = (PagePreviewBaseActivity) context;
        }
    }

    @Override
    public void onCropChanged() {
        // the new crop is shown, written when the page is left and previewed from
        PreviewPage page = getCurrentPage();
        // The current page's result file is decoded into currentBitmap. It is shown at once, and
        // needsRefresh makes onPageSelected write it when the page is left.
        currentBitmap = BitmapFactory.decodeFile(page.getResultUri().getPath());
        setSeekbarBitmap(currentBitmap);
        needsRefresh = true;
        // The filter is re-initialised with the page's new crop box, so lastInitPageIndex is set
        // to this page to keep toggleToneMenu from initialising it again.
        lastInitPageIndex = pageViewPager.getCurrentItem();
        FilterManager.getInstance().initFilter(page.getOriginalUri(), page.getFilterMenu(), page.getCropBox(), null);
    }


    @Override
    public void onFilterMenuSelected(FilterManager.MENU menu) {
        // The loading overlay stays until onFilterValueChanged delivers the filtered result.
        showLoading();

        needsRefresh = true;
        // Tells FilterSettings which filter was picked. TEXT has no case here and skips this step.
        switch (menu) {
            case ORIGINAL:
                FilterSettings.getInstance().onOriginalSelected(getContext());
                break;
            case AUTO:
                FilterSettings.getInstance().onAutoSelected(getContext());
                break;
            case MAGIC_COLOR:
                FilterSettings.getInstance().onMagicColorSelected(getContext());
                break;
            case WHITE_COLOR:
                FilterSettings.getInstance().onWhiteColorSelected(getContext());
                break;
            case PHOTOCOPY:
                FilterSettings.getInstance().onPhotocopySelected(getContext());
                break;
            case BW:
                FilterSettings.getInstance().onBwSelected(getContext());
                break;
            case LIGHTEN:
                FilterSettings.getInstance().onLightenSelected(getContext());
                break;
            case GRAY:
                FilterSettings.getInstance().onGraySelected(getContext());
                break;
        }

        PreviewPage page = getCurrentPage();
        // Page settings change only when the filter actually changes. Picking the page's current
        // filter again leaves brightness and tones as they are.
        if (page != null && menu != page.getFilterMenu()) {
            // When switching to TEXT, the previous filter and brightness are passed to setFilter
            // before they are overwritten below.
            if (menu == FilterManager.MENU.TEXT) {
                page.setFilter(page.getFilterMenu(), page.getBrightness());
            }
            page.setFilterMenu(menu);
            // A new filter starts with brightness 20 for TEXT and 50 for every other filter.
            // Contrast, saturation and warmth are reset to 50.
            page.setBrightness(menu == FilterManager.MENU.TEXT ? 20 : 50);
            page.setContrast(50);
            page.setSaturation(50);
            page.setWarmth(50);
        }

        updateMenuState(menu);
    }

    @Override
    public void onFilterLevelChanged(FilterManager.MENU menu, int level) {
        showLoading();
    }

    @Override
    public void onFilterPreviewReady(FilterManager.MENU menu, final int level, final Bitmap bitmap) {
		// The menu's level is set on the UI thread. The preview bitmap is only displayed;
		// currentBitmap and needsRefresh are not changed, so this bitmap is not what
		// onPageSelected writes.
		if (filterMenu!= null && filterMenu instanceof FilterMenu) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((FilterMenu) filterMenu).setLevel(level);
				}
			});
		}
        setSeekbarBitmap(bitmap);
    }

    @Override
    public void onFilterReset() {
    }

    @Override
    public void onToneChanged(FilterManager.TONE tone, int value, Bitmap bitmap) {
        setSeekbarBitmap(bitmap);
    }

    /**
     * Runnables are silently dropped while the fragment has no activity.
     */
    void runOnActivity(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    public void setSeekbarBitmap(final Bitmap bitmap) {
        // The page fragment is looked up when the runnable runs on the UI thread, not when it is
        // posted. The bitmap therefore goes to whatever page is current at that moment.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                FilterPageFragment filterPageFragment = getCurrentFilterPage();
                DebugLog.log("Seekbar progress set bitmap: ");
                if (filterPageFragment != null) {
                    DebugLog.log("Seekbar progress set bitmap: ");
                    filterPageFragment.setPreviewBitmap(bitmap);
                }
            }
        });
    }

    @Override
    public void onApplyAllPrompt(boolean show, final int level) {
        // With show set to false nothing happens. Otherwise the current page's filter is turned
        // into a display name, with AUTO as the default, and the user is asked to confirm.
        if (show) {
            int filterName = R.string.auto;
            switch (getCurrentPage().getFilterMenu()) {
                case ORIGINAL:
                    filterName = R.string.original;
                    break;
                case AUTO:
                    break;
                case MAGIC_COLOR:
                    filterName = R.string.magic;
                    break;
                case WHITE_COLOR:
                    filterName = R.string.white;
                    break;
                case PHOTOCOPY:
                    filterName = R.string.photocopy;
                    break;
                case BW:
                    filterName = R.string.BW;
                    break;
                case LIGHTEN:
                    filterName = R.string.lighten;
                    break;
                case GRAY:
                    filterName = R.string.gray;
                    break;
                case TEXT:
                    filterName = R.string.text;
                    break;
            }
            new AlertPopup(getContext())
                    .setIcon(R.drawable.popup_apply_all)
                    .setMessage(getString(R.string.apply_filter_s_to_all_pages, activity.getString(filterName).toLowerCase()))
                    .setListener(new AlertPopup.AlertPopupListener() {
                        @Override
                        public void onConfirm() {
                            // Confirming applies the filter to every page at the level from the
                            // prompt. Cancelling unticks the apply-all check in the menu.
                            applyFilterToAllPages(level);
                        }

                        @Override
                        public void onDismiss() {
                        }

                        @Override
                        public void onCancel() {
                            if (filterMenu != null && filterMenu instanceof FilterMenu) {
                                ((FilterMenu) filterMenu).setApplyAllChecked(false);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Confirming closes the activity without saving any edits. Dismissing or cancelling keeps
     * editing.
     */
    @Override
    public void onDiscard() {
        new AlertPopup(activity)
                .setIcon(R.drawable.popup_discard)
                .setMessage(getString(R.string.discard_all_edited_documents))
                .setListener(new AlertPopup.AlertPopupListener() {
                    @Override
                    public void onConfirm() {
                        if (activity != null) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    void applyFilterToAllPages(final int level) {
        // The progress dialog and the processing task both need a fragment manager. Without one
        // nothing is applied.
        final ProgressDialogFragment progress = ProgressDialogFragment.newInstance(getString(R.string.applying_filter));
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            progress.show(manager, "applying_filter");
            EasyScannerApplication.getProcessingHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The filter is read from the current page when the task runs on the
                    // processing thread, and every page then gets that filter and level.
                    final FilterManager.MENU selected = getCurrentMenu();
                    int i = 0;
                    for (PreviewPage page : getPages()) {
                        page.setFilterMenu(selected);
                        page.setBrightness(level);

                        // A page whose filter produced no bitmap keeps its old result file, but
                        // its filter and level are still updated.
                        Bitmap effect = FilterManager.getInstance().applyFilterToBitmap(page.loadBitmap(), selected, level);
                        if (effect != null) {
                            BitmapStorage.saveBitmap(effect, page.getResultUri());
                            DebugLog.log("processUri effect: " + effect.getWidth() + ", " + effect.getHeight());
                        }
                        final int finalI = i;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress is 1-based. For example, with three pages the dialog
                                // shows 1, 2 and then 3 of 3.
                                progress.setProgress(finalI + 1, getPages().size());
                            }
                        });
                        i++;
                    }
                    // The per-page work used FilterManager for every page, so it is re-initialised
                    // for the page on screen before editing resumes.
                    PreviewPage page = getCurrentPage();
                    if (page != null) {
                        FilterManager.getInstance().initFilter(page.getOriginalUri(), page.getFilterMenu(), page.getCropBox(), null);

                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateMenuState(getCurrentMenu());
                            // Only fragments the adapter has registered are reloaded. Pages
                            // without a live fragment load their new result when they are created.
                            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                                FilterPageFragment filterPageFragment = ((FilterPageFragment) pagerAdapter.getRegisteredFragment(i));
                                if (filterPageFragment != null) {
                                    filterPageFragment.reloadImage();
                                }
                            }

                            progress.dismissAllowingStateLoss();
                        }
                    });
                }
            });
        }
    }


    @Override
    public void onPageAction() {
        // Reloads the page on screen after a page action reported by the more popup.
        getCurrentFilterPage().reloadImage();
    }

    FilterManager.MENU getCurrentMenu() {
        PreviewPage page = getCurrentPage();
        // AUTO is returned when there is no current page, for example when the page list is empty.
        return page == null ? FilterManager.MENU.AUTO : page.getFilterMenu();
    }

    @Override
    public void onFilterValueChanged(FilterManager.MENU menu, int level, Bitmap bitmap) {
        // The bitmap becomes the pending edit that onPageSelected writes when the page is left.
        // The page keeps the filter and level so they can be restored later.
        setSeekbarBitmap(bitmap);
        currentBitmap = bitmap;
        PreviewPage page = getCurrentPage();
        if (page == null) {
            return;
        }
        DebugLog.log("Set menu level for page " + pageViewPager.getCurrentItem() + " menu = " + menu + " value = " + level);
        page.setFilterMenu(menu);
        page.setBrightness(level);

        // Ends the loading overlay started in onFilterMenuSelected or onFilterLevelChanged. It is
        // reached only when a current page exists.
        hideLoading();
    }

    @Override
    public void onToneValueChanged(FilterManager.TONE tone, int level, Bitmap bitmap) {
        setSeekbarBitmap(bitmap);
        // Like a filter change, the bitmap becomes the pending edit for the page. The level is
        // stored in the page field that the switch selects for this tone; other tones leave the
        // page unchanged.
        currentBitmap = bitmap;
        PreviewPage page = getCurrentPage();
        if(page == null) {
            return;
        }
        switch (tone) {
            case BRIGHTNESS:
                page.setContrast(level);
                break;
            case CONTRAST:
                page.setSaturation(level);
                break;
            case SATURATION:
                page.setWarmth(level);
                break;
        }
    }

    @Override
    public void onReorderClick() {
        openReorder();
    }

    @Override
    public void onDeleteClick() {
        new AlertPopup(activity)
                .setIcon(R.drawable.popup_delete)
                .setMessage(getString(R.string.do_you_want_to_delete_page, pageViewPager.getCurrentItem() + 1))
                .setListener(new AlertPopup.AlertPopupListener() {
                    @Override
                    public void onConfirm() {

                       int numberOfPage =  getPages().size();
                       // Deleting the only page releases FilterManager and closes the activity
                       // instead of leaving an empty pager.
                       if(numberOfPage == 1) {
                           FilterManager.getInstance().release();
                           activity.finish();
                           return;
                       }

                        int currentItem = pageViewPager.getCurrentItem();
                        // The page is removed from the list the activity returns. That same list
                        // is then given back to the adapter.
                        getPages().remove(currentItem);
                        // The deleted page's edit is not written to the page that takes its place.
                        needsRefresh = false;
                        pagerAdapter.setPages(getPages());
                        // After a deletion the pager returns to the first page. lastPage,
                        // lastInitPageIndex and FilterManager are all reset to it.
                        pageViewPager.setCurrentItem(0);
                        PreviewPage page = getCurrentPage();
                        if (page != null) {
                            lastInitPageIndex = 0;
                            lastPage = getPages().get(0);
                            DebugLog.log("set last page to: " + lastPage.getPageIndex());
                            FilterManager.getInstance().initFilter(page.getOriginalUri(), page.getFilterMenu(),
                                    page.getCropBox(), null);
                        }
                        pageNumText.setText(getString(R.string.page_num_d, pageViewPager.getCurrentItem() + 1, pagerAdapter.getCount()));

                        // Dropping to one page switches the more popup to single-page mode,
                        // matching onViewCreated.
                        if (getPages().size() == 1 && morePopup != null) {
                            morePopup.setSinglePageMode();
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    @Override
    public void onMenuDismissed() {

    }

    @Override
    public void onRotateRequest() {
        // Goes through the background handler and then the UI thread, like the crop tab, so queued
        // background work runs before the rotation starts.
        EasyScannerApplication.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rotatePage();
                    }
                });
            }
        });
    }

    @Override
    public void onFilterTabClick() {
        // Does the same as tapping the filter tab in the bottom bar.
        highlightTab(filterIcon.getId());
        toggleToneMenu();
    }

    /**
     * Hides the filter menu if it is open. Otherwise it opens the menu, first re-initialising
     * FilterManager when it was last set up for another page.
     */
    void toggleToneMenu() {
        DebugLog.log("currentMenu = " + currentMenu);
        filterMenu.onFilterTabSelected();

        if (filterMenu.isShowing()) {
            DebugLog.log("filter menu is showing --> hide and show tone menu");
            // The cover view blocks touches while the hide animation runs and is removed in the
            // completion callback.
            coverView.setVisibility(View.VISIBLE);
            DrawableCompat.setTint(DrawableCompat.wrap(filterIcon.getDrawable()).mutate(), ContextCompat.getColor(activity, R.color.menu_normal_ic));
            filterText.setTextColor(ContextCompat.getColor(activity, R.color.menu_normal_ic));
            filterMenu.hide(new FilterMenuController.FilterMenuCallback() {
                @Override
                public void onComplete() {
                    coverView.setVisibility(View.GONE);
                }
            });
        } else {
            DebugLog.log("filter menu is hiding: lastInitFilterPageIndex = " + lastInitPageIndex + " vs current = " + pageViewPager.getCurrentItem());
            // A mismatch means the user swiped to another page since FilterManager was
            // initialised. The page's parameters and source are loaded again, and the menu is
            // rebuilt for that page.
            if (lastInitPageIndex != pageViewPager.getCurrentItem()) {
                coverView.setVisibility(View.VISIBLE);
                PreviewPage page = getCurrentPage();
                if (page != null) {
                    DebugLog.log("Start ini filter with current uri");
                    lastInitPageIndex = pageViewPager.getCurrentItem();
                    FilterManager.getInstance().setFilterParam(page.getFilterParam());

                    FilterManager.getInstance().initFilter(page.getOriginalUri(), page.getFilterMenu(), page.getCropBox(), null);
                }
                showFilterMenu();
            } else {
                // The same page is still loaded, so the existing menu is shown again without
                // re-initialising.
                outsideLayout.setVisibility(View.VISIBLE);
                filterMenu.show(null);
            }
        }
    }

    void openReorder() {
        ArrayList<Uri> pageList = new ArrayList<>();
        for (PreviewPage previewPage : getPages()) {
            // The reorder screen gets the result files, which are the images with filters already
            // applied.
            pageList.add(previewPage.getResultUri());
        }

        Intent intent = new Intent(activity, ReorderActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_PAGE_URI_LIST", pageList);
        // Request code 1 is what onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data != null) {
                final ArrayList<Integer> pageOrder = data.getIntegerArrayListExtra("PAGES_ORDER");
                // The order is a list of old positions, applied only when its size matches the
                // page count. For example, [2, 0, 1] on three pages gives old page 2, then old
                // page 0, then old page 1.
                if (pageOrder != null && pageOrder.size() == getPages().size()) {
                    DebugLog.log("gen new pages list base on new order");
                    ArrayList<PreviewPage> newPages = new ArrayList<>();
                    for (int index : pageOrder) {
                        // getPages still returns the old order here, because the activity only
                        // receives the new list after the loop.
                        newPages.add(getPages().get(index));
                    }
                    activity.setPages(newPages);
                    pagerAdapter.setPages(newPages);
                    // After reordering the pager goes back to the first page, and FilterManager is
                    // initialised for it.
                    pageViewPager.setCurrentItem(0, true);
                    PreviewPage page = getPages().get(0);
                    if (page != null) {
                        FilterManager.getInstance().initFilter(page.getOriginalUri(), page.getFilterMenu(), page.getCropBox(), null);
                    }
                }
            }
        }
    }

    void saveAllPages() {
        if (getPages().size() > 1) {
            // The multi-page preparation runs only when more than one page is being saved.
            DocumentSaver.prepareMultiPageSave();
        }

        final ProgressDialogFragment progress = ProgressDialogFragment.newInstance(getString(R.string.saving_page));
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            progress.show(manager, "saving_pages");
        }
        final Intent serviceIntent = new Intent(activity, FilterService.class);
        final Bundle bundle = new Bundle();

        // The pages are handed to the application before the save task runs, so later steps can
        // read them from there.
        EasyScannerApplication.setPreviewPages(getPages());

        EasyScannerApplication.getSaveHandler().post(new Runnable() {
            @Override
            public void run() {
                Bundle arguments = getArguments();
                // With no arguments, the action defaults to 2 (create a new document) and
                // actionFrom defaults to 1.
                int action = arguments == null ? 2 : arguments.getInt("KEY_ACTION", 2);
                int actionFrom = arguments != null ? arguments.getInt("KEY_ACTION_NEW_FROM", 1) : 1;

                DebugLog.log("saveAllPages mIntentAction: " + action);
                DebugLog.log("saveAllPages mIntentActionFrom: " + actionFrom);
                Document document = null;
                switch (action) {
                    case 1:
                        // Action 1 can only come from the arguments, because null arguments give
                        // 2, so arguments is non-null here. An empty document id creates a new
                        // child; otherwise the existing document is looked up.
                        final String docId = arguments.getString("KEY_DOCUMENT_ID");
                        if (TextUtils.isEmpty(docId)) {
                            try {
                                document = DocumentManager.getInstance().getRootDocument().createChild(2, null, null, null);
                            } catch (IOException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else {
                            document = DocumentManager.getInstance().getRootDocument().findById(docId);
                        }
                        break;
                    case 2:
                        try {
                            document = DocumentManager.getInstance().getRootDocument().createChild(2, null, null, null);
                        } catch (IOException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                // If no document was found or created, the activity closes without saving.
                if (document == null) {
                    activity.finish();
                    return;
                }
                bundle.putString("DOC_ID", document.getId());
                final ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < getPages().size(); i++) {
                    final Document savedDocument = document;
                    final int pageIndex = i;
                    // Each page gets its own task on the processing handler, which creates a child
                    // of type 3 in the document and adds its id to the shared list.
                    EasyScannerApplication.getProcessingHandler().post(new Runnable() {
                        public void run() {
                            try {
                                FileConfig fc = new FileConfig();
                                Document resultDocument = savedDocument.createChild(3, null, null, fc);

                                if (resultDocument != null) {
                                    list.add(resultDocument.getId());
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            progress.setProgress(pageIndex + 1, getPages().size());
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Only the task for the last index starts the hand-off, and it reads
                            // the page count again when it runs.
                            if (pageIndex == getPages().size() - 1) {
                                // The Handler is created on the processing thread and uses its
                                // looper. The runnable waits 100 ms and then moves to the UI
                                // thread.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                progress.dismissAllowingStateLoss();
                                                Intent intent = new Intent(activity, PageListActivity.class);
                                                intent.putExtra("INTENT_KEY_DOCUMENT_ID", savedDocument.getId());
                                                intent.putStringArrayListExtra("INTENT_KEY_ADD_NEW_PAGE_ID_LIST", list);

                                                intent.putExtra("INTENT_KEY_START_ACTIVITY_FROM", 1);
                                                // CLEAR_TOP removes any activities above an existing
                                                // PageListActivity before the document's page list
                                                // is shown.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);

                                                activity.finish();

                                                Bundle arguments = getArguments();
                                                int action = arguments != null ? arguments.getInt("KEY_ACTION", 2) : 2;
                                                int actionFrom = arguments != null ? arguments.getInt("KEY_ACTION_NEW_FROM", 1) : 1;
                                                // The action values are read from the arguments
                                                // again with the same defaults and passed to
                                                // FilterService, together with the document id and
                                                // the new page ids.
                                                bundle.putInt("KEY_ACTION", action);
                                                bundle.putInt("KEY_ACTION_NEW_FROM", actionFrom);
                                                bundle.putStringArrayList("PAGE_ID_LIST", list);
                                                serviceIntent.putExtras(bundle);
                                                activity.startService(serviceIntent);
                                            }
                                        });
                                    }
                                }, 100);
                            }
                        }
                    });
                }
            }
        });
    }

}
