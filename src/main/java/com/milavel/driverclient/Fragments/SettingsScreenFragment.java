/*
 * Binds the settings screen's controls to fields on the shared App object and writes changes back
 * through app.savePreferences() as soon as the user makes them. onCreateView copies the current
 * App values into the radio groups, check box and brightness bar before it attaches any listener,
 * so restoring the saved state triggers no save. One RadioGroup listener serves all four groups
 * and picks a branch by the id of the checked button. Choosing a custom melody may first ask for
 * storage permission and then opens a file chooser; onActivityResult stores the picked path or
 * puts back the default button, and three label helpers show the current file name. Changing the
 * theme closes the host activity.
 */
package com.milavel.driverclient.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.ralrorix.android.filechooser.FileChooser;

import com.milavel.driverclient.App;
import com.milavel.driverclient.R;

import java.io.File;
import java.util.ArrayList;

public class SettingsScreenFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    private App app;
    private RadioGroup orientation;
    private RadioButton orientationLandscape, orientationPortrait;
    private RadioGroup uiMode;
    private RadioButton uiModeDay, uiModeNight, uiModeContrast;
    private RadioGroup melody;
    private RadioButton melodyCustom, melodyDefault;
    private RadioGroup melodyEvent;
    private RadioButton melodyEventCustom, melodyEventDefault;
    private RadioGroup melodyInvoke;
    private RadioButton melodyInvokeCustom, melodyInvokeDefault;
    private CheckBox keepScreenOn;

    TextView invokeLabel;

    /**
     * Three distinct codes, one for each melody group. The same code is used for the permission
     * request and for the chooser launch, so each result comes back to its own group.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 27188;
    private static final int FILE_CHOOSER_EVENT_REQUEST_CODE = 27189;
    private static final int FILE_CHOOSER_INVOKE_REQUEST_CODE = 27190;

    private SeekBar brightnessBar;
    /**
     * Holds the system brightness read at start, then the clamped bar value. It stays 0 if the
     * system setting cannot be read.
     */
    private int brightness = 0;
    private ContentResolver cResolver;
    private Window window;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_screen, container, false);

        // Сохраняем ссылку на приложение
        app = (App) getActivity().getApplicationContext();

        orientation = (RadioGroup) rootView.findViewById(R.id.orientation);
        orientationLandscape = (RadioButton) rootView.findViewById(R.id.orientation_landscape);
        orientationPortrait = (RadioButton) rootView.findViewById(R.id.orientation_portrait);

        uiMode = (RadioGroup) rootView.findViewById(R.id.theme);
        uiModeDay = (RadioButton) rootView.findViewById(R.id.theme_light);
        uiModeNight = (RadioButton) rootView.findViewById(R.id.theme_dark);
        uiModeContrast = (RadioButton) rootView.findViewById(R.id.theme_contrast);

        melody = (RadioGroup) rootView.findViewById(R.id.melody);
        melodyCustom = (RadioButton) rootView.findViewById(R.id.melody_custom);
        melodyDefault = (RadioButton) rootView.findViewById(R.id.melody_default);

        // Mode 1 is the built-in melody, and any other value checks the custom button. The
        // listener is attached only after this, so this setChecked neither opens the chooser nor
        // saves.
        if (app.melodyMode == 1) {
            melodyDefault.setChecked(true);
        } else {
            melodyCustom.setChecked(true);
        }

        melody.setOnCheckedChangeListener(this);

        // The event melody group follows the same pattern, with its own mode field and request
        // code.
        melodyEvent = (RadioGroup) rootView.findViewById(R.id.melodyEvent);
        melodyEventCustom = (RadioButton) rootView.findViewById(R.id.melody_event_custom);
        melodyEventDefault = (RadioButton) rootView.findViewById(R.id.melody_event_default);

        if (app.melodyEventMode == 1) {
            melodyEventDefault.setChecked(true);
        } else {
            melodyEventCustom.setChecked(true);
        }

        melodyEvent.setOnCheckedChangeListener(this);

        invokeLabel = (TextView) rootView.findViewById(R.id.invokeLabel);
        melodyInvoke = (RadioGroup) rootView.findViewById(R.id.melodyInvoke);
        melodyInvokeCustom = (RadioButton) rootView.findViewById(R.id.melody_invoke_custom);
        melodyInvokeDefault = (RadioButton) rootView.findViewById(R.id.melody_invoke_default);

        // Without flash support the whole invoke block is hidden and its group gets no listener.
        // The invoke label helper called further down still runs for the hidden button.
        if (!app.currentTaxiService.isFlashAvailable) {
            invokeLabel.setVisibility(View.GONE);
            melodyInvoke.setVisibility(View.GONE);
            melodyInvokeCustom.setVisibility(View.GONE);
            melodyInvokeDefault.setVisibility(View.GONE);
        } else {
            if (app.melodyInvokeMode == 1) {
                melodyInvokeDefault.setChecked(true);
            } else {
                melodyInvokeCustom.setChecked(true);
            }

            melodyInvoke.setOnCheckedChangeListener(this);
        }

        keepScreenOn = (CheckBox) rootView.findViewById(R.id.keep_screen_on);
        keepScreenOn.setChecked(app.keepScreenOn);
        keepScreenOn.setOnCheckedChangeListener(this);

        // Any stored orientation other than portrait is shown as landscape.
        if (app.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            orientationPortrait.setChecked(true);
        } else {
            orientationLandscape.setChecked(true);
        }

        orientation.setOnCheckedChangeListener(this);

        // Values other than 1 to 3 leave no theme button checked. The listener has to be attached
        // after this, because going through setUiMode would close the screen as soon as it opened.
        if (app.uiMode == 1) {
            uiModeDay.setChecked(true);
        }else if (app.uiMode == 2) {
            uiModeNight.setChecked(true);
        }else if (app.uiMode == 3) {
            uiModeContrast.setChecked(true);
        }

        uiMode.setOnCheckedChangeListener(this);



        brightnessBar=(SeekBar)rootView.findViewById(R.id.brightness);
        cResolver = getActivity().getContentResolver();
        window = getActivity().getWindow();
        // The system value is on a 0 to 255 scale, which the window brightness conversion below
        // also assumes.
        try {
            brightness = android.provider.Settings.System.getInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            Log.e("DEBUG_TAG", "Нет доступа к яркости");
        }

        // If the read failed, brightness is still 0 and the bar starts at the left end.
        brightnessBar.setProgress(brightness);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only when the drag ends, using the last clamped value from
                // onProgressChanged. Writes the system-wide setting, where the app may, and also the
                // current window's brightness.
                try {
                    // A SecurityException here is only logged, and the window brightness below is
                    // still applied.
                    android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
                } catch (SecurityException e) {
                    Log.e("DEBUG_TAG", "Нет доступа к яркости");
                }
                WindowManager.LayoutParams layoutpars=window.getAttributes();
                // Maps the 0 to 255 value to the window's 0.0 to 1.0 range, e.g. 128 / 255 ≈ 0.50.
                // After a drag the clamp makes the lowest value 20 / 255 ≈ 0.08.
                layoutpars.screenBrightness= brightness / (float)255;
                window.setAttributes(layoutpars);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Яркость не опускается ниже 20
                if(progress<=20){
                    // Progress 5 and progress 20 both store 20, while 21 and above are kept
                    // unchanged, e.g. 200 stays 200.
                    brightness = 20;
                }else{
                    brightness = progress;
                }
                float perc = (brightness / (float)255)*100;
            }
        });

        // Multiplying the progress drawable by black draws the filled part of the bar in black.
        brightnessBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
        // The labels are set from the stored modes and paths once the views exist. This includes
        // the invoke label even when its block is hidden.
        updateCustomMelodyText();
        updateCustomMelodyEventText();
        updateCustomMelodyInvokeText();

        return rootView;
    }

    /**
     * Only the keep-screen-on box reaches this listener. Its new state is stored on App and saved
     * at once, and this fragment does not apply the window flag itself.
     */
    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton.getId() == R.id.keep_screen_on) {
            app.keepScreenOn = b;
            app.savePreferences();
        }
    }

    /**
     * Shared by all four radio groups; the button ids are distinct, so checkedId alone selects the
     * branch. A default branch sets mode 1 with the stored path and resets the custom button's
     * label. A custom branch only opens the mp3 chooser; the mode change to a custom file happens
     * in onActivityResult.
     */
    @Override public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.melody_default) {
            app.setMelody(1, app.melodyLocation);
            app.savePreferences();
            melodyCustom.setText("Выбор с диска");
            app.melodyLocation = "";
        } else if (checkedId == R.id.melody_custom) {
            // The chooser receives its list of allowed extensions under the key it reads, and here
            // the list holds only .mp3.
            Intent intent = new Intent(getActivity(), FileChooser.class);
            ArrayList<String> extensions = new ArrayList<>();
            extensions.add(".mp3");
            intent.putStringArrayListExtra("filterFileExtension", extensions);

            // Before API 23 storage permission is granted at install, so the chooser opens
            // directly. From API 23 on, a missing grant is requested with the same code, and
            // onRequestPermissionsResult then opens the chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    App.log("requestPermissions");
                    requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, FILE_CHOOSER_REQUEST_CODE);
                } else {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                }
            } else {
                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
            }
        } else if (checkedId == R.id.melody_event_default) {
            app.setMelodyEvent(1, app.melodyEventLocation);
            app.savePreferences();
            melodyEventCustom.setText("Выбор с диска");
            app.melodyEventLocation = "";
        } else if (checkedId == R.id.melody_event_custom) {
            Intent intent = new Intent(getActivity(), FileChooser.class);
            ArrayList<String> extensions = new ArrayList<>();
            extensions.add(".mp3");
            intent.putStringArrayListExtra("filterFileExtension", extensions);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, FILE_CHOOSER_EVENT_REQUEST_CODE);
                } else {
                    startActivityForResult(intent, FILE_CHOOSER_EVENT_REQUEST_CODE);
                }
            } else {
                startActivityForResult(intent, FILE_CHOOSER_EVENT_REQUEST_CODE);
            }
        } else if (checkedId == R.id.melody_invoke_default) {
            app.setInvoke(1, app.melodyInvokeLocation);
            app.savePreferences();
            melodyInvokeCustom.setText("Выбор с диска");
            app.melodyInvokeLocation = "";
        } else if (checkedId == R.id.melody_invoke_custom) {
            Intent intent = new Intent(getActivity(), FileChooser.class);
            ArrayList<String> extensions = new ArrayList<>();
            extensions.add(".mp3");
            intent.putStringArrayListExtra("filterFileExtension", extensions);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, FILE_CHOOSER_INVOKE_REQUEST_CODE);
                } else {
                    startActivityForResult(intent, FILE_CHOOSER_INVOKE_REQUEST_CODE);
                }
            } else {
                startActivityForResult(intent, FILE_CHOOSER_INVOKE_REQUEST_CODE);
            }
        } else if (checkedId == R.id.orientation_landscape) {
            // The orientation is only recorded on App and saved below; this fragment does not
            // apply it to the activity.
            app.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (checkedId == R.id.orientation_portrait) {
            app.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (checkedId == R.id.theme_light) {
            setUiMode(1);
        }else if (checkedId == R.id.theme_dark) {
            setUiMode(2);
        }else if (checkedId == R.id.theme_contrast) {
            setUiMode(3);
        }

        // Runs after every branch. That includes the chooser branches before any file has been
        // picked, and it is a second save for the default-melody branches.
        app.savePreferences();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        App.log("onRequestPermissionsResult");
        // Only the first result is checked, since a single permission is requested. An empty
        // array, as when the request is interrupted, counts as not granted. requestCode is the
        // group's chooser code, so passing it on lets onActivityResult update the right group.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            App.log("READ_EXTERNAL_STORAGE - PERMISSION_GRANTED");
            Intent intent = new Intent(getActivity(), FileChooser.class);
            ArrayList<String> extensions = new ArrayList<>();
            extensions.add(".mp3");
            intent.putStringArrayListExtra("filterFileExtension", extensions);
            startActivityForResult(intent, requestCode);
        } else {
            App.log("READ_EXTERNAL_STORAGE - PERMISSION_NOT_GRANTED");
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Stores the theme on App, then finishes the host activity with RESULT_OK so that whatever
     * started it receives an OK result.
     */
    private void setUiMode(int mode) {
        app.setUiMode(mode);

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Each request code maps to one melody group. On OK, the path from the fileSelected extra
     * becomes mode 2 and the label shows its file name. On cancel, the group goes back to default
     * only if the stored mode is still 1, so an earlier custom file stays selected.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String fileSelected = data.getStringExtra("fileSelected");
                app.setMelody(2, fileSelected);
                updateCustomMelodyText();
            } else { // В случае отмены возвращаем выбор мелодии по умолчанию, если она была установлена
                if (app.melodyMode == 1) {
                    // Detaching the listener keeps this restore from going through
                    // onCheckedChanged, which would call setMelody and save again. The listener is
                    // reattached straight after.
                    melody.setOnCheckedChangeListener(null);
                    melodyDefault.setChecked(true);
                    melody.setOnCheckedChangeListener(this);
                }
            }
        } else if (requestCode == FILE_CHOOSER_EVENT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String fileSelected = data.getStringExtra("fileSelected");
                app.setMelodyEvent(2, fileSelected);
                updateCustomMelodyEventText();
            } else { // В случае отмены возвращаем выбор мелодии по умолчанию, если она была установлена
                if (app.melodyEventMode == 1) {
                    melodyEvent.setOnCheckedChangeListener(null);
                    melodyEventDefault.setChecked(true);
                    melodyEvent.setOnCheckedChangeListener(this);
                }
            }
        } else if (requestCode == FILE_CHOOSER_INVOKE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String fileSelected = data.getStringExtra("fileSelected");
                app.setInvoke(2, fileSelected);
                App.log(fileSelected);
                updateCustomMelodyInvokeText();
            } else { // В случае отмены возвращаем выбор мелодии по умолчанию, если она была установлена
                if (app.melodyInvokeMode == 1) {
                    melodyInvoke.setOnCheckedChangeListener(null);
                    melodyInvokeDefault.setChecked(true);
                    melodyInvoke.setOnCheckedChangeListener(this);
                }
            }
        }
    }

    /**
     * Mode 1 shows the plain label. Any other mode appends the last path segment of the stored
     * location, e.g. a path ending in /Music/ring.mp3 shows ring.mp3.
     */
    private void updateCustomMelodyText() {
        if (app.melodyMode == 1) {
            melodyCustom.setText("Выбор с диска");
        } else {
            File file = new File(app.melodyLocation);
            String mp3Name = file.getName();
            melodyCustom.setText("Выбор с диска (текущая: " + mp3Name + ")");
        }
    }

    /**
     * Same rule as updateCustomMelodyText, applied to the event melody's mode and path.
     */
    private void updateCustomMelodyEventText() {
        if (app.melodyEventMode == 1) {
            melodyEventCustom.setText("Выбор с диска");
        } else {
            File file = new File(app.melodyEventLocation);
            String mp3Name = file.getName();
            melodyEventCustom.setText("Выбор с диска (текущая: " + mp3Name + ")");
        }
    }

    /**
     * Same rule again, applied to the invoke melody's mode and path.
     */
    private void updateCustomMelodyInvokeText() {
        if (app.melodyInvokeMode == 1) {
            melodyInvokeCustom.setText("Выбор с диска");
        } else {
            File file = new File(app.melodyInvokeLocation);
            String mp3Name = file.getName();
            melodyInvokeCustom.setText("Выбор с диска (текущая: " + mp3Name + ")");
        }
    }
}
