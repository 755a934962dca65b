/*
 * Checks how server events reach the driver. standIn pushes JSON events, and the app shows alerts,
 * plays sounds, vibrates, changes its state and opens or closes screens. The test asserts on those
 * effects and on request counts per driver and type. The radio tests press RadioActivity's record
 * button with touch events. In one test a second raw socket speaks the packet protocol to
 * standIn's dispatch port. menu is set by the login helpers and reused afterwards.
 */
package com.milavel.driverclient.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.Api.ClientStatus;
import com.milavel.driverclient.HostTest;
import com.milavel.driverclient.NewApi.ClientAuthPacket;
import com.milavel.driverclient.NewApi.ClientPacket;
import com.milavel.driverclient.NewApi.ClientSetVoiceStartPacket;
import com.milavel.driverclient.NewApi.ClientSoundPacket;
import com.milavel.driverclient.R;
import com.milavel.driverclient.SQL.DB;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server messages and alerts, and the radio. */
public class EventsTest extends HostTest {

    /**
     * Menu screen of the current login, set by onShift, radio or the test itself.
     */
    private MenuActivity menu;

    /**
     * Fails at once when the reply's sent flag is not true, so an undelivered event is reported
     * here rather than as a later wait running out.
     */
    private void event(String json) throws Exception {
        assertTrue(standIn.event(json).get("sent").getBooleanValue());
    }

