/*
 * Builds a dialog whose message is loading_reward_video_d formatted with the current count. It
 * keeps the last dialog created so that setProgress rewrites its message in place.
 */
package com.jalvanor.scanner.control.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.jalvanor.scanner.R;

/**
 * A dialog that counts down the seconds left to wait; setProgress updates a created dialog too.
 */
public class ProgressDialogBuilder {
    private final Context context;
    private AlertDialog dialog;
    private int progress;

    public ProgressDialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Before create, only the stored value changes, and create uses it. A second create redirects
     * later updates to the new dialog.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (dialog != null) {
            dialog.setMessage(getMessage());
        }
    }

    private String getMessage() {
        return context.getString(R.string.loading_reward_video_d, progress);
    }

    public Dialog create() {
        dialog = new AlertDialog.Builder(context).setMessage(getMessage()).create();
        return dialog;
    }
}
