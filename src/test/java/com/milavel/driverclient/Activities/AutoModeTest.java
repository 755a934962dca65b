/*
 * Drives the auto-assignment flow end to end with HostTest helpers. Tests log in, push server
 * events through standIn, idle until a condition holds, then assert on screens, sent requests and
 * the service's app state. Screens started by another activity are built from the intent it
 * recorded. Results go back with receiveResult, so activity lifecycles follow the order the
 * platform would run. The menu field is set by onShift or by a test, so goLabel and the shift
 * button only work after a login.
 */
package com.milavel.driverclient.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.milavel.driverclient.HostTest;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.R;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shift, the offers and the free-orders map, for a driver in auto-assignment mode. */
public class AutoModeTest extends HostTest {

    /**
     * Menu screen of the current login; goLabel and the shift button taps read it, so each test
     * sets it before using them.
     */
    private MenuActivity menu;

    /**
     * Accepts the open dialog, then idles 500 ms so the work the confirmation triggers runs before
     * the next check.
     */
    private void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
        idle(500);
    }

    /**
     * Reads the shift button's caption only after 1100 ms of idling; every caption comparison in
     * these tests goes through this delay.
     */
    private String goLabel() {
        idle(1100);
        return ((TextView) menu.findViewById(R.id.go_auto_order_text)).getText().toString();
    }

    /**
     * Waits up to 8000 ms until standIn reports drivers.auto.state equal to the given value. The
     * lambda wraps checked exceptions in RuntimeException because the condition cannot throw them.
     */
    private void awaitState(String state) {
        idleUntil(() -> {
            try {
                return state.equals(standIn.state().path("drivers").path("auto").path("state").getTextValue());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 8000);
    }

    /** Logs in as the auto driver in the city at the position, starts work and opens the offers. */
    private ActivityController<AutoOrdersActivity> onShift(int city) {
        // The city argument picks the apply flow: city 0 applies straight from the confirmation,
        // while city 1 goes through ChoiceTimeActivity.
        menu = login(city, "auto", "1111");
        menu.findViewById(R.id.go_auto_order).performClick();
        confirm();
        // The offers screen is opened only once the menu has recorded a started activity, so open
        // builds it from that intent.
        idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 5000);
        return open(menu, AutoOrdersActivity.class);
    }

    /**
     * Collects order ids in adapter order, so comparing the result checks the sort as well as the
     * contents.
     */
    private List<Integer> listed(AutoOrdersActivity auto) {
        ListView list = (ListView) auto.findViewById(R.id.orders_list);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Order) list.getAdapter().getItem(i)).id);
        return ids;
    }

    private void tap(AutoOrdersActivity auto, int orderId) {
        ListView list = (ListView) auto.findViewById(R.id.orders_list);
        // indexOf gives -1 for an id that is not listed, so callers first wait until the id
        // appears.
        int position = listed(auto).indexOf(orderId);
        // The row view is taken from the adapter itself, because performItemClick needs a view for
        // the clicked position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(100);
    }

    @Test
    public void shiftStartsPausesAndGoesBackToWork() throws Exception {
        // Goes free, then pause, then free again. Each step taps the button, checks the question,
        // confirms, and waits for the server-side state before checking the caption.
        onShift(0);
        awaitState("free");
        assertEquals("Взять\nпаузу", goLabel());

        menu.findViewById(R.id.go_auto_order).performClick();
        assertEquals("Вы действительно хотите взять перерыв?", alertText());
        confirm();
        awaitState("pause");
        assertEquals("Вернуться\nк работе", goLabel());

        menu.findViewById(R.id.go_auto_order).performClick();
        assertEquals("Вы действительно хотите вернуться к работе?", alertText());
        confirm();
        awaitState("free");
        // Going back to work starts the offers screen again; this is checked through the intent
        // the menu started.
        idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 5000);
        assertEquals(AutoOrdersActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Взять\nпаузу", goLabel());
    }

    @Test
    public void refusedStartOfWorkChangesNothing() throws Exception {
        // The off driver's start of work is refused. After the error alert nothing has been
        // started, and the caption is the one read before the tap.
        menu = login(0, "off", "3333");
        String before = goLabel();
        menu.findViewById(R.id.go_auto_order).performClick();
        assertEquals("Вы действительно хотите выйти на смену?", alertText());
        confirm();
        awaitAlert("Не удалось выйти на смену");
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(before, goLabel());
    }

    @Test
    public void offersAreListedVipFirstThenByRankAndTakenWithYes() throws Exception {
        AutoOrdersActivity auto = onShift(0).get();
        // Three offers with the same 60 s duration and 800 m distance, so the expected order 502,
        // 503, 501 comes from the VIP flag and rank alone.
        for (int id : new int[]{501, 502, 503}) standIn.event("{'driver':'auto','event':'offer','order_id':" + id + ",'duration':60,'distance':800}");
        idleUntil(() -> listed(auto).size() == 3, 5000);
        assertEquals(Arrays.asList(502, 503, 501), listed(auto));

        tap(auto, 501);
        // The confirmation holds the order's class, pickup address and price, each on its own
        // line.
        assertTrue(alertText().contains("Эконом\nКирова, д.2\n5.0р"));
        confirm();
        idleUntil(() -> shadowOf(auto).peekNextStartedActivity() != null, 5000);
        assertEquals(OrderActivity.class.getName(), shadowOf(auto).getNextStartedActivity().getComponent().getClassName());
        // In city 0 no arrival time is chosen, and the apply carries a duration of 900 instead of
        // the offer's 60.
        assertEquals(900, sent("auto", "offer_apply").get("duration").getIntValue());
        assertEquals(501, service.getAppState().currentOrder.id);
    }

    @Test
    public void refusedOfferShowsTheServersMessageAndClearsTheOrder() throws Exception {
        AutoOrdersActivity auto = onShift(0).get();
        standIn.event("{'driver':'auto','event':'offer','order_id':501,'duration':60}");
        idleUntil(() -> listed(auto).size() == 1, 5000);
        tap(auto, 501);
        // Another driver takes 501 between the tap and the confirm, so the apply that follows is
        // refused.
        standIn.event("{'driver':'other','event':'order_apply','order_id':501,'state':'awaiting_driver'}");
        confirm();
        awaitAlert("Заказ уже взят другим водителем");
        // A refused apply must not leave the order as the current one.
        assertNull(service.getAppState().currentOrder);
    }

    @Test
    public void offersThatRunOutUnansweredPauseTheDriver() throws Exception {
        AutoOrdersActivity auto = onShift(0).get();
        // An offer lasting 1 s that is left unanswered must close the offers screen, raise the
        // missed-order alert and put the driver on pause.
        standIn.event("{'driver':'auto','event':'offer','order_id':501,'duration':1}");
        idleUntil(() -> listed(auto).size() == 1, 5000);
        idleUntil(auto::isFinishing, 6000);
        awaitAlert("Пропущен заказ. Вы поставлены на паузу");
        awaitState("pause");
    }

    /** Taps the offer, answers ChoiceTimeActivity with the button and comes back to the list. */
    private void chooseArrivalTime(ActivityController<AutoOrdersActivity> controller, int orderId, int button) {
        AutoOrdersActivity auto = controller.get();
        tap(auto, orderId);
        Intent choice = shadowOf(auto).getNextStartedActivity();
        assertEquals(ChoiceTimeActivity.class.getName(), choice.getComponent().getClassName());
        // The list is paused and stopped while the chooser is in front. It is restarted only after
        // the result arrives, mirroring the platform's lifecycle around a started activity.
        controller.pause().stop();
        ActivityController<ChoiceTimeActivity> chooser = Robolectric.buildActivity(ChoiceTimeActivity.class, choice).setup();
        chooser.get().findViewById(button).performClick();
        // The chooser's own result code and intent are handed to the list as its activity result.
        shadowOf(auto).receiveResult(choice, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
        controller.restart().start().resume();
    }

    @Test
    public void inACityWithoutIdTheDriverChoosesTheArrivalTime() throws Exception {
        // City 1 goes through ChoiceTimeActivity, and the meet10 button leads to an apply with
        // duration 600.
        ActivityController<AutoOrdersActivity> controller = onShift(1);
        AutoOrdersActivity auto = controller.get();
        standIn.event("{'driver':'auto','event':'offer','order_id':503,'duration':60}");
        idleUntil(() -> listed(auto).size() == 1, 5000);
        chooseArrivalTime(controller, 503, R.id.meet10);

        idleUntil(() -> shadowOf(auto).peekNextStartedActivity() != null, 5000);
        assertEquals(OrderActivity.class.getName(), shadowOf(auto).getNextStartedActivity().getComponent().getClassName());
        // A successful apply finishes the list. Destroying it and waiting 1500 ms of real time
        // lets its teardown finish before the state must read free.
        assertTrue(auto.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(600, sent("auto", "offer_apply").get("duration").getIntValue());
        waitReal(1500);
        awaitState("free");
    }

    @Test
    public void arrivalTimeApplyForATakenOrderShowsTheRefusalOnTheList() throws Exception {
        ActivityController<AutoOrdersActivity> controller = onShift(1);
        AutoOrdersActivity auto = controller.get();
        for (int id : new int[]{501, 503}) standIn.event("{'driver':'auto','event':'offer','order_id':" + id + ",'duration':60}");
        idleUntil(() -> listed(auto).size() == 2, 5000);
        // 503 is taken by another driver before the time is chosen. The refusal must leave the
        // list open with 501 still on it.
        standIn.event("{'driver':'other','event':'order_apply','order_id':503,'state':'awaiting_driver'}");
        chooseArrivalTime(controller, 503, R.id.meet15);

        awaitAlert("Заказ уже взят другим водителем");
        assertFalse(auto.isFinishing());
        assertTrue(listed(auto).contains(501));
        assertNull(service.getAppState().currentOrder);
    }

    @Test
    public void rankComparatorPutsVipFirstThenHigherRankThenNearer() {
        // The VIP order with rank 0 comes first. Among rank 5, distance 100 precedes 900 and an
        // unknown distance comes after both. Rank 1 comes last despite its distance of 10.
        Order vip = order(1, 0, null, true), far = order(2, 5, 900, false), near = order(3, 5, 100, false),
                unknown = order(4, 5, null, false), low = order(5, 1, 10, false);
        List<Order> orders = new ArrayList<>(Arrays.asList(low, unknown, far, near, vip));
        Collections.sort(orders, new Order.OrderRankComparator());
        assertEquals(Arrays.asList(vip, near, far, unknown, low), orders);
    }

    private static Order order(int id, int rank, Integer distance, boolean vip) {
        Order o = new Order();
        o.id = id;
        o.rank = rank;
        o.distance = distance;
        o.vip = vip;
        return o;
    }

    @Test
    public void freeOrdersMapShowsEachOrderAndTheCar() throws Exception {
        // The fed GPS fix must come back as the car marker's point, matched to within 1e-9
        // degrees.
        feedGps(53.9, 27.56);
        login(0, "auto", "1111");
        FreeOrdersMapActivity map = Robolectric.buildActivity(FreeOrdersMapActivity.class).setup().get();
        idleUntil(() -> map.ordersOverlay.items.size() == 4, 5000);
        idleUntil(() -> map.carOverlay.items.size() == 1, 8000);
        assertEquals(53.9, map.carOverlay.items.get(0).point.lat, 1e-9);
        assertEquals(27.56, map.carOverlay.items.get(0).point.lon, 1e-9);

        standIn.event("{'driver':'other','event':'order_apply','order_id':501,'state':'awaiting_driver'}");
        // After another driver takes 501, 61 s of idling lets the map refresh, and the count drops
        // from four orders to three.
        idle(61000);
        idleUntil(() -> map.ordersOverlay.items.size() == 3, 5000);
    }

    @Test
    public void freeOrdersMapPollsOnlyWhileShownEvenWhenItsRepliesComeLater() {
        login(0, "auto", "1111");
        // Paused right after setup, the map must stop polling: two orders_map requests are
        // expected, and still two after 61 s.
        ActivityController<FreeOrdersMapActivity> map = Robolectric.buildActivity(FreeOrdersMapActivity.class).setup();
        map.pause();
        idleUntil(() -> count("auto", "orders_map") == 2, 5000);
        // The real-time waits let replies that arrive late be handled before counting, so a late
        // reply that restarted polling would show up in the count.
        waitReal(500);
        idle(61000);
        waitReal(500);
        assertEquals(2, count("auto", "orders_map"));

        map.resume();
        // Resuming restarts polling, which must bring the count to exactly four and keep it there.
        idleUntil(() -> count("auto", "orders_map") == 4, 5000);
        waitReal(500);
        assertEquals(4, count("auto", "orders_map"));
    }

    @Test
    public void offersScreenRestoredBeforeTheServiceHasAStateWaitsForIt() throws Exception {
        // Built before any login, so the service has no state yet. The screen must stay open and
        // list offers once a login provides the state.
        AutoOrdersActivity auto = Robolectric.buildActivity(AutoOrdersActivity.class).setup().get();
        idle(1500);
        assertFalse(auto.isFinishing());

        login(0, "auto", "1111");
        standIn.event("{'driver':'auto','event':'offer','order_id':501,'duration':600}");
        idleUntil(() -> listed(auto).contains(501), 5000);
    }
}
