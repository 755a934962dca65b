/*
 * Exercises the menu's side screens through the running app: history periods and deletion, screen,
 * parking, interface and car settings, balance and payment, exit, and the GPS prompt. Settings are
 * checked twice, first on screen and then by reloading preferences into app, so each choice is
 * proven to be stored. Screens are followed from the intents their parent started, and results are
 * fed back with receiveResult. History data is written straight into DB before login so the totals
 * can be traced.
 */
package com.milavel.driverclient.Activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milavel.driverclient.HostTest;
import com.milavel.driverclient.R;
import com.milavel.driverclient.SQL.DB;
import com.milavel.driverclient.Utils.TimeUtil;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Calendar;

import br.com.ralrorix.android.filechooser.FileChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, settings, balance and payment, exit, and the GPS prompt. */
public class MenuItemsTest extends HostTest {

    /**
     * One day in seconds, 86400, in the same unit as TimeUtil.unixTimestamp and the times passed
     * to addRec.
     */
    private static final int DAY = 24 * 60 * 60;

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens history with the given period button and waits until its progress view is hidden, so
     * the list and totals are filled when read.
     */
    private HistoryActivity history(SelectHistoryActivity select, int button) {
        select.findViewById(button).performClick();
        HistoryActivity history = follow(select, HistoryActivity.class);
        idleUntil(() -> !shown(history.findViewById(R.id.progress)), 5000);
        return history;
    }

