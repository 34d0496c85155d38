/*
 * Builds a bottom panel in code with one button per filter, a level bar, one bar per tone and an
 * "apply to all pages" check box, and adds it to or removes it from the given container. Button
 * taps and user level changes go straight to FilterMenuListener. Renders are posted to the
 * application's processing handler, where the shared FilterManager makes them and hands the bitmap
 * to FilterMenuListener or SeekbarValueListener. The setters move the controls to a page's state
 * without firing those listeners back.
 */
package com.jalvanor.scanner.control.ui.filter.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.sdk.filter.FilterManager;
import com.jalvanor.scanner.sdk.filter.seekbar.SeekbarListener;
import com.jalvanor.scanner.sdk.filter.seekbar.SeekbarValueListener;

/**
 * The filter menu: a button per filter, the level of the chosen one, the three tones and "apply to
 * all pages". Previews are made on the processing thread and handed to the listeners from there.
 */
public class FilterMenu implements FilterMenuController {
    /**
     * Indexed by MENU ordinal, so it must keep the enum's order with one entry per value; a MENU
     * value past its end would throw while the buttons are built.
     */
    private static final int[] NAMES = {R.string.original, R.string.auto, R.string.magic, R.string.white,
            R.string.photocopy, R.string.BW, R.string.lighten, R.string.gray, R.string.text};

    public interface FilterMenuListener extends SeekbarListener {
        void onFilterMenuSelected(FilterManager.MENU menu);

        void onFilterLevelChanged(FilterManager.MENU menu, int level);

        void onFilterPreviewReady(FilterManager.MENU menu, int level, Bitmap bitmap);

        void onFilterReset();

        void onApplyAllPrompt(boolean show, int level);

        void onFilterTabClick();

        void onPageAction();
    }

    private final FilterMenuListener listener;
    private final SeekbarValueListener valueListener;
    private final RelativeLayout container;
    private final LinearLayout menuView;
    private final LinearLayout buttons;
    private final SeekBar levelBar;
    private final CheckBox applyAll;
    /**
     * The filter whose button shows as selected and whose level the level bar reports; a button
     * tap alone does not change it, since selectFilter only reports the choice.
     */
    private FilterManager.MENU selected;
    /**
     * Null until setPage; while null, selectFilter uses the level FilterManager remembers for the
     * filter instead of the page's brightness.
     */
    private PreviewPage page;

