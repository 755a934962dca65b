package com.milavel.driverclient.UI;

import android.view.View;
import android.widget.RadioButton;

/**
 * Keeps radio buttons that sit in separate layouts exclusive: a click on one unchecks the others.
 * It listens to clicks only, so the buttons' OnCheckedChangeListener stays free for the caller.
 */
public class GRadioGroup {
    private final RadioButton[] buttons;

    public GRadioGroup(RadioButton[] buttons) {
        this.buttons = buttons;
        for (RadioButton button : buttons) {
            button.setOnClickListener(onClick);
        }
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
            for (RadioButton button : buttons) {
                button.setChecked(button == clicked);
            }
        }
    };
}
