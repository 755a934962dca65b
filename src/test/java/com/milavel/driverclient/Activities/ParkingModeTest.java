/*
 * Exercises the parking screens for the driver park, who is used here with password 2222. The
 * parkings helper logs in, waits for three parkings and a registered parking, and opens
 * ParkingListActivity from the menu. Context menus are read from the latest shown AlertDialog,
 * compared against the dialog that was latest before the gesture, so hold and tap return an empty
 * list when nothing opened; choose clicks an item by its label. Tests cover registering, search,
 * grid columns, polling of a parking's orders only while shown, receivers removed on destroy,
 * offers and the back button, and invoked orders.
 */
package com.milavel.driverclient.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.milavel.driverclient.HostTest;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.Model.Parking;
import com.milavel.driverclient.R;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Parkings, a parking's orders, offers at a parking and parking order alerts, for the parking
 * driver, who starts registered at parking 1.
 */
public class ParkingModeTest extends HostTest {

    /**
     * The menu screen of the latest login, set by parkings and reassigned by the test that logs in
     * itself.
     */
    private MenuActivity menu;

    private ParkingListActivity parkings() {
        menu = login(0, "park", "2222");
        // Both the three parkings and the starting registration must arrive before the list opens,
        // or its header and counts are read too early. The idle(200) after opening lets the new
        // screen settle before getChildAt is used.
        idleUntil(() -> service.getAppState().parkingList.size() == 3 && service.getAppState().registeredParking != null, 5000);
        menu.findViewById(R.id.parkings).performClick();
        ParkingListActivity list = follow(menu, ParkingListActivity.class);
        idle(200);
        return list;
    }

    private static GridView grid(ParkingListActivity list) {
        return (GridView) list.findViewById(R.id.parking_grid);
    }

    private static List<String> names(ParkingListActivity list) {
        List<String> names = new ArrayList<>();
        // Collects names from the adapter, so the result reflects any search filter in force.
        for (int i = 0; i < grid(list).getAdapter().getCount(); i++) names.add(((Parking) grid(list).getAdapter().getItem(i)).name);
        return names;
    }

