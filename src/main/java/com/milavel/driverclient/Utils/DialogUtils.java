/*
 * Helpers for alert dialogs and a shared progress dialog fragment. YesNoDialog builds its dialog
 * through getDialog and shows it. OkDialog shows a non-cancelable one-button alert and prints,
 * rather than throws, any exception from building or showing it. showLoadingDialog and
 * hideLoadingDialog both find the progress fragment by the tag "ProgressDialogFragment", so they
 * add it at most once and remove exactly that one.
 */
package com.milavel.driverclient.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

import com.milavel.driverclient.Activities.ProgressDialogFragment;

public class DialogUtils {

    public static void YesNoDialog(Context ctx, String text, DialogInterface.OnClickListener onClickListener) {
        // Fixed button labels, and the dialog can be cancelled with back.
        Dialog alert = getDialog(ctx, text, "Да", "Нет", true, onClickListener);
        alert.show();
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. The dialog is returned without being shown.
     */
    public static Dialog getDialog(Context ctx, String text, String yesStr, String noStr, boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(text)
                .setCancelable(cancelable)
                .setPositiveButton(yesStr, onClickListener)
                .setNegativeButton(noStr, onClickListener);

        return builder.create();
    }

    public static void OkDialog(Context ctx, String text) {
        // With a null listener, the button only dismisses the alert.
        OkDialog(ctx, text, null);
    }

    public static void OkDialog(Context ctx, String text, DialogInterface.OnClickListener onClickListener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton("O\u041a", onClickListener);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void showLoadingDialog(FragmentManager fm) {
        try {
            ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialogFragment");

            // Checking the tag first keeps repeated calls from stacking spinners.
            // commitAllowingStateLoss lets this run after onSaveInstanceState without throwing,
            // but the add can then be lost on restore.
            if (dialog == null) {
                dialog = ProgressDialogFragment.newInstance();
                dialog.setCancelable(false);
                fm.beginTransaction().add(dialog, "ProgressDialogFragment").commitAllowingStateLoss();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void hideLoadingDialog(FragmentManager fm) {
        try {
            ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialogFragment");
            // Does nothing when no progress fragment is found.
            if (dialog != null)
                fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