    @Test
    public void historyShowsThePeriodsOrdersAndTotalsAndDeletesOne() {
        // Three records written before login: 45, 2 and 1 days back, priced 7, 10 and 15.
        DB db = new DB(app);
        db.open();
        int now = TimeUtil.unixTimestamp();
        db.addRec("Вокзал", "Центр", now - 45 * DAY, 7);
        db.addRec("Кирова, д.2", "Ленина, д.10", now - 2 * DAY, 10);
        db.addRec("Немига, д.3", "Сурганова, д.57", now - DAY, 15);
        db.close();

        MenuActivity menu = login(0, "auto", "1111");
        menu.findViewById(R.id.history).performClick();
        SelectHistoryActivity select = follow(menu, SelectHistoryActivity.class);

        // Sixty days hold all three records: 7 + 10 + 15 = 32.
        HistoryActivity sixty = history(select, R.id.day_60);
        assertEquals("Выполнено заказов: 3", text(sixty, R.id.order_count));
        assertEquals("Заработано рублей: 32", text(sixty, R.id.total_price));
        ListView rows = (ListView) sixty.findViewById(R.id.orders_list);
        // Row 0 is the newest record, the one from a day ago priced 15.
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("Немига, д.3", ((TextView) newest.findViewById(R.id.address_from)).getText().toString());
        assertEquals("15", ((TextView) newest.findViewById(R.id.price)).getText().toString());

        // Deleting that row after the confirmation leaves 7 + 10 = 17.
        newest.findViewById(R.id.delete_order).performClick();
        assertEquals("Вы действительно хотите удалить заказ из истории?", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> rows.getAdapter().getCount() == 2, 5000);
        assertEquals("Заработано рублей: 17", text(sixty, R.id.total_price));

        // Thirty days now hold only the 2-day-old record, since the 1-day-old one was deleted.
        assertEquals("Выполнено заказов: 1", text(history(select, R.id.day_30), R.id.order_count));

        // The picked range runs from 46 to 45 days back, set through the two date pickers.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -46);
        select.findViewById(R.id.period_start).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        press(DialogInterface.BUTTON_POSITIVE);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, -45);
        select.findViewById(R.id.period_end).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
        press(DialogInterface.BUTTON_POSITIVE);
        // The range runs from the first day's midnight to the midnight after the last day.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        // One second past midnight on the first day, so a record at start falls inside. end is two
        // days later at the same second, past the midnight after the last day, so a record there
        // falls outside.
        start.set(Calendar.SECOND, 1);
        end.setTimeInMillis(start.getTimeInMillis());
        end.add(Calendar.DATE, 2);
        db.open();
        // Price 3 counts and price 100 does not. With the 45-day-old record of 7, the range gives
        // 2 orders and 3 + 7 = 10.
        db.addRec("Вокзал", "Немига, д.3", (int) (start.getTimeInMillis() / 1000), 3);
        db.addRec("Вокзал", "Немига, д.3", (int) (end.getTimeInMillis() / 1000), 100);
        db.close();
        HistoryActivity range = history(select, R.id.show_history);
        assertEquals("Выполнено заказов: 2", text(range, R.id.order_count));
        assertEquals("Заработано рублей: 10", text(range, R.id.total_price));
    }

    private SettingsActivity settings(MenuActivity menu) {
        menu.findViewById(R.id.settings).performClick();
        SettingsActivity settings = follow(menu, SettingsActivity.class);
        idle(100);
        return settings;
    }

    @Test
    public void screenSettingsAreSavedAndTakeEffect() throws Exception {
        MenuActivity menu = login(0, "auto", "1111");
        menu.findViewById(R.id.settings).performClick();
        Intent settingsIntent = shadowOf(menu).getNextStartedActivity();
        // Built from the menu's own intent, so the theme result can later be delivered to the menu
        // with that same intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        ((CheckBox) settings.findViewById(R.id.keep_screen_on)).setChecked(true);
        settings.findViewById(R.id.orientation_landscape).performClick();
        SeekBar brightness = (SeekBar) settings.findViewById(R.id.brightness);
        // A brightness progress of 10 is expected as 20 in the system brightness setting once the
        // touch ends.
        brightness.setProgress(10);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertEquals(20, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        File song = chooseSong(settings);
        assertEquals(song.getAbsolutePath(), app.melodyLocation);
        assertEquals("Выбор с диска (текущая: song.mp3)", ((RadioButton) settings.findViewById(R.id.melody_custom)).getText().toString());

        settings.findViewById(R.id.melody_event_custom).performClick();
        Intent eventChooser = shadowOf(settings).getNextStartedActivity();
        // Cancelling the event melody chooser must leave the default event melody checked.
        shadowOf(settings).receiveResult(eventChooser, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(((RadioButton) settings.findViewById(R.id.melody_event_default)).isChecked());

        // The light theme finishes settings. Its result, handed to the menu, makes the menu start
        // itself again.
        settings.findViewById(R.id.theme_light).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(menu).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        MenuActivity restarted = follow(menu, MenuActivity.class);
        TypedArray theme = restarted.obtainStyledAttributes(new int[]{R.attr.n_primary_text_color});
        // The restarted menu's theme gives opaque black primary text, and it keeps landscape
        // orientation and the keep-screen-on flag.
        assertEquals(0xFF000000, theme.getColor(0, 0));
        theme.recycle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, restarted.getRequestedOrientation());
        assertTrue((restarted.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Reloading preferences proves each choice was saved: the light theme as uiMode 1 and the
        // custom melody as melodyMode 2 with the file's path.
        app.loadPreferences();
        assertEquals(1, app.uiMode);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.screenOrientation);
        assertTrue(app.keepScreenOn);
        assertEquals(2, app.melodyMode);
        assertEquals(song.getAbsolutePath(), app.melodyLocation);
    }

    /** Taps the custom melody, picks Music/song.mp3 in the FileChooser it opens and returns the file. */
    private static File chooseSong(android.app.Activity screen) throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, which fails the assert.
        assertTrue(song.createNewFile());
        screen.findViewById(R.id.melody_custom).performClick();
        Intent chooserIntent = shadowOf(screen).getNextStartedActivity();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup().get();
        ListView files = chooser.getListView();
        int music = -1;
        // Finds the Music/ entry in the chooser's list; music stays -1 if there is none.
        for (int i = 0; i < files.getCount(); i++) if ("Music/".equals(files.getItemAtPosition(i))) music = i;
        shadowOf(files).performItemClick(music);
        // Inside Music, song.mp3 is expected at position 1 of the list.
        assertEquals("song.mp3", files.getItemAtPosition(1));
        shadowOf(files).performItemClick(1);
        // The chooser's result code and intent go back to the screen that opened it, which stores
        // the chosen path.
        shadowOf(screen).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        return song;
    }

    @Test
    public void interfaceMelodyChoiceOpensTheFileChooserAndIsSavedAndShown() throws Exception {
        // The interface melody starts at the default. After a custom pick it must show the file
        // name, save mode 2 and the path, and stay checked when the screen is reopened.
        SettingsActivity settings = settings(login(0, "auto", "1111"));
        settings.findViewById(R.id.interface_settings).performClick();
        InterfaceSettingsActivity ui = follow(settings, InterfaceSettingsActivity.class);
        assertTrue(((RadioButton) ui.findViewById(R.id.melody_default)).isChecked());

        File song = chooseSong(ui);
        assertEquals("выбрать (текущая: song.mp3)", ((RadioButton) ui.findViewById(R.id.melody_custom)).getText().toString());
        app.loadPreferences();
        assertEquals(2, app.melodyMode);
        assertEquals(song.getAbsolutePath(), app.melodyLocation);
        settings.findViewById(R.id.interface_settings).performClick();
        assertTrue(((RadioButton) follow(settings, InterfaceSettingsActivity.class).findViewById(R.id.melody_custom)).isChecked());
    }

    @Test
    public void parkingColourChosenUnderTheLightThemeSurvivesTheNextStart() {
        // The light theme is saved before login, so the chosen colour is resolved from the light
        // theme's attribute.
        app.uiMode = 1;
        app.savePreferences();
        SettingsActivity settings = settings(login(0, "auto", "1111"));
        settings.findViewById(R.id.parking_color_block_3).performClick();
        int chosen = themeColor(settings, R.attr.n2_parking_color_3);
        assertEquals(chosen, app.colorCurrentParking);

        // Disconnecting and starting to the menu again reloads the settings; the colour and its
        // radio button must survive.
        service.disconnect(null);
        SettingsActivity again = settings(startToMenu());
        assertEquals(chosen, app.colorCurrentParking);
        assertTrue(((RadioButton) again.findViewById(R.id.parking_color_3)).isChecked());
    }

    @Test
    public void parkingInterfaceAndCarSettingsAreSaved() {
        MenuActivity menu = login(0, "auto", "1111");
        SettingsActivity settings = settings(menu);

        // Radio buttons in separate blocks act as one group: checking 3 unchecks 1, then checking
        // 4 unchecks 3.
        settings.findViewById(R.id.parking_register_tap).performClick();
        settings.findViewById(R.id.parking_mode_list).performClick();
        settings.findViewById(R.id.parking_color_block_3).performClick();
        settings.findViewById(R.id.parking_active_color_block_5).performClick();
        assertTrue(((RadioButton) settings.findViewById(R.id.parking_color_3)).isChecked());
        assertFalse(((RadioButton) settings.findViewById(R.id.parking_color_1)).isChecked());
        settings.findViewById(R.id.parking_color_block_4).performClick();
        assertFalse(((RadioButton) settings.findViewById(R.id.parking_color_3)).isChecked());
        ((CheckBox) settings.findViewById(R.id.vibration_on)).setChecked(false);
        // The invoke option must be visible before it can be checked.
        assertTrue(shown(settings.findViewById(R.id.invokeParking)));
        ((CheckBox) settings.findViewById(R.id.invokeParking)).setChecked(true);

        settings.findViewById(R.id.interface_settings).performClick();
        InterfaceSettingsActivity ui = follow(settings, InterfaceSettingsActivity.class);
        ((CheckBox) ui.findViewById(R.id.parking_search)).setChecked(false);
        ui.findViewById(R.id.order_font_size_big).performClick();
        ui.findViewById(R.id.parking_indication_highlight).performClick();

        settings.findViewById(R.id.car_parameters).performClick();
        CarParametersActivity car = follow(settings, CarParametersActivity.class);
        assertFalse(((CheckBox) car.findViewById(R.id.foreign)).isChecked());
        ((CheckBox) car.findViewById(R.id.foreign)).setChecked(true);

        // The expected colours belong to the last current choice, 4, and the active choice, 5,
        // both read from the settings screen's theme.
        int current = themeColor(settings, R.attr.n2_parking_color_4), active = themeColor(settings, R.attr.n2_parking_color_5);
        app.loadPreferences();
        // Tap registration is stored as 2, list mode as 3, the big font as 2 and highlight
        // indication as 2. smoking stays false because only foreign was checked.
        assertEquals(2, app.parkingRegister);
        assertEquals(3, app.parkingMode);
        assertEquals(current, app.colorCurrentParking);
        assertEquals(active, app.colorActiveParking);
        assertFalse(app.vibrationEnabled);
        assertTrue(app.invokeEnabled);
        assertFalse(app.parkingSearch);
        assertEquals(2, app.orderFontSize);
        assertEquals(2, app.parkingIndication);
        assertTrue(app.carParameters.foreign);
        assertFalse(app.carParameters.smoking);
    }

    /**
     * Resolves one attribute from the context's theme, defaulting to 0, and recycles the
     * TypedArray before returning.
     */
    private static int themeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    @Test
    public void informationShowsTheBalanceAndPaymentOpensItsPage() {
        MenuActivity menu = login(0, "auto", "1111");
        menu.findViewById(R.id.information).performClick();
        InformationActivity information = follow(menu, InformationActivity.class);
        // The balance is read once the screen shows it as 1500.
        idleUntil(() -> "1500 руб".equals(text(information, R.id.current_balance)), 5000);

        information.findViewById(R.id.balance).performClick();
        // Tapping balance asks again, for two balance requests in all.
        idleUntil(() -> count("auto", "balance") == 2, 5000);

        information.findViewById(R.id.payment).performClick();
        idleUntil(() -> shadowOf(information).peekNextStartedActivity() != null, 5000);
        Intent pay = shadowOf(information).getNextStartedActivity();
        String url = pay.getStringExtra("url");
        assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/pay\\?driver=101"));
        PaymentActivity page = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void leavingInformationBeforeThePaymentAnswersOpensNothingAndShowsNoTimeout() {
        // The payment request still goes out after the screen is destroyed, but its answer must
        // start no activity.
        MenuActivity menu = login(0, "auto", "1111");
        menu.findViewById(R.id.information).performClick();
        ActivityController<InformationActivity> information = open(menu, InformationActivity.class);
        idleUntil(() -> "1500 руб".equals(text(information.get(), R.id.current_balance)), 5000);
        information.get().findViewById(R.id.payment).performClick();
        information.pause().stop().destroy();
        idleUntil(() -> count("auto", "want_to_pay") == 1, 5000);
        waitReal(500);
        assertNull(shadowOf(information.get()).getNextStartedActivity());

        // After a disconnect the payment gets no answer. With the screen gone, 11 s of idling must
        // not leave the top-up failure alert showing.
        service.disconnect(null);
        menu.findViewById(R.id.information).performClick();
        ActivityController<InformationActivity> unanswered = open(menu, InformationActivity.class);
        unanswered.get().findViewById(R.id.payment).performClick();
        unanswered.pause().stop().destroy();
        idle(11000);
        assertNotEquals("Невозможно пополнить баланс", alertText());
    }

    @Test
    public void exitUnsubscribesStopsTheServiceAndGoesHome() throws Exception {
        MenuActivity menu = login(0, "auto", "1111");
        menu.onBackPressed();
        assertEquals("Вы действительно хотите выйти из приложения?", alertText());
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(menu.isFinishing());
        // Exiting sends a home intent, stops the service and kills the process.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(menu).getNextStartedActivity().getCategories().iterator().next());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        JsonNode cancel = null;
        // Polls the auto driver's log up to 50 times with 100 ms of real time between polls, 5 s
        // in all, for an entry with cancel, which must equal ["all"].
        for (int i = 0; i < 50 && cancel == null; i++) {
            waitReal(100);
            for (JsonNode entry : standIn.log("auto")) if (entry.has("cancel")) cancel = entry;
        }
        assertEquals("[\"all\"]", cancel.get("cancel").toString());
    }

    /**
     * With GPS reported present but off, the menu prompts at once. Accepting opens the location
     * source settings.
     */
    @Test
    public void gpsOffPromptsToEnableItOrExit() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MenuActivity menu = startToMenu();
        idle(100);
        String prompt = "Работа приложения будет остановлена, вам необходимо включить GPS приемник";
        assertEquals(prompt, alertText());

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());

        // Coming back with GPS still off shows the prompt again. Its negative button asks about
        // exiting, and declining that returns to the prompt.
        menu.onPause();
        menu.onResume();
        idle(100);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Вы действительно хотите выйти из приложения?", alertText());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(prompt, alertText());

        // With GPS on, accepting and resuming must leave no GPS dialog fragment.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        press(DialogInterface.BUTTON_POSITIVE);
        menu.onPause();
        menu.onResume();
        idle(100);
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("GPSDialogFragment"));
    }
}