    /** The items of the context menu that shows now, or none. */
    private static List<String> contextMenu(android.app.Dialog before) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        // The same dialog as before means the gesture opened nothing; a non-alert or dismissed
        // dialog also counts as no menu.
        if (dialog == before || !(dialog instanceof AlertDialog) || !dialog.isShowing()) return items;
        ListView listView = ((AlertDialog) dialog).getListView();
        // A null listView, as in an alert without a list, also gives an empty result; items are
        // taken as the string form of each adapter item.
        for (int i = 0; listView != null && i < listView.getAdapter().getCount(); i++) items.add(String.valueOf(listView.getAdapter().getItem(i)));
        return items;
    }

    private static List<String> hold(ParkingListActivity list, int position) {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // getChildAt counts only laid-out children, so position must be a visible cell.
        grid(list).getChildAt(position).performLongClick();
        idle(100);
        return contextMenu(before);
    }

    private static List<String> tap(ParkingListActivity list, int position) {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // The item id passed equals the position.
        grid(list).performItemClick(grid(list).getChildAt(position), position, position);
        idle(100);
        return contextMenu(before);
    }

    private static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing null re-reads the showing dialog's items without the before check. If item is
        // absent, indexOf returns -1 and that index is clicked.
        shadowOf(dialog).clickOnItem(contextMenu(null).indexOf(item));
        idle(100);
    }

    @Test
    public void parkingsShowCountsAndQueueAndRegisterByHold() throws Exception {
        ParkingListActivity list = parkings();
        // One subs request so far; the default layout gives 3 columns, parking 1 shows two orders
        // and parking 2 one driver.
        assertEquals(1, count("park", "subs"));
        assertEquals(3, grid(list).getNumColumns());
        assertEquals("2", ((TextView) grid(list).getChildAt(0).findViewById(R.id.order_count)).getText().toString());
        assertEquals("1", ((TextView) grid(list).getChildAt(1).findViewById(R.id.driver_count)).getText().toString());

        // Holding the registered parking offers unregister and view orders; after unregistering,
        // the header asks the driver to choose the nearest parking.
        assertEquals(Arrays.asList("Отменить регистрацию", "Просмотр заказов"), hold(list, 0));
        choose("Отменить регистрацию");
        idleUntil(() -> service.getAppState().registeredParking == null, 5000);
        assertEquals("Выберите ближайшую к вам стоянку", ((TextView) list.findViewById(R.id.header)).getText().toString());

        // With default settings a tap opens no menu, only a hold does. Registering at parking 2
        // shows the queue, where 102 is the one bold span.
        assertTrue(tap(list, 1).isEmpty());
        assertEquals(Arrays.asList("Зарегистрироваться", "Просмотр заказов"), hold(list, 1));
        choose("Зарегистрироваться");
        TextView queue = (TextView) list.findViewById(R.id.queue);
        idleUntil(() -> shown(list.findViewById(R.id.queue_block)), 5000);
        assertEquals("Водители в очереди: 104, 102", queue.getText().toString());
        Spanned text = (Spanned) queue.getText();
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals("102", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());

        ((EditText) list.findViewById(R.id.search)).setText("Цен");
        // The typed text filters the grid down to the single matching parking.
        idle(200);
        assertEquals(Arrays.asList("Центр"), names(list));
    }

    @Test
    public void tapGestureOpensTheMenuAndTheLayoutSetsTheColumns() {
        // With these two settings a tap opens the menu and a hold does not, and the grid has one
        // column. With parkingMode 4, a freshly built list has two.
        app.parkingRegister = 2;
        app.parkingMode = 3;
        ParkingListActivity list = parkings();
        assertEquals(1, grid(list).getNumColumns());
        assertEquals(Arrays.asList("Отменить регистрацию", "Просмотр заказов"), tap(list, 0));
        assertTrue(hold(list, 1).isEmpty());

        app.parkingMode = 4;
        assertEquals(2, grid(Robolectric.buildActivity(ParkingListActivity.class).setup().get()).getNumColumns());
    }

    @Test
    public void refusedRegisterShowsTheServersMessage() throws Exception {
        ParkingListActivity list = parkings();
        // A driver_refresh with connection_mode private produces the taken-off-shift alert. A
        // later register attempt then shows the server's refusal text.
        standIn.event("{'driver':'park','event':'driver_refresh','changes':{'connection_mode':'private'}}");
        awaitAlert("Вы сняты со смены");
        hold(list, 2);
        choose("Зарегистрироваться");
        awaitAlert("Нельзя встать на стоянку: вы сняты со смены");
    }

    @Test
    public void parkingOrdersAreListedPolledAndApplied() throws Exception {
        ParkingListActivity list = parkings();
        hold(list, 0);
        choose("Просмотр заказов");
        ParkingOrdersActivity orders = follow(list, ParkingOrdersActivity.class);
        ListView listView = (ListView) orders.findViewById(R.id.orders_list);
        idleUntil(() -> listView.getAdapter().getCount() == 2, 5000);

        // Records the parking_info count and advances 21000 of idle time, then expects at least
        // one more request, so the screen polls again within that span.
        int polls = count("park", "parking_info");
        idle(21000);
        idleUntil(() -> count("park", "parking_info") > polls, 5000);

        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) ids.add(((Order) listView.getAdapter().getItem(i)).id);
        // Positions are looked up by id, since the list order is not assumed. Order 502 is not yet
        // takeable and only shows an alert; 501 asks for confirmation and, once confirmed, opens
        // OrderActivity with 501 as the current order.
        int notYet = ids.indexOf(502), free = ids.indexOf(501);
        listView.performItemClick(listView.getAdapter().getView(notYet, null, listView), notYet, notYet);
        assertEquals("Заказ еще не доступен для взятия", alertText());

        listView.performItemClick(listView.getAdapter().getView(free, null, listView), free, free);
        assertTrue(alertText().startsWith("Вы действительно хотите взять заказ?"));
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> shadowOf(orders).peekNextStartedActivity() != null, 5000);
        assertEquals(OrderActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
        assertEquals(501, service.getAppState().currentOrder.id);
    }

    @Test
    public void parkingOrdersPollOnlyWhileShownEvenWhenTheReplyComesLater() {
        ParkingListActivity list = parkings();
        hold(list, 0);
        choose("Просмотр заказов");
        ActivityController<ParkingOrdersActivity> orders = open(list, ParkingOrdersActivity.class);
        // The screen is paused before the reply arrives. The single parking_info request still
        // completes, but after 21000 of idle time and the real waits for a late reply, no second
        // poll has been sent.
        orders.pause();
        idleUntil(() -> count("park", "parking_info") == 1, 5000);
        waitReal(500);
        idle(21000);
        waitReal(500);
        assertEquals(1, count("park", "parking_info"));
    }

    /** How many receivers listen locally for the action. */
    private int receivers(String action) throws Exception {
        // Reads LocalBroadcastManager's private mActions map, keyed by action with a list of
        // receivers, by reflection. A missing key counts as 0.
        java.lang.reflect.Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> listening = ((java.util.Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app))).get(action);
        return listening == null ? 0 : listening.size();
    }

    @Test
    public void closedParkingListLeavesNoReceiverBehind() throws Exception {
        int before = receivers("parking_order_id");
        menu = login(0, "park", "2222");
        idleUntil(() -> service.getAppState().parkingList.size() == 3, 5000);
        menu.findViewById(R.id.parkings).performClick();
        ActivityController<ParkingListActivity> list = open(menu, ParkingListActivity.class);
        idle(200);
        // Opening the list adds two receivers for parking_order_id, and destroying it must bring
        // the count back to the value before login.
        assertEquals(before + 2, receivers("parking_order_id"));
        list.pause().stop().destroy();
        assertEquals(before, receivers("parking_order_id"));
    }

    @Test
    public void offersAtAParkingOpenTheirScreenAndBackRefusesAllButVip() throws Exception {
        // Two offers open the offers screen and start vibration. Back does not close the screen;
        // it sends one offer_cancel, and after 600 of idle time only the VIP order remains.
        ActivityController<ParkingActiveOrdersActivity> controller = offered(501, 502);
        assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
        ParkingActiveOrdersActivity offers = controller.get();
        ListView listView = (ListView) offers.findViewById(R.id.orders_list);

        offers.onBackPressed();
        assertFalse(offers.isFinishing());
        idleUntil(() -> count("park", "offer_cancel") == 1, 5000);
        idle(600);
        assertEquals(1, listView.getAdapter().getCount());
        assertTrue(((Order) listView.getAdapter().getItem(0)).isVip());

        // Taking the remaining VIP offer opens OrderActivity with 502 as the current order.
        takeFirst(offers);
        idleUntil(() -> shadowOf(offers).peekNextStartedActivity() != null, 5000);
        assertEquals(OrderActivity.class.getName(), shadowOf(offers).getNextStartedActivity().getComponent().getClassName());
        assertEquals(502, service.getAppState().currentOrder.id);

        // The VIP order taken is no offer any more: the VIP poll opens no offers screen over it.
        controller.pause().stop().destroy();
        idle(26000);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /** The offers screen with the offers of these orders listed. */
    private ActivityController<ParkingActiveOrdersActivity> offered(int... ids) throws Exception {
        parkings();
        // Each offer event carries a duration of 60. The helper waits for the offers screen to be
        // started, opens it, and waits until its list has one row per id.
        for (int id : ids) standIn.event("{'driver':'park','event':'offer','order_id':" + id + ",'duration':60}");
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        ActivityController<ParkingActiveOrdersActivity> controller = open(app, ParkingActiveOrdersActivity.class);
        ListView listView = (ListView) controller.get().findViewById(R.id.orders_list);
        idleUntil(() -> listView.getAdapter().getCount() == ids.length, 5000);
        return controller;
    }

    private static void takeFirst(ParkingActiveOrdersActivity offers) {
        ListView listView = (ListView) offers.findViewById(R.id.orders_list);
        // Clicks row 0, then confirms the question it raises.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void takenOfferIsNotRefused() throws Exception {
        ActivityController<ParkingActiveOrdersActivity> controller = offered(501);
        // After the only offer is taken and the screen destroyed, half a second of real time
        // passes with no offer_cancel sent.
        takeFirst(controller.get());
        idleUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null, 5000);
        controller.pause().stop().destroy();
        waitReal(500);
        assertEquals(0, count("park", "offer_cancel"));
    }

    @Test
    public void afterARefusedApplyTheScreenStillClosesOnceItsOffersAreGone() throws Exception {
        ActivityController<ParkingActiveOrdersActivity> controller = offered(501);
        // Another driver takes 501 first, so the apply is refused with an alert. The screen stays
        // open until offer_delete removes its last offer, then finishes.
        standIn.event("{'driver':'other','event':'order_apply','order_id':501,'state':'awaiting_driver'}");
        takeFirst(controller.get());
        awaitAlert("Заказ уже взят другим водителем");
        standIn.event("{'driver':'park','event':'offer_delete','order_id':501}");
        idleUntil(controller.get()::isFinishing, 5000);
    }

    @Test
    public void actionBarUnregistersFromTheParking() throws Exception {
        ParkingActiveOrdersActivity offers = offered(502).get();
        // Menu item 10 asks to unregister. Confirming clears registeredParking and empties parking
        // 1's queue on the server.
        shadowOf(offers).clickMenuItem(10);
        assertEquals("Вы действительно хотите отменить регистрацию на стоянке?", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> service.getAppState().registeredParking == null, 5000);
        assertEquals("[]", standIn.state().path("parkings").path("1").path("queue").toString());
    }

    @Test
    public void invokedParkingOrderIsKeptAlertedAndRefreshesTheList() throws Exception {
        // With invokeEnabled, standIn must report the invoke event for order 503 at parking 2 as
        // sent. The order then appears in orderList with parkingId 2, melodyInvoke plays and the
        // parkings_small count rises.
        app.invokeEnabled = true;
        ParkingListActivity list = parkings();
        int refreshes = count("park", "parkings_small");
        JsonNode sent = standIn.event("{'driver':'park','event':'invoke','kind':'register','parking_id':2,'order_id':503}");
        assertTrue(sent.get("sent").getBooleanValue());
        idleUntil(() -> service.getAppState().orderList.get(503) != null, 5000);
        assertEquals(2, service.getAppState().orderList.get(503).parkingId);
        idleUntil(() -> playing("melodyInvoke"), 5000);
        idleUntil(() -> count("park", "parkings_small") > refreshes, 5000);
    }
}
