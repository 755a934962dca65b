/*
 * Non-cancelable dialog telling the driver that the app stops unless GPS is turned on. The
 * positive button opens the system location settings through the host activity. The negative
 * button opens MenuActivity's exit dialog: confirming exits, declining goes back through
 * MenuActivity.checkGPSState. The host activity is captured in onAttach and used by those
 * MenuActivity calls.
 */
package com.milavel.driverclient.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.milavel.driverclient.Activities.UtilActivities.BasicActivity;
import com.milavel.driverclient.Utils.DialogUtils;

public class GPSDialogFragment extends DialogFragment {

    /**
     * Request code used by the host activity when it opens the location settings screen.
     */
    public static final int ACTION_LOCATION_SOURCE_SETTINGS_RESULT = 99;
    public static final String TAG_NAME = "GPSDialogFragment";
    /**
     * Set in onAttach; the exit and GPS-check calls depend on it.
     */
    private BasicActivity currentActivity;


    public static GPSDialogFragment newInstance() {
        Bundle args = new Bundle();
        GPSDialogFragment fragment = new GPSDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity context = this.getActivity();
        Dialog dialog = DialogUtils.getDialog(context,
                "Работа приложения будет остановлена, вам необходимо включить GPS приемник",
                "Включить",
                "Выйти",
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE){
                            // The intent is started from the activity, not the fragment, so the
                            // result goes to the activity's onActivityResult with code 99.
                            context.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTION_LOCATION_SOURCE_SETTINGS_RESULT);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            MenuActivity.showExitDialog(currentActivity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE){
                                        MenuActivity.exitAction(currentActivity);
                                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        // Declining to exit sends the driver back to the GPS check
                                        // instead of leaving the dialog dismissed with nothing
                                        // shown.
                                        MenuActivity.checkGPSState(currentActivity);
                                    }
                                }
                            });
                        }
                    }
                });
        // Back press and outside touches cannot dismiss the dialog; the driver has to pick one of
        // the buttons.
        this.setCancelable(false);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BasicActivity, or this cast throws ClassCastException.
        currentActivity = (BasicActivity) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
