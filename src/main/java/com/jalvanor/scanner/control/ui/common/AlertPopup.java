/*
 * Builds and shows a platform AlertDialog from an icon, a message and a listener set through
 * chained setters. OK calls onConfirm and Cancel calls onCancel, each followed by onDismiss when
 * the dialog closes; back or an outside tap gives onDismiss alone.
 */
package com.jalvanor.scanner.control.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A prompt with an icon and a message: OK confirms, Cancel cancels, and the listener is told when it
 * goes away either way.
 */
public class AlertPopup {
    private final Context context;
    /**
     * Stays 0 unless setIcon is called, in which case the dialog shows no icon.
     */
    private int icon;
    private String message;
    /**
     * Must be set before show; if it is null, any button press or dismissal throws
     * NullPointerException.
     */
    private AlertPopupListener listener;

    public interface AlertPopupListener {
        void onConfirm();

        void onDismiss();

        void onCancel();
    }

    public AlertPopup(Context context) {
        this.context = context;
    }

    /**
     * Returns this so calls chain, e.g. new
     * AlertPopup(c).setIcon(i).setMessage(m).setListener(l).show().
     */
    public AlertPopup setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public AlertPopup setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertPopup setListener(AlertPopupListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Each call builds a new dialog from the current fields, and no handle to it is kept.
     */
    public void show() {
        new AlertDialog.Builder(context)
                .setIcon(icon)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onDismiss();
                    }
                })
                .show();
    }
}
