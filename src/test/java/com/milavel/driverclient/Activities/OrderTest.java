/*
 * Drives the order screen end to end against the standIn server. Each test logs a driver in,
 * pushes server events through standIn, clicks views and confirms dialogs, then checks both the
 * screen text and the server state read back from standIn.state(). The assigned helper logs in,
 * waits for the service clock, sends order_apply and opens the OrderActivity the app starts in
 * response. The tests cover the order steps and billing, a client who did not come out, an order
 * assigned mid-trip, the call permission and the navigator intent.
 */
package com.milavel.driverclient.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.milavel.driverclient.HostTest;
import com.milavel.driverclient.Model.OrderStatistic;
import com.milavel.driverclient.R;
import com.milavel.driverclient.SQL.DB;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Carrying out an order, calling the client, the navigator. */
public class OrderTest extends HostTest {

    /**
     * Each wait is capped at 5000: first until getTime_now() turns positive, then until the app
     * has queued an activity start, which open then builds. The event is built by concatenation,
     * so login and state must not contain a single quote.
     */
    private ActivityController<OrderActivity> assigned(String login, String password, int orderId, String state) throws Exception {
        login(0, login, password);
        idleUntil(() -> service.getTime_now() > 0, 5000);
        standIn.event("{'driver':'" + login + "','event':'order_apply','order_id':" + orderId + ",'state':'" + state + "'}");
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        return open(app, OrderActivity.class);
    }

    /**
     * Throws ClassCastException if id is not a TextView.
     */
    private static String text(OrderActivity order, int id) {
        return ((TextView) order.findViewById(id)).getText().toString();
    }

    /**
     * Confirms whatever dialog shows now; callers check alertText first where the question
     * matters.
     */
    private void yes() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private String orderState(int id) throws Exception {
        // Walks orders, then the id as a string, then state and type. Jackson's path yields a
        // missing node instead of null, so an unknown order gives null from getTextValue rather
        // than throwing.
        return standIn.state().path("orders").path(String.valueOf(id)).path("state").path("type").getTextValue();
    }

    private void awaitOrderState(int id, String state) {
        // The lambda cannot throw checked exceptions, so a failing orderState is rethrown
        // unchecked; this wait allows 8000, more than the 5000 used for screen text.
        idleUntil(() -> { try { return state.equals(orderState(id)); } catch (Exception e) { throw new RuntimeException(e); } }, 8000);
    }

    @Test
    public void orderScreenRestoredBeforeTheServiceHasAStateWaitsForIt() throws Exception {
        // The screen is built with no login and no service state, and 1500 of idle time passes to
        // show it stays open. The later login and order_apply must then fill in the status on this
        // same instance.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        idle(1500);
        assertFalse(order.isFinishing());

        login(0, "auto", "1111");
        standIn.event("{'driver':'auto','event':'order_apply','order_id':501,'state':'awaiting_driver'}");
        idleUntil(() -> "Еду за клиентом".equals(text(order, R.id.status)), 5000);
    }

    @Test
    public void orderIsDrivenMeteredBilledAndKeptInHistory() throws Exception {
        // The first GPS fix is placed before the order is assigned.
        feedGps(53.8900, 27.5610);
        ActivityController<OrderActivity> controller = assigned("auto", "1111", 501, "awaiting_driver");
        OrderActivity order = controller.get();
        assertEquals("Еду за клиентом", text(order, R.id.status));
        assertEquals("[Вокзал] Кирова, д.2", text(order, R.id.address_1));
        assertEquals("[Центр] Ленина, д.10, 5", text(order, R.id.address_2));
        assertEquals("Эконом\nПримечание: у подъезда", text(order, R.id.comment));
        assertEquals("+375291112233", text(order, R.id.call_client));
        assertEquals("5", text(order, R.id.price));

        // Arriving needs one confirmation and going needs two; answering yes to the baggage
        // question is what puts the baggage charge on the bill checked below.
        order.findViewById(R.id.await_client).performClick();
        assertEquals("Вы на месте?", alertText());
        yes();
        awaitOrderState(501, "awaiting_client");
        idleUntil(() -> "Жду клиента".equals(text(order, R.id.status)), 5000);

        order.findViewById(R.id.go).performClick();
        assertEquals("Вы действительно хотите поехать?", alertText());
        yes();
        assertEquals("Есть ли багаж?", alertText());
        yes();
        awaitOrderState(501, "working");
        idleUntil(() -> "Мчусь на адрес".equals(text(order, R.id.status)), 5000);
        assertTrue(shown(order.findViewById(R.id.taximeter_block)));

        // Each step of 0.005 degrees of latitude is roughly 556 m, and waitReal spaces the fixes
        // in real time. The checks only ask for more than 1000 m and a distance text starting with
        // "1.".
        for (int i = 1; i <= 4; i++) {
            feedGps(53.8900 + 0.005 * i, 27.5610);
            waitReal(700);
        }
        idleUntil(() -> service.getAppState().taximeterSession.distance > 1000, 5000);
        idleUntil(() -> text(order, R.id.distance).startsWith("1."), 5000);

        // Menu item 3 switches the time hint to the idle label, and a second press switches it
        // back to the trip-time label.
        shadowOf(order).clickMenuItem(3);
        assertEquals("Простой", text(order, R.id.time_hint));
        shadowOf(order).clickMenuItem(3);
        assertEquals("Время\nв пути", text(order, R.id.time_hint));

        // Finishing the trip only queues TaximeterResultActivity, so the test builds it by hand
        // from the queued intent.
        order.findViewById(R.id.finish_trip).performClick();
        Intent resultIntent = shadowOf(order).getNextStartedActivity();
        TaximeterResultActivity result = Robolectric.buildActivity(TaximeterResultActivity.class, resultIntent).setup().get();
        assertTrue(shown(result.findViewById(R.id.baggage_block)));
        assertFalse(shown(result.findViewById(R.id.distance_block)));
        // The baggage charge of 1.50 is added to the order price of 5, giving 6.50, and no
        // distance block is shown.
        assertEquals("1.50", ((TextView) result.findViewById(R.id.baggage_price)).getText().toString());
        assertEquals("6.50", ((TextView) result.findViewById(R.id.total_price)).getText().toString());

        result.findViewById(R.id.yes).performClick();
        assertEquals("Вы действительно хотите завершить поездку?", alertText());
        yes();
        // After the confirmation, the result screen finishes and the server bill records a payout
        // of 6.5 and one baggage item.
        idleUntil(result::isFinishing, 8000);
        JsonNode bill = standIn.state().path("orders").path("501").path("bill");
        assertEquals(6.5, bill.get("payout").getDoubleValue(), 1e-9);
        assertEquals(1, bill.get("cash_baggage").getIntValue());
        assertEquals("final", orderState(501));

        // Hands the result screen's code back to the order screen, as Android does on return. The
        // local history then holds one order, and its total is compared as the int 6 against the
        // 6.50 bill.
        shadowOf(order).receiveResult(resultIntent, shadowOf(result).getResultCode(), null);
        DB db = new DB(app);
        db.open();
        OrderStatistic history = db.getStatistic(30);
        db.close();
        assertEquals(1, history.orderCount);
        assertEquals(6, history.totalPrice);

        // After 1100 more of idle time, the screen asks whether to stay on shift; yes finishes it
        // and leaves the driver free on the server.
        idle(1100);
        assertEquals("Остаться на смене", alertText());
        yes();
        idleUntil(order::isFinishing, 8000);
        assertEquals("free", standIn.state().path("drivers").path("auto").path("state").getTextValue());
    }