    /** Logs in as the auto driver, starts work and opens the offers. */
    private AutoOrdersActivity onShift() {
        // Same path as the auto-mode tests: log in as auto, tap the shift button, confirm, then
        // open the offers screen the menu started.
        menu = login(0, "auto", "1111");
        menu.findViewById(R.id.go_auto_order).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 5000);
        return open(menu, AutoOrdersActivity.class).get();
    }

    @Test
    public void messageShowsItsTitleAndOkSendsTheReadReceipt() throws Exception {
        // A leader message shows its text under the leader title and plays the event melody. OK
        // must send exactly one read notification.
        menu = login(0, "auto", "1111");
        event("{'driver':'auto','event':'message','type':'leader','message':'Собрание в 9:00'}");
        awaitAlert("Собрание в 9:00");
        assertEquals("Лидер", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        assertTrue(playing("melodyEvent"));
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> count("auto", "message_read_notification") == 1, 5000);
    }

    @Test
    public void cancelledOrderClosesTheOrderScreenAndIsNotKept() throws Exception {
        menu = login(0, "auto", "1111");
        // order_apply starts the order screen from the application context, so the intent is taken
        // from app, not from menu.
        event("{'driver':'auto','event':'order_apply','order_id':501,'state':'awaiting_driver'}");
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        OrderActivity order = open(app, OrderActivity.class).get();
        // Cancelling must finish the order screen, alert and vibrate, clear the current order and
        // write nothing to history.
        event("{'driver':'auto','event':'order_cancel'}");
        idleUntil(order::isFinishing, 5000);
        awaitAlert("Ваш заказ отменен");
        assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
        assertNull(service.getAppState().currentOrder);
        assertEquals(0, historyCount());
    }

    @Test
    public void refreshedOrderTakesTheNewDetails() throws Exception {
        menu = login(0, "auto", "1111");
        event("{'driver':'auto','event':'order_apply','order_id':501,'state':'awaiting_driver'}");
        idleUntil(() -> service.getAppState().currentOrder != null, 5000);
        // order_refresh carries only the changed fields; the new comment must replace the current
        // order's comment.
        event("{'driver':'auto','event':'order_refresh','changes':{'comment':'второй подъезд'}}");
        awaitAlert("Изменились детали заказа, см. в примечание");
        assertEquals("второй подъезд", service.getAppState().currentOrder.comment);
    }

    @Test
    public void driverRefreshChangesModeParkingShiftAndPause() throws Exception {
        AutoOrdersActivity auto = onShift();

        // Switching to parkings with parking 2 closes the offers screen, sets PARKING on parking
        // 2, and leaves the status FREE although the change says pause.
        event("{'driver':'auto','event':'driver_refresh','changes':{'mode':'parkings','state':'pause','parking':2}}");
        awaitAlert("У вас сменился режим. Теперь вы работаете в режиме стоянок");
        assertTrue(auto.isFinishing());
        assertEquals(ClientMode.PARKING, service.getAppState().currentMode);
        assertEquals(2, service.getAppState().registeredParkingId);
        assertEquals(ClientStatus.FREE, service.getAppState().currentStatus);
        idle(1100);
        // After 1100 ms of idling the menu shows the parkings entry for the new mode.
        assertTrue(shown(menu.findViewById(R.id.parkings)));

        // connection_mode private and then full each raise their own alert. A change holding only
        // state pause sets PAUSE and alerts.
        event("{'driver':'auto','event':'driver_refresh','changes':{'connection_mode':'private'}}");
        awaitAlert("Вы сняты со смены");
        event("{'driver':'auto','event':'driver_refresh','changes':{'connection_mode':'full'}}");
        awaitAlert("Вы снова на смене");
        event("{'driver':'auto','event':'driver_refresh','changes':{'state':'pause'}}");
        idleUntil(() -> ClientStatus.PAUSE.equals(service.getAppState().currentStatus), 5000);
        awaitAlert("Вы поставлены на паузу");
    }

    @Test
    public void modeChangeWakesNoScreenHiddenUnderAnother() throws Exception {
        // The menu is paused and GPS reports off. The mode change alert still appears, but the
        // hidden menu must not add its GPS prompt.
        radio("auto", "1111");
        menu.onPause();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        event("{'driver':'auto','event':'driver_refresh','changes':{'mode':'parkings'}}");
        awaitAlert("У вас сменился режим. Теперь вы работаете в режиме стоянок");
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("GPSDialogFragment"));
    }

    @Test
    public void cantConnectAndCloseConnectionCloseTheModeScreensAndSaySo() throws Exception {
        AutoOrdersActivity auto = onShift();

        // After driver_cant_connected, an attempt to go on shift closes the offers screen and
        // shows the alert about being taken off the terminal.
        event("{'driver':'auto','event':'driver_cant_connected'}");
        menu.findViewById(R.id.go_auto_order).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(auto::isFinishing, 5000);
        awaitAlert("Вы сняты с терминала. Обратитесь в офис");

        // close_connection shows the msg it carries, and the service must end up unauthorized.
        event("{'driver':'auto','event':'close_connection','reason':'double_login','msg':'Вход с другого устройства'}");
        awaitAlert("Вход с другого устройства");
        idleUntil(() -> !service.isAuthorized(), 5000);
    }

    @Test
    public void vipOfferReopensItsListWhenNoneIsOpen() throws Exception {
        // VIP offer 502 with no list open starts AutoOrdersActivity; after 26 s of idling it is
        // started again.
        menu = login(0, "auto", "1111");
        event("{'driver':'auto','event':'offer','order_id':502,'duration':600}");
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        assertEquals(AutoOrdersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle(26000);
        assertEquals(AutoOrdersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Logs in, taps the radio entry, follows to RadioActivity and idles 200 ms so its initial
     * state is in place.
     */
    private RadioActivity radio(String login, String password) {
        menu = login(0, login, password);
        menu.findViewById(R.id.radio).performClick();
        RadioActivity radio = follow(menu, RadioActivity.class);
        idle(200);
        return radio;
    }

    /**
     * Sends one touch at (10, 10) on the record button, with both down time and event time set to
     * now.
     */
    private static void touch(RadioActivity radio, int action) {
        long now = SystemClock.uptimeMillis();
        radio.findViewById(R.id.record).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private static String hint(RadioActivity radio) {
        return ((TextView) radio.findViewById(R.id.hint)).getText().toString();
    }

    @Test
    public void pushToTalkSendsVoiceAndTheToggleSendsTheStatus() {
        // Pressing down shows the talk hint and starts sound packets; releasing must send exactly
        // one voice_finish.
        RadioActivity radio = radio("auto", "1111");
        assertEquals("Нажмите, чтобы говорить", hint(radio));
        touch(radio, MotionEvent.ACTION_DOWN);
        idleUntil(() -> "Говорите".equals(hint(radio)), 5000);
        idleUntil(() -> count("auto", "sound") > 0, 5000);
        touch(radio, MotionEvent.ACTION_UP);
        idleUntil(() -> count("auto", "voice_finish") == 1, 5000);

        int statuses = count("auto", "set_voice_status");
        // Menu item 3 turns voice off and must send one more set_voice_status than before.
        shadowOf(radio).clickMenuItem(3);
        assertFalse(app.isVoiceEnabled());
        idleUntil(() -> count("auto", "set_voice_status") > statuses, 5000);
    }

    @Test
    public void anotherDriversVoiceLocksTheButtonAndPlays() throws Exception {
        // The park driver listens while a second connection, logged in as other, takes the channel
        // and sends sound.
        RadioActivity radio = radio("park", "2222");
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));

        // try-with-resources closes the socket after the sound, ending the other connection before
        // the 15 s idle.
        try (Socket other = new Socket("127.0.0.1", standIn.dispatchPort)) {
            OutputStream out = other.getOutputStream();
            InputStream in = other.getInputStream();
            send(out, in, new ClientAuthPacket("other", "4444", "test", "1", ""));
            send(out, in, new ClientSetVoiceStartPacket());
            idleUntil(() -> hint(radio).equals("Говорит 104 позывной"), 5000);
            assertFalse(radio.findViewById(R.id.record).isEnabled());

            // One sound packet of 4000 zero bytes; any amount of played audio counts as playback.
            byte[] audio = new byte[4000];
            out.write(new ClientSoundPacket(audio, 0, audio.length).getBytes());
            idleUntil(() -> played.get() > 0, 8000);
        }
        idle(15000);
        // With the other connection gone and 15 s passed, the record button must be enabled again.
        assertTrue(radio.findViewById(R.id.record).isEnabled());
    }

    /**
     * Writes a packet, then skips its reply: one leading byte, a three-byte length with the high
     * byte first, then length + 2 more bytes. For length bytes 00 01 00 the length is 256, so 258
     * bytes are skipped.
     */
    private static void send(OutputStream out, InputStream in, ClientPacket packet) throws Exception {
        out.write(packet.getBytes());
        in.read();
        int length = (in.read() << 16) + (in.read() << 8) + in.read();
        for (int i = 0; i < length + 2; i++) in.read();
    }

    @Test
    public void busyChannelRefusesToTalk() throws Exception {
        RadioActivity radio = radio("auto", "1111");
        // Another driver's voice_start marks the channel busy, so pressing record must show the
        // busy hint.
        standIn.event("{'driver':'other','event':'voice_start','driver_id':104}");
        touch(radio, MotionEvent.ACTION_DOWN);
        idleUntil(() -> "Канал занят".equals(hint(radio)), 5000);
    }

    @Test
    public void radioIsLockedForADriverTakenOffShift() {
        // The off driver sees the locked hint, and after a touch and 500 ms of real time no
        // voice_start has been sent.
        RadioActivity radio = radio("off", "3333");
        assertEquals("Вы сняты со смены, рация не доступна", hint(radio));
        touch(radio, MotionEvent.ACTION_DOWN);
        waitReal(500);
        assertEquals(0, count("off", "voice_start"));
    }
}
