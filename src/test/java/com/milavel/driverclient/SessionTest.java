package com.milavel.driverclient;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.milavel.driverclient.Activities.MenuActivity;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Choose a service, log in, keep the session. */
public class SessionTest extends HostTest {

    /**
     * City 1 is the second entry of the services spinner; after a disconnect a fresh menu shows
     * that city again and refills the login and password used.
     */
    @Test
    public void catalogFillsTheSpinnersAndASavedLoginComesBack() {
        MenuActivity menu = login(1, "auto", "1111");
        Spinner types = (Spinner) menu.findViewById(R.id.service_types);
        assertEquals(2, types.getCount());
        assertEquals("Грузоперевозки", types.getItemAtPosition(1));
        assertEquals("Гродно", ((Spinner) menu.findViewById(R.id.services)).getItemAtPosition(1));

        service.disconnect(null);
        MenuActivity again = startToMenu();
        assertEquals("Гродно", ((Spinner) again.findViewById(R.id.services)).getSelectedItem());
        assertEquals("auto", ((EditText) again.findViewById(R.id.login)).getText().toString());
        assertEquals("1111", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    /**
     * The menu is built directly rather than through StartActivity, so the failed catalog load is
     * the first thing shown; after the catalog is back, the positive button must reload all three
     * services.
     */
    @Test
    public void unreachableCatalogOffersARetry() throws Exception {
        standIn.catalogUp(false);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idleUntil(() -> alertText() != null, 10000);
        assertEquals("Не удалось загрузить информацию о службах такси. Попробовать еще раз?", alertText());

        standIn.catalogUp(true);
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> ((Spinner) menu.findViewById(R.id.services)).getCount() == 3, 10000);
    }

    @Test
    public void autoDriverGetsTheAutoCardAndThePasswordStaysOutOfTheLog() {
        // The extra second lets periodic traffic reach the log; every log line is checked for the
        // JSON key and for a fixed hex string, and the line itself is the failure message.
        MenuActivity menu = login(0, "auto", "1111");
        idle(1100);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("\"password\"") || item.msg.contains("2270617373776F726422"));
        }
        assertTrue(shown(menu.findViewById(R.id.menu)));
        assertTrue(shown(menu.findViewById(R.id.auto_order)));
        assertFalse(shown(menu.findViewById(R.id.parkings)));
        assertFalse(shown(menu.findViewById(R.id.not_working)));
    }

    @Test
    public void parkingDriverGetsTheParkingsCard() {
        // The login alone decides the card: park gets parkings, off gets not_working.
        MenuActivity menu = login(0, "park", "2222");
        idle(1100);
        assertTrue(shown(menu.findViewById(R.id.parkings)));
        assertFalse(shown(menu.findViewById(R.id.auto_order)));
    }

    @Test
    public void driverTakenOffShiftSeesNotWorking() {
        MenuActivity menu = login(0, "off", "3333");
        idle(1100);
        assertTrue(shown(menu.findViewById(R.id.not_working)));
    }

    @Test
    public void refusedLoginShowsTheServersMessageAndNoServerSaysSo() {
        // A refused login leaves the login layout shown with the server's message; logging in at
        // city 2 then yields the no-connection alert instead.
        MenuActivity menu = login(0, "auto", "wrong");
        assertFalse(service.isAuthorized());
        assertEquals("Неверный логин или пароль", alertText());
        assertTrue(shown(menu.findViewById(R.id.layout_login)));

        login(2, "auto", "1111");
        assertEquals("Нет соединения с сервером", alertText());
    }

    @Test
    public void secondRefusedLoginOnTheSameScreenShowsItsMessage() {
        MenuActivity menu = login(0, "auto", "wrong");
        // alertText ignores dialogs that are no longer showing, so after the first alert is
        // dismissed the wait below ends only when the second attempt shows its own alert.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) menu.findViewById(R.id.password)).setText("wrong again");
        menu.findViewById(R.id.login_button).performClick();
        idleUntil(() -> alertText() != null, 15000);
        assertEquals("Неверный логин или пароль", alertText());
    }

    @Test
    public void restartRestoresASavedFreightCityWithItsLogin() {
        // The type is chosen first and idled on, because the services list for that type must be
        // in place before position 1 means Гродно Груз.
        MenuActivity menu = startToMenu();
        ((Spinner) menu.findViewById(R.id.service_types)).setSelection(1);
        idle(100);
        ((Spinner) menu.findViewById(R.id.services)).setSelection(1);
        idle(100);
        ((EditText) menu.findViewById(R.id.login)).setText("auto");
        ((EditText) menu.findViewById(R.id.password)).setText("1111");
        menu.findViewById(R.id.login_button).performClick();
        idleUntil(service::isAuthorized, 15000);
        service.disconnect(null);

        MenuActivity again = startToMenu();
        // The 300 ms lets the queued spinner selections of the restored type and city be announced
        // before they are read.
        idle(300);
        assertEquals(1, ((Spinner) again.findViewById(R.id.service_types)).getSelectedItemPosition());
        assertEquals("Гродно Груз", ((Spinner) again.findViewById(R.id.services)).getSelectedItem());
        assertEquals("Гродно Груз", app.currentTaxiService.name);
        assertEquals("auto", ((EditText) again.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void sessionPingsSyncsTimeAndSendsTheFixAfterAWrongThenRightLogin() throws Exception {
        // The wrong login and the real-time wait come before the right password, so the session
        // must still start properly on a second attempt.
        MenuActivity menu = login(0, "auto", "wrong");
        waitReal(1500);
        ((EditText) menu.findViewById(R.id.password)).setText("1111");
        menu.findViewById(R.id.login_button).performClick();
        idleUntil(service::isAuthorized, 10000);
        feedGps(53.891234, 27.561234);

        idleUntil(() -> sent("auto", "gps") != null && sent("auto", "ping") != null && sent("auto", "time_now") != null, 10000);
        JsonNode gps = sent("auto", "gps");
        // The fix is sent as millionths of a degree, as ints: 27.561234 becomes x 27561234 and
        // 53.891234 becomes y 53891234; precision is the accuracy of 10 that feedGps sets.
        assertEquals(27561234, gps.get("x").getIntValue());
        assertEquals(53891234, gps.get("y").getIntValue());
        assertEquals(10, gps.get("precision").getIntValue());
    }

    @Test
    public void droppedConnectionIsRestored() throws Exception {
        login(0, "auto", "1111");
        standIn.reset();
        idleUntil(() -> {
            try {
                return standIn.state().path("online").toString().contains("auto");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10000);
        assertTrue(service.isAuthorized());
        // The writer of the dropped connection has stopped; only the new one runs.
        idleUntil(() -> writers() == 1, 3000);
    }

    /**
     * Counts the live threads whose stack has a frame of a class whose name ends in
     * KolibriClient$WriteThread.
     */
    private static long writers() {
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isAlive() && java.util.Arrays.stream(e.getValue())
                .anyMatch(frame -> frame.getClassName().endsWith("KolibriClient$WriteThread"))).count();
    }

    @Test
    public void savedStateIsRestoredOnTheNextConnect() {
        login(0, "auto", "1111");
        // The flag is changed on the live state, and the wait holds until it reaches the state
        // string in the preferences file, so the next login can only have it from there.
        service.getAppState().working = true;
        idleUntil(() -> app.getSharedPreferences("preferences", 0).getString("state", "").contains("\"working\":true"), 5000);
        service.disconnect(null);

        login(0, "auto", "1111");
        assertTrue(service.getAppState().working);
    }
}