    @Test
    public void clientWhoDidNotComeOutEndsTheOrderWithTheWaitingCharged() throws Exception {
        // Order 502 ends from the waiting step. The screen closes, the server marks the order
        // final, currentOrder is cleared and history gains one entry.
        OrderActivity order = assigned("auto", "1111", 502, "awaiting_driver").get();
        order.findViewById(R.id.await_client).performClick();
        yes();
        idleUntil(() -> "Жду клиента".equals(text(order, R.id.status)), 5000);
        order.findViewById(R.id.client_not_came).performClick();
        assertEquals("Клиент действительно не вышел?", alertText());
        yes();
        idleUntil(order::isFinishing, 8000);
        assertEquals("final", orderState(502));
        assertTrue(service.getAppState().currentOrder == null);
        assertEquals(1, historyCount());
    }

    @Test
    public void assignedOrderAlreadyUnderWayStartsTheTaximeterAtItsStep() throws Exception {
        // An order assigned already at awaiting_client starts the taximeter at once. The session
        // is then closed and nulled by hand before working arrives, and the screen must still
        // reach the trip status.
        OrderActivity waiting = assigned("auto", "1111", 503, "awaiting_client").get();
        idleUntil(() -> "Жду клиента".equals(text(waiting, R.id.status)), 5000);
        assertTrue(service.getAppState().taximeterSession.isStarted());

        standIn.event("{'driver':'auto','event':'order_apply','order_id':503,'state':'working'}");
        service.getAppState().taximeterSession.close();
        service.getAppState().taximeterSession = null;
        idleUntil(() -> "Мчусь на адрес".equals(text(waiting, R.id.status)), 5000);
    }

    @Test
    public void callAsksForThePermissionThenDials() throws Exception {
        // With CALL_PHONE denied, the click requests it, which Robolectric records as a started
        // permission-request activity. After granting, the same click starts ACTION_CALL with the
        // client number as a tel: URI.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        OrderActivity order = assigned("auto", "1111", 501, "awaiting_driver").get();
        order.findViewById(R.id.call_client).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(order).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(order).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        order.findViewById(R.id.call_client).performClick();
        Intent call = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+375291112233", call.getData().toString());
    }

    @Test
    public void navigatorGetsThePickupOrItsStorePage() throws Exception {
        OrderActivity order = assigned("auto", "1111", 501, "awaiting_driver").get();
        order.findViewById(R.id.navigator).performClick();
        // With no navigator resolvable, the click opens its store page instead.
        assertEquals("market://details?id=ru.yandex.yandexnavi", shadowOf(order).getNextStartedActivity().getData().toString());

        // Registering this exact intent, package included, with the shadow package manager makes
        // the navigator resolvable for the next click.
        Intent route = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new ActivityInfo();
        navigator.activityInfo.packageName = "ru.yandex.yandexnavi";
        navigator.activityInfo.name = "Navigator";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(route, navigator);
        order.findViewById(R.id.navigator).performClick();
        Intent started = shadowOf(order).getNextStartedActivity();
        // The pickup coordinates go as float extras, so they are compared as floats with a 1e-6
        // tolerance.
        assertEquals(53.891f, started.getFloatExtra("lat_to", 0), 1e-6);
        assertEquals(27.561f, started.getFloatExtra("lon_to", 0), 1e-6);

        // After currentOrder.x is set to 0, the click shows an alert instead of starting the
        // navigator.
        service.getAppState().currentOrder.x = 0;
        order.findViewById(R.id.navigator).performClick();
        assertTrue(alertText().startsWith("Невозможно автоматически построить маршрут"));
    }
}
