/*
 * Builds a fresh PopupMenu at the anchor on each show call, with rotate, reorder unless
 * single-page mode is on, and delete, and passes the chosen item and the dismissal on to
 * MorePopupListener.
 */
package com.jalvanor.scanner.control.ui.filter.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.jalvanor.scanner.R;

/**
 * The "more" menu of the filter screen: rotate, reorder and delete the current page. With a single
 * page there is nothing to reorder.
 */
public class MorePopup {
    private final Context context;
    private final MorePopupListener listener;
    private final View anchor;
    /**
     * Once setSinglePageMode sets this, it stays on for this instance, since nothing clears it.
     */
    private boolean singlePage = false;

    public interface MorePopupListener {
        void onRotateRequest();

        void onReorderClick();

        void onDeleteClick();

        void onDiscard();

        void onMenuDismissed();
    }

    public MorePopup(Context context, MorePopupListener listener, View anchor) {
        this.context = context;
        this.listener = listener;
        this.anchor = anchor;
    }

    public void setSinglePageMode() {
        singlePage = true;
    }

    public void show() {
        PopupMenu popup = new PopupMenu(context, anchor);
        Menu menu = popup.getMenu();
        // The string resource ids double as item ids so the click handler can tell the items
        // apart; the order values keep rotate, reorder and delete in that sequence.
        menu.add(Menu.NONE, R.string.rotate, 0, R.string.rotate);
        if (!singlePage) {
            menu.add(Menu.NONE, R.string.reorder, 1, R.string.reorder);
        }
        menu.add(Menu.NONE, R.string.delete, 2, R.string.delete);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.string.rotate) {
                    listener.onRotateRequest();
                } else if (item.getItemId() == R.string.reorder) {
                    listener.onReorderClick();
                } else {
                    listener.onDeleteClick();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Reported each time the popup closes.
                listener.onMenuDismissed();
            }
        });
        popup.show();
    }
}
