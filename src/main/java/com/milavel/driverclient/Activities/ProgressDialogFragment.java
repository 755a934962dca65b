/*
 * Supplies an indeterminate progress dialog with a fixed loading message, built fresh each time
 * the fragment creates its dialog.
 */
package com.milavel.driverclient.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress shown while the service catalog loads.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, so the dialog shows activity without any progress value.
        dialog.setIndeterminate(true);
        dialog.setMessage("Загрузка");
        return dialog;
    }
}
