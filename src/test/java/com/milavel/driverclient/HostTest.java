package com.milavel.driverclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.milavel.driverclient.Activities.MenuActivity;
import com.milavel.driverclient.Activities.StartActivity;
import com.milavel.driverclient.SQL.DB;
import com.milavel.driverclient.Services.StateService;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the real App under Robolectric, with HostApp doing the host's part as Android would, and
 * GPS fixes fed here.
 * The stand-in servers answer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = AndroidSpinner.class)
public abstract class HostTest {
    protected App app;
    protected StateService service;
    protected StandIn standIn;

    @Before
    public void startHost() throws Exception {
        standIn = StandIn.get();
        standIn.reset();
        app = (App) RuntimeEnvironment.getApplication();
        service = ((HostApp) app).service;
        idleUntil(() -> app.getStateService() != null, 5000);
    }

    @After
    public void stopHost() {
        if (service.isAuthorized()) service.disconnect(null);
    }

    /** Runs the main looper, with real time passing for the socket threads, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            idle(100);
        }
    }

    /** Lets real time pass, for the service's own threads, while the main looper runs. */
    protected static void waitReal(long ms) {
        long until = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > until, ms + 2000);
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(Math.min(ms, 50));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Builds and shows the activity that the given one (or the App) started last, as Android would. */
    protected <T extends Activity> ActivityController<T> open(Context from, Class<T> expected) {
        Intent next = from instanceof Activity ? shadowOf((Activity) from).getNextStartedActivity()
                : shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    protected <T extends Activity> T follow(Context from, Class<T> expected) {
        return open(from, expected).get();
    }

    protected void feedGps(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** From the launcher to the menu with the catalog loaded. */
    protected MenuActivity startToMenu() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idleUntil(start::isFinishing, 5000);
        MenuActivity menu = follow(start, MenuActivity.class);
        Spinner cities = (Spinner) menu.findViewById(R.id.services);
        idleUntil(() -> cities.getCount() > 0, 10000);
        return menu;
    }

    /** Chooses the city at the position and logs in there; returns the menu. */
    protected MenuActivity login(int city, String login, String password) {
        MenuActivity menu = startToMenu();
        ((Spinner) menu.findViewById(R.id.services)).setSelection(city);
        idle(100);
        ((EditText) menu.findViewById(R.id.login)).setText(login);
        ((EditText) menu.findViewById(R.id.password)).setText(password);
        menu.findViewById(R.id.login_button).performClick();
        idleUntil(() -> service.isAuthorized() || alertText() != null, 15000);
        idle(300);
        return menu;
    }

    /** The text of the alert shown last, progress dialogs aside; null when none shows. */
    protected static String alertText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || d instanceof ProgressDialog || !d.isShowing()) return null;
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** Waits for an alert with that text to show, whichever shows last. */
    protected static void awaitAlert(String text) {
        idleUntil(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
            }
            return false;
        }, 8000);
    }

    /** Presses a button of the alert shown last. */
    protected static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(100);
    }

    /** Whether the App's player in that field is playing. */
    protected boolean playing(String player) {
        try {
            java.lang.reflect.Field field = App.class.getDeclaredField(player);
            field.setAccessible(true);
            android.media.MediaPlayer media = (android.media.MediaPlayer) field.get(app);
            return media != null && media.isPlaying();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** How many requests of that command the stand-in got from the driver. */
    protected int count(String driver, String cmd) {
        int n = 0;
        for (JsonNode entry : log(driver)) if (cmd.equals(entry.path("cmd").getTextValue())) n++;
        return n;
    }

    /** The last request of that command the stand-in got from the driver, or null. */
    protected JsonNode sent(String driver, String cmd) {
        JsonNode found = null;
        for (JsonNode entry : log(driver)) if (cmd.equals(entry.path("cmd").getTextValue())) found = entry;
        return found;
    }

    private JsonNode log(String driver) {
        try {
            return standIn.log(driver);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The number of orders in the history of the last 30 days. */
    protected int historyCount() {
        DB db = new DB(app);
        db.open();
        int count = db.getStatistic(30).orderCount;
        db.close();
        return count;
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
