/*
 * Settings screen for parkings: how a parking is registered (hold or tap), list or grid layout,
 * colors for the current and the active parkings, vibration, and an invoke option. onCreateView
 * copies the stored values from the App object into the controls and attaches this fragment as
 * listener only afterwards, so restoring the state saves nothing. The three listener methods write
 * each change back into App fields and call savePreferences, making App the state this screen
 * shares with the rest of the program. Colors are stored as the actual color ints resolved from
 * theme attributes, not as button indexes.
 */
package com.milavel.driverclient.Fragments;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.milavel.driverclient.App;
import com.milavel.driverclient.R;
import com.milavel.driverclient.UI.GRadioGroup;

public class ParkingSettingsFragment extends Fragment implements
        RadioGroup.OnCheckedChangeListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Application object holding every preference field this screen reads and writes; assigned in
     * onCreateView, which must run before any listener fires.
     */
    private App app;

    /**
     * Register group: the hold button stands for stored value 1, the tap button for 2.
     */
    private RadioGroup parkingRegister;
    private RadioButton parkingRegisterHold;
    private RadioButton parkingRegisterTap;

    /**
     * Layout group: list, two-grid and three-grid stand for stored modes 3, 4 and 5.
     */
    private RadioGroup parkingMode;
    private RadioButton parkingModeList;
    private RadioButton parkingModeGrid2;
    private RadioButton parkingModeGrid3;

    /**
     * Clickable blocks around the color buttons; onClick forwards a tap on block n to color button
     * n.
     */
    private View parkingColorBlock1;
    private View parkingColorBlock2;
    private View parkingColorBlock3;
    private View parkingColorBlock4;
    private View parkingColorBlock5;
    private View parkingColorBlock6;

    private RadioButton parkingColor1;
    private RadioButton parkingColor2;
    private RadioButton parkingColor3;
    private RadioButton parkingColor4;
    private RadioButton parkingColor5;
    private RadioButton parkingColor6;

    /**
     * Groups the six current-parking color buttons; gActiveRadioGroup does the same for the six
     * active-parking buttons.
     */
    private GRadioGroup gRadioGroup;

    private View parkingActiveColorBlock1;
    private View parkingActiveColorBlock2;
    private View parkingActiveColorBlock3;
    private View parkingActiveColorBlock4;
    private View parkingActiveColorBlock5;
    private View parkingActiveColorBlock6;

    private RadioButton parkingActiveColor1;
    private RadioButton parkingActiveColor2;
    private RadioButton parkingActiveColor3;
    private RadioButton parkingActiveColor4;
    private RadioButton parkingActiveColor5;
    private RadioButton parkingActiveColor6;

    private GRadioGroup gActiveRadioGroup;

    private CheckBox vibrationOn;
    private CheckBox invokeParking;

    /**
     * Theme colors resolved once in onCreateView; attribute index n fills color n+1, and both
     * color sets choose from these same six values.
     */
    private int color1;
    private int color2;
    private int color3;
    private int color4;
    private int color5;
    private int color6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the returned view is attached to the container
        // by the fragment machinery.
        View rootView = inflater.inflate(R.layout.fragment_parking_settings, container, false);
        app = (App) getActivity().getApplicationContext();

        parkingRegister = ((RadioGroup)rootView.findViewById(R.id.parking_register));
        parkingRegisterHold = ((RadioButton)rootView.findViewById(R.id.parking_register_hold));
        parkingRegisterTap = ((RadioButton)rootView.findViewById(R.id.parking_register_tap));

        parkingMode = ((RadioGroup)rootView.findViewById(R.id.parking_mode));
        parkingModeList = ((RadioButton)rootView.findViewById(R.id.parking_mode_list));
        parkingModeGrid2 = ((RadioButton)rootView.findViewById(R.id.parking_mode_fixed_grid_2));
        parkingModeGrid3 = ((RadioButton)rootView.findViewById(R.id.parking_mode_fixed_grid_3));

        // Stored value 1 selects hold; any other value, including a default that was never saved,
        // selects tap.
        if (app.parkingRegister == 1)
            parkingRegisterHold.setChecked(true);
        else
            parkingRegisterTap.setChecked(true);

        // Attached after the initial check so that restoring the stored state does not trigger a
        // save.
        parkingRegister.setOnCheckedChangeListener(this);

        // Any stored mode other than 3, 4 or 5 leaves the layout group with nothing checked.
        if (app.parkingMode == 3)
            parkingModeList.setChecked(true);
        else if (app.parkingMode == 4)
            parkingModeGrid2.setChecked(true);
        else if (app.parkingMode == 5)
            parkingModeGrid3.setChecked(true);

        parkingMode.setOnCheckedChangeListener(this);

        parkingColorBlock1 = rootView.findViewById(R.id.parking_color_block_1);
        parkingColorBlock2 = rootView.findViewById(R.id.parking_color_block_2);
        parkingColorBlock3 = rootView.findViewById(R.id.parking_color_block_3);
        parkingColorBlock4 = rootView.findViewById(R.id.parking_color_block_4);
        parkingColorBlock5 = rootView.findViewById(R.id.parking_color_block_5);
        parkingColorBlock6 = rootView.findViewById(R.id.parking_color_block_6);

        parkingColor1 = ((RadioButton)rootView.findViewById(R.id.parking_color_1));
        parkingColor2 = ((RadioButton)rootView.findViewById(R.id.parking_color_2));
        parkingColor3 = ((RadioButton)rootView.findViewById(R.id.parking_color_3));
        parkingColor4 = ((RadioButton)rootView.findViewById(R.id.parking_color_4));
        parkingColor5 = ((RadioButton)rootView.findViewById(R.id.parking_color_5));
        parkingColor6 = ((RadioButton)rootView.findViewById(R.id.parking_color_6));

        parkingActiveColorBlock1 = rootView.findViewById(R.id.parking_active_color_block_1);
        parkingActiveColorBlock2 = rootView.findViewById(R.id.parking_active_color_block_2);
        parkingActiveColorBlock3 = rootView.findViewById(R.id.parking_active_color_block_3);
        parkingActiveColorBlock4 = rootView.findViewById(R.id.parking_active_color_block_4);
        parkingActiveColorBlock5 = rootView.findViewById(R.id.parking_active_color_block_5);
        parkingActiveColorBlock6 = rootView.findViewById(R.id.parking_active_color_block_6);

        parkingActiveColor1 = ((RadioButton)rootView.findViewById(R.id.parking_active_color_1));
        parkingActiveColor2 = ((RadioButton)rootView.findViewById(R.id.parking_active_color_2));
        parkingActiveColor3 = ((RadioButton)rootView.findViewById(R.id.parking_active_color_3));
        parkingActiveColor4 = ((RadioButton)rootView.findViewById(R.id.parking_active_color_4));
        parkingActiveColor5 = ((RadioButton)rootView.findViewById(R.id.parking_active_color_5));
        parkingActiveColor6 = ((RadioButton)rootView.findViewById(R.id.parking_active_color_6));

        gRadioGroup = new GRadioGroup(new RadioButton[] {
                parkingColor1,
                parkingColor2,
                parkingColor3,
                parkingColor4,
                parkingColor5,
                parkingColor6
        });

        gActiveRadioGroup = new GRadioGroup(new RadioButton[] {
                parkingActiveColor1,
                parkingActiveColor2,
                parkingActiveColor3,
                parkingActiveColor4,
                parkingActiveColor5,
                parkingActiveColor6
        });

        parkingColorBlock1.setOnClickListener(this);
        parkingColorBlock2.setOnClickListener(this);
        parkingColorBlock3.setOnClickListener(this);
        parkingColorBlock4.setOnClickListener(this);
        parkingColorBlock5.setOnClickListener(this);
        parkingColorBlock6.setOnClickListener(this);

        parkingActiveColorBlock1.setOnClickListener(this);
        parkingActiveColorBlock2.setOnClickListener(this);
        parkingActiveColorBlock3.setOnClickListener(this);
        parkingActiveColorBlock4.setOnClickListener(this);
        parkingActiveColorBlock5.setOnClickListener(this);
        parkingActiveColorBlock6.setOnClickListener(this);

        vibrationOn = ((CheckBox)rootView.findViewById(R.id.vibration_on));
        invokeParking = ((CheckBox)rootView.findViewById(R.id.invokeParking));

        // The checkbox is only hidden when flash is unavailable for the current taxi service; its
        // checked state and listener are still set below.
        if (! app.currentTaxiService.isFlashAvailable)
            invokeParking.setVisibility(View.GONE);

        vibrationOn.setChecked(app.vibrationEnabled);
        vibrationOn.setOnCheckedChangeListener(this);

        invokeParking.setChecked(app.invokeEnabled);
        invokeParking.setOnCheckedChangeListener(this);

        // Resolves the six parking color attributes against the activity's theme; an attribute the
        // theme does not define yields white, 0xFFFFFFFF.
        TypedArray ta = getActivity().obtainStyledAttributes(new int[] {
                R.attr.n2_parking_color_1,
                R.attr.n2_parking_color_2,
                R.attr.n2_parking_color_3,
                R.attr.n2_parking_color_4,
                R.attr.n2_parking_color_5,
                R.attr.n2_parking_color_6 });

        color1 = ta.getColor(0, 0xFFFFFFFF);
        color2 = ta.getColor(1, 0xFFFFFFFF);
        color3 = ta.getColor(2, 0xFFFFFFFF);
        color4 = ta.getColor(3, 0xFFFFFFFF);
        color5 = ta.getColor(4, 0xFFFFFFFF);
        color6 = ta.getColor(5, 0xFFFFFFFF);

        // Must come after the last getColor call, since a recycled TypedArray can no longer be
        // read.
        ta.recycle();

        // Matching is by exact color value: a stored color equal to none of the six leaves every
        // button unchecked, and if two theme colors are equal the lower-numbered button wins.
        if (app.colorCurrentParking == color1) parkingColor1.setChecked(true);
        else if (app.colorCurrentParking == color2) parkingColor2.setChecked(true);
        else if (app.colorCurrentParking == color3) parkingColor3.setChecked(true);
        else if (app.colorCurrentParking == color4) parkingColor4.setChecked(true);
        else if (app.colorCurrentParking == color5) parkingColor5.setChecked(true);
        else if (app.colorCurrentParking == color6) parkingColor6.setChecked(true);

        if (app.colorActiveParking == color1) parkingActiveColor1.setChecked(true);
        else if (app.colorActiveParking == color2) parkingActiveColor2.setChecked(true);
        else if (app.colorActiveParking == color3) parkingActiveColor3.setChecked(true);
        else if (app.colorActiveParking == color4) parkingActiveColor4.setChecked(true);
        else if (app.colorActiveParking == color5) parkingActiveColor5.setChecked(true);
        else if (app.colorActiveParking == color6) parkingActiveColor6.setChecked(true);

        // Listeners are attached only after the checked state is restored, so the setChecked calls
        // above write nothing back.
        parkingColor1.setOnCheckedChangeListener(this);
        parkingColor2.setOnCheckedChangeListener(this);
        parkingColor3.setOnCheckedChangeListener(this);
        parkingColor4.setOnCheckedChangeListener(this);
        parkingColor5.setOnCheckedChangeListener(this);
        parkingColor6.setOnCheckedChangeListener(this);

        parkingActiveColor1.setOnCheckedChangeListener(this);
        parkingActiveColor2.setOnCheckedChangeListener(this);
        parkingActiveColor3.setOnCheckedChangeListener(this);
        parkingActiveColor4.setOnCheckedChangeListener(this);
        parkingActiveColor5.setOnCheckedChangeListener(this);
        parkingActiveColor6.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        if (id == R.id.parking_register_hold) // "Зажать"
            app.parkingRegister = 1;
        else if (id == R.id.parking_register_tap) // "Тап"
            app.parkingRegister = 2;
        else if (id == R.id.parking_mode_list) // "Список"
            app.parkingMode = 3;
        else if (id == R.id.parking_mode_fixed_grid_2) // "2-а стоянки"
            app.parkingMode = 4;
        else if (id == R.id.parking_mode_fixed_grid_3) // "3-и стоянки"
            app.parkingMode = 5;

        app.savePreferences();
    }

    @Override
    public void onClick(View targetView) {
        int id = targetView.getId();

        if (id == R.id.parking_color_block_1) parkingColor1.performClick();
        else if (id == R.id.parking_color_block_2) parkingColor2.performClick();
        else if (id == R.id.parking_color_block_3) parkingColor3.performClick();
        else if (id == R.id.parking_color_block_4) parkingColor4.performClick();
        else if (id == R.id.parking_color_block_5) parkingColor5.performClick();
        else if (id == R.id.parking_color_block_6) parkingColor6.performClick();

        else if (id == R.id.parking_active_color_block_1) parkingActiveColor1.performClick();
        else if (id == R.id.parking_active_color_block_2) parkingActiveColor2.performClick();
        else if (id == R.id.parking_active_color_block_3) parkingActiveColor3.performClick();
        else if (id == R.id.parking_active_color_block_4) parkingActiveColor4.performClick();
        else if (id == R.id.parking_active_color_block_5) parkingActiveColor5.performClick();
        else if (id == R.id.parking_active_color_block_6) parkingActiveColor6.performClick();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean bool) {
        int id = compoundButton.getId();

        // Colors are stored only when a button becomes checked, so an unchecked event never
        // overwrites the chosen color; e.g. checking active color 4 sets colorActiveParking to
        // color4 and saves.
        if (bool) {
            // Цвет текущей стоянки
            if (id == R.id.parking_color_1) app.colorCurrentParking = color1;
            else if (id == R.id.parking_color_2) app.colorCurrentParking = color2;
            else if (id == R.id.parking_color_3) app.colorCurrentParking = color3;
            else if (id == R.id.parking_color_4) app.colorCurrentParking = color4;
            else if (id == R.id.parking_color_5) app.colorCurrentParking = color5;
            else if (id == R.id.parking_color_6) app.colorCurrentParking = color6;

            // Цвет активных стоянок
            else if (id == R.id.parking_active_color_1) app.colorActiveParking = color1;
            else if (id == R.id.parking_active_color_2) app.colorActiveParking = color2;
            else if (id == R.id.parking_active_color_3) app.colorActiveParking = color3;
            else if (id == R.id.parking_active_color_4) app.colorActiveParking = color4;
            else if (id == R.id.parking_active_color_5) app.colorActiveParking = color5;
            else if (id == R.id.parking_active_color_6) app.colorActiveParking = color6;

            app.savePreferences();
        }

        // The checkboxes store both states, so unchecking vibration saves false.
        if (id == R.id.vibration_on) {
            app.vibrationEnabled = bool;
            app.savePreferences();
        }

        // invokeEnabled follows the checkbox and is saved whether or not the checkbox is visible.
        if (id == R.id.invokeParking) {
            app.invokeEnabled = bool;
            app.savePreferences();
        }
    }
}
