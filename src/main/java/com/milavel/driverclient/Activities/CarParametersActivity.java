/*
 * Mirrors six boolean car options in app.carParameters as checkboxes and saves the options
 * whenever one is toggled. onCreate loads the stored values into the boxes and only then attaches
 * this activity as their listener. Each change copies every box back into app.carParameters and
 * calls app.savePreferences.
 */
package com.milavel.driverclient.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.milavel.driverclient.App;
import com.milavel.driverclient.R;

public class CarParametersActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    private App app;
    private CheckBox foreign;
    private CheckBox babySeat;
    private CheckBox conditioning;
    private CheckBox animals;
    private CheckBox emptyTrunk;
    private CheckBox smoking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_parameters);
        app = (App) getApplication();
        foreign = (CheckBox) findViewById(R.id.foreign);
        babySeat = (CheckBox) findViewById(R.id.baby_seat);
        conditioning = (CheckBox) findViewById(R.id.conditioning);
        animals = (CheckBox) findViewById(R.id.animals);
        emptyTrunk = (CheckBox) findViewById(R.id.empty_trunk);
        smoking = (CheckBox) findViewById(R.id.smoking);

        // The stored values are applied before the listeners are attached, so this initial
        // setChecked pass triggers no saves.
        foreign.setChecked(app.carParameters.foreign);
        babySeat.setChecked(app.carParameters.babySeat);
        conditioning.setChecked(app.carParameters.conditioning);
        animals.setChecked(app.carParameters.animals);
        emptyTrunk.setChecked(app.carParameters.emptyTrunk);
        smoking.setChecked(app.carParameters.smoking);

        foreign.setOnCheckedChangeListener(this);
        babySeat.setOnCheckedChangeListener(this);
        conditioning.setOnCheckedChangeListener(this);
        animals.setOnCheckedChangeListener(this);
        emptyTrunk.setOnCheckedChangeListener(this);
        smoking.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Whichever box changed, all six fields are rewritten from the current box states, and the
        // compoundButton and b arguments are ignored. The whole set is then persisted by
        // savePreferences.
        app.carParameters.foreign = foreign.isChecked();
        app.carParameters.babySeat = babySeat.isChecked();
        app.carParameters.conditioning = conditioning.isChecked();
        app.carParameters.animals = animals.isChecked();
        app.carParameters.emptyTrunk = emptyTrunk.isChecked();
        app.carParameters.smoking = smoking.isChecked();
        app.savePreferences();
    }
}
