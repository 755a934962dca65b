/*
 * Edits display and notification preferences stored on the app object: parking search, auto return
 * to work, melody, order font size and parking indication. onCreate sets every control from the
 * current values before attaching listeners, so those initial setChecked calls save nothing. Later
 * changes write the matching field and call savePreferences, except the custom melody choice. That
 * choice opens a file chooser limited to .mp3 files and stores the path through setMelody only
 * when a file comes back. Cancelling the chooser puts the radio back on default if the melody mode
 * is still 1.
 */
package com.milavel.driverclient.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import br.com.ralrorix.android.filechooser.FileChooser;

import com.milavel.driverclient.Activities.UtilActivities.BasicActivity;
import com.milavel.driverclient.R;

import java.io.File;
import java.util.ArrayList;

public class InterfaceSettingsActivity extends BasicActivity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Request code matched in onActivityResult to pick out the file chooser's result.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 27188;
    private CheckBox parkingSearch;
    private CheckBox autoBackToWork;
    private RadioGroup melody;
    private RadioButton melodyDefault;
    private RadioButton melodyCustom;
    private RadioGroup orderFontSize;
    private RadioButton orderFontSizeNormal;
    private RadioButton orderFontSizeBig;

    private RadioGroup parkingIndication;
    private RadioButton parkingIndicationFlag;
    private RadioButton parkingIndicationHighlight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interface_settings);

        parkingSearch = (CheckBox) findViewById(R.id.parking_search);
        autoBackToWork = (CheckBox) findViewById(R.id.auto_back_to_work);

        melody = (RadioGroup) findViewById(R.id.melody);
        melodyDefault = (RadioButton) findViewById(R.id.melody_default);
        melodyCustom = (RadioButton) findViewById(R.id.melody_custom);

        orderFontSize = (RadioGroup) findViewById(R.id.order_font_size);
        orderFontSizeNormal = (RadioButton) findViewById(R.id.order_font_size_normal);
        orderFontSizeBig = (RadioButton) findViewById(R.id.order_font_size_big);

        parkingIndication = (RadioGroup) findViewById(R.id.parking_indication);
        parkingIndicationFlag = (RadioButton) findViewById(R.id.parking_indication_flag);
        parkingIndicationHighlight = (RadioButton) findViewById(R.id.parking_indication_highlight);


        parkingSearch.setChecked(app.parkingSearch);
        // The listener is attached after setChecked, so loading the stored value does not trigger
        // a save.
        parkingSearch.setOnCheckedChangeListener(this);

        autoBackToWork.setChecked(app.autoBackToWork);
        autoBackToWork.setOnCheckedChangeListener(this);
        // The checkbox is hidden but still loaded and saved if toggled.
        autoBackToWork.setVisibility(View.GONE);

        // Mode 1 shows default; any other value shows custom. The font size (1 normal) and parking
        // indication (1 flag) follow the same pattern.
        if (app.melodyMode == 1) {
            melodyDefault.setChecked(true);
        } else {
            melodyCustom.setChecked(true);
        }
        melody.setOnCheckedChangeListener(this);

        if (app.orderFontSize == 1) {
            orderFontSizeNormal.setChecked(true);
        } else {
            orderFontSizeBig.setChecked(true);
        }
        orderFontSize.setOnCheckedChangeListener(this);

        if (app.parkingIndication == 1) {
            parkingIndicationFlag.setChecked(true);
        } else {
            parkingIndicationHighlight.setChecked(true);
        }
        parkingIndication.setOnCheckedChangeListener(this);

        updateCustomMelodyText();

        super.initialize();
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean checked) {

        // Both checkboxes share this listener, so the view id decides which preference changes.
        if (checkbox.getId() == R.id.parking_search) {
            app.parkingSearch = checked;
            app.savePreferences();
        } else if (checkbox.getId() == R.id.auto_back_to_work) {
            app.autoBackToWork = checked;
            app.savePreferences();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // When this stays true, savePreferences runs at the end; only the custom melody branch
        // clears it.
        Boolean defer = true;
        if (checkedId == R.id.melody_default) {
            // The previous custom path is passed along, so the custom button's label still shows
            // that file.
            app.setMelody(1, app.melodyLocation);
        } else if (checkedId == R.id.melody_custom) {
            // the melody is stored once a file has been chosen
            defer = false;
            Intent intent = new Intent(this, FileChooser.class);
            ArrayList<String> extensions = new ArrayList<String>();
            extensions.add(".mp3");
            // "filterFileExtension" is the chooser's extra for the extension filter, here only
            // .mp3.
            intent.putStringArrayListExtra("filterFileExtension", extensions);
            startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
        } else if (checkedId == R.id.order_font_size_normal) {
            app.orderFontSize = 1;
        } else if (checkedId == R.id.order_font_size_big) {
            app.orderFontSize = 2;
        } else if (checkedId == R.id.parking_indication_flag) {
            app.parkingIndication = 1;
        } else if (checkedId == R.id.parking_indication_highlight) {
            app.parkingIndication = 2;
        }
        if (defer)
            app.savePreferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // "fileSelected" carries the chosen path, and data is used on RESULT_OK without a
                // null check.
                String filePath = data.getStringExtra("fileSelected");
                app.setMelody(2, filePath);
            } else {
                // With the mode still 1, the radio is switched back to default. The listener is
                // detached first so the revert does not run the change handler and save again.
                // With mode 2 the radio stays on custom, which already matches.
                if (app.melodyMode == 1) {
                    melody.setOnCheckedChangeListener(null);
                    melodyDefault.setChecked(true);
                    melody.setOnCheckedChangeListener(this);
                }
            }
            // Runs after both outcomes, so the label matches the stored path.
            updateCustomMelodyText();

        }
    }

    private void updateCustomMelodyText() {
        // An empty path shows the plain choose label; otherwise only the file name is shown, not
        // the full path.
        if ("".equals(app.melodyLocation)) {
            melodyCustom.setText("выбрать");
        } else {
            File f = new File(app.melodyLocation);
            String fileName = f.getName();
            melodyCustom.setText("выбрать (текущая: " + fileName + ")");
        }
    }
}