    public FilterMenu(Context context, FilterMenuListener listener, SeekbarValueListener valueListener,
                      RelativeLayout container, FilterManager.MENU selected) {
        this.listener = listener;
        this.valueListener = valueListener;
        this.container = container;
        this.selected = selected;
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.VERTICAL);
        menuView.setBackgroundResource(R.color.menu_background);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        buttons = new LinearLayout(context);
        scroll.addView(buttons);
        menuView.addView(scroll);
        // Each button carries its MENU value as a tag so setSelectedMenu can match it later.
        for (final FilterManager.MENU menu : FilterManager.MENU.values()) {
            Button button = new Button(context);
            button.setText(NAMES[menu.ordinal()]);
            button.setTag(menu);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter(menu);
                }
            });
            buttons.addView(button);
        }
        levelBar = new SeekBar(context);
        // Matches FilterManager's level range of 0 to 100.
        levelBar.setMax(100);
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are reported, so setLevel from setPage does not echo back as a
                // level change.
                if (fromUser) {
                    FilterMenu.this.listener.onFilterLevelChanged(FilterMenu.this.selected, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rendering waits for release, giving one preview per drag; it goes only to
                // valueListener because selectedNow is false.
                preview(FilterMenu.this.selected, seekBar.getProgress(), false);
            }
        });
        menuView.addView(levelBar);
        for (final FilterManager.TONE tone : FilterManager.TONE.values()) {
            SeekBar toneBar = new SeekBar(context);
            toneBar.setMax(100);
            // Tones start at 50, where FilterManager.tone leaves the image unchanged; brightness
            // at 75, for example, adds (75 - 50) * 2 = 50 to every channel.
            toneBar.setProgress(50);
            toneBar.setContentDescription(tone.name());
            toneBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Each drag step posts a render for listener.onToneChanged; the processing
                        // handler runs them one at a time in posted order.
                        tone(tone, progress, false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the final value goes to valueListener instead of the drag
                    // listener.
                    tone(tone, seekBar.getProgress(), true);
                }
            });
            menuView.addView(toneBar);
        }
        applyAll = new CheckBox(context);
        applyAll.setText(R.string.apply_to_all_pages);
        menuView.addView(applyAll);
        // Goes through setApplyAllChecked so the check-box listener gets attached;
        // applyAllListener is already set here because field initializers run before the
        // constructor body.
        setApplyAllChecked(false);
        // Marks the starting filter's button.
        setSelectedMenu(selected);
    }

    private final CompoundButton.OnCheckedChangeListener applyAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reports the new checked state together with the level bar's current position.
            listener.onApplyAllPrompt(isChecked, levelBar.getProgress());
        }
    };

    void selectFilter(FilterManager.MENU menu) {
        listener.onFilterMenuSelected(menu);
        // With a page whose brightness is 30, tapping BW previews BW at 30; with no page it uses
        // FilterManager.getLevel, which is 50 for a filter never set and 20 for TEXT.
        int level = page != null ? page.getBrightness() : FilterManager.getInstance().getLevel(menu);
        preview(menu, level, true);
    }

    private void preview(final FilterManager.MENU menu, final int level, final boolean selectedNow) {
        // Renders run one at a time in posted order on the processing thread, and both callbacks
        // are made there, not on the UI thread.
        EasyScannerApplication.getProcessingHandler().post(new Runnable() {
            @Override
            public void run() {
                // FilterManager.preview makes menu the processed filter unless it is TEXT, stores
                // the level and returns the bitmap, or null when no source is loaded.
                Bitmap bitmap = FilterManager.getInstance().preview(menu, level);
                // Only a tap through selectFilter reports onFilterPreviewReady; a level-bar
                // release reports to valueListener alone.
                if (selectedNow) {
                    listener.onFilterPreviewReady(menu, level, bitmap);
                }
                valueListener.onFilterValueChanged(menu, level, bitmap);
            }
        });
    }

    private void tone(final FilterManager.TONE tone, final int value, final boolean done) {
        EasyScannerApplication.getProcessingHandler().post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = FilterManager.getInstance().tone(tone, value);
                if (done) {
                    valueListener.onToneValueChanged(tone, value, bitmap);
                } else {
                    listener.onToneChanged(tone, value, bitmap);
                }
            }
        });
    }

    public void setPage(PreviewPage page) {
        this.page = page;
        // page must not be null; this moves only the bar, which reports nothing because the change
        // is not from the user.
        setLevel(page.getBrightness());
    }

    public void setSelectedMenu(FilterManager.MENU menu) {
        selected = menu;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Enum values are single instances, so == on the tag is enough; every other button is
            // cleared.
            buttons.getChildAt(i).setSelected(buttons.getChildAt(i).getTag() == menu);
        }
    }

    public void setLevel(int level) {
        levelBar.setProgress(level);
    }

    public void setAllPagesSelected(boolean selected) {
        setApplyAllChecked(selected);
    }

    public void setApplyAllChecked(boolean checked) {
        // The listener is detached while the state is set so a programmatic change does not call
        // onApplyAllPrompt, then attached again.
        applyAll.setOnCheckedChangeListener(null);
        applyAll.setChecked(checked);
        applyAll.setOnCheckedChangeListener(applyAllListener);
    }

    @Override
    public void show(FilterMenuCallback callback) {
        // The guard keeps menuView from being added twice, which Android refuses for a view that
        // already has a parent.
        if (!isShowing()) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Full width and pinned to the container's bottom edge.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            container.addView(menuView, params);
        }
        // The callback runs right away, whether or not the panel was already showing, since
        // nothing is animated.
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public void hide(FilterMenuCallback callback) {
        container.removeView(menuView);
        // As in show, the callback runs at once.
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public boolean isShowing() {
        // The panel counts as showing whenever it is attached to a parent.
        return menuView.getParent() != null;
    }

    /** The crop dialog takes the screen: the menu goes. */
    @Override
    public void onCropTabSelected() {
        hide(null);
    }

    @Override
    public void onFilterTabSelected() {
    }

    @Override
    public void onMoreTabSelected() {
    }
}
