/*
 * Creates, without showing, a platform AlertDialog with the last message set and an OK button that
 * only closes it.
 */
package com.jalvanor.scanner.control.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * A dialog with a message and an OK button.
 */
public class MessageDialogBuilder {
    private final Context context;
    private String message;

    public MessageDialogBuilder(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Each call builds a new dialog, and the caller has to show it.
     */
    public Dialog create() {
        return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
    }
}
