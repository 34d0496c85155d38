/*
 * Wraps a horizontal ProgressDialog in a DialogFragment, taking its message from the "title"
 * argument that newInstance stores.
 */
package com.jalvanor.scanner.control.ui.camera.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A dialog with a title and a bar that counts the pages done.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * The title goes in the arguments bundle so it is still there when the fragment is recreated.
     */
    public static ProgressDialogFragment newInstance(String title) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("title"));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        // Set on the fragment, so neither back nor an outside tap closes the dialog.
        setCancelable(false);
        return dialog;
    }

    /**
     * Does nothing before the dialog exists or after it is gone. Max is set first so progress is
     * measured against the new total; e.g. (3, 5) shows three fifths.
     */
    public void setProgress(int progress, int max) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setMax(max);
            dialog.setProgress(progress);
        }
    }
}
