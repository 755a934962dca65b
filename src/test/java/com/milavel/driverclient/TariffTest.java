/*
 * Builds bare tariffs of each type and sets only the costs a case needs. Each case runs calculate
 * on fixed distance, time, pause and waiting figures and checks the derived counts and totals; the
 * last wraps a tariff in a session and checks the bill built from it.
 */
package com.milavel.driverclient;

import android.app.Application;

import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.Model.Tariff;
import com.milavel.driverclient.Model.TariffType;
import com.milavel.driverclient.Model.TaximeterSession;
import com.milavel.driverclient.NewApi.Model.NewBill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The fare of each tariff type, the waiting, downtime and baggage charges, and the bill. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TariffTest {

    /**
     * Each case starts from a fresh tariff, so no field from another case carries over.
     */
    private static Tariff tariff(TariffType type) {
        Tariff t = new Tariff();
        t.tariffType = type;
        return t;
    }

    @Test
    public void fixedTariffChargesItsPriceAndWaitingPastTheAllowance() {
        Tariff t = tariff(TariffType.FIXED);
        t.fullCost = 12;
        t.waitTime = 3;
        t.waitCost = 0.5;
        // The expected 13.0 is the price 12 plus 2 waiting units at 0.5 each.
        t.calculate(4000, 600, 0, 0, 250, null, null, false, true);
        assertEquals(2, t.addedWaitTime);
        assertEquals(13.0, t.totalPrice, 1e-9);

        // With the last argument false, the expected 1.0 equals the 2 × 0.5 waiting charge alone,
        // without the price of 12.
        t.calculate(0, 0, 0, 0, 250, null, null, false, false);
        assertEquals(1.0, t.totalPrice, 1e-9);
    }

    @Test
    public void kilometreTariffChargesEachStartedKilometrePastTheBoundaryAndBaggage() {
        Tariff t = tariff(TariffType.KILOMETER);
        t.costBefore = 5;
        t.costAfter = 1.2;
        t.baggageCost = 1.5;
        // 2300 past the 5000 boundary count as 3 started kilometres: 5 + 3 × 1.2 + 1.5 = 10.1.
        t.calculate(7300, 900, 0, 0, 0, 5000.0, null, true, true);
        assertEquals(3.0, t.addedDistance, 1e-9);
        assertEquals(10.1, t.totalPrice, 1e-9);
        assertEquals(7.3, t.totalDistance, 1e-9);
    }

    @Test
    public void minuteTariffChargesEachStartedMinutePastTheBoundaryAndRoundsTheTripUp() {
        Tariff t = tariff(TariffType.MINUTE);
        t.costLanding = 3;
        t.costMinute = 0.4;
        // 350 past the 300 boundary gives 6 started minutes: 3 + 6 × 0.4 = 5.4.
        t.calculate(1000, 650, 0, 0, 0, null, 300.0, false, true);
        assertEquals(6, t.addedTime);
        assertEquals(5.4, t.totalPrice, 1e-9);

        // 90 reads as a 2-minute trip, 1.5 rounded up.
        t.calculate(1000, 90, 0, 0, 0, null, 300.0, false, true);
        assertEquals(2, t.totalTime);
        assertEquals(2, t.basicTime);
    }

    @Test
    public void hourTariffChargesStartedHalfHoursAndDowntimePastItsAllowance() {
        Tariff t = tariff(TariffType.HOUR);
        t.costLanding = 10;
        t.costHour = 20;
        t.pauseTime = 120;
        t.pauseCost = 0.2;
        // 2500 past the boundary gives 2 started half hours at 20 / 2 each, and 300 of pause
        // against 120 gives 3 extra: 10 + 20 + 3 × 0.2 = 30.6.
        t.calculate(0, 2800, 0, 300, 0, null, 300.0, false, true);
        assertEquals(2, t.addedTimeInHalfHours);
        assertEquals(3, t.addedPauseTime);
        assertEquals(30.6, t.totalPrice, 1e-9);
    }

    @Test
    public void billCarriesTheFareOfTheSession() {
        TaximeterSession session = new TaximeterSession();
        session.tariff = tariff(TariffType.MINUTE);
        session.tariff.costLanding = 3;
        session.tariff.costMinute = 0.4;
        session.tariff.waitTime = 1;
        session.tariff.waitCost = 0.3;
        session.haveBaggage = true;
        session.tariff.calculate(2500, 650, 0, 0, 200, null, 300.0, true, true);

        // The payout 6.3 is 3 + 6 × 0.4 for time plus 3 waiting units at 0.3; no baggage cost was
        // set.
        NewBill bill = new NewBill(new Order(), session, new ArrayList<>());
        assertEquals(6.3, bill.payout, 1e-9);
        assertEquals(2, bill.distance_total);
        assertEquals(11, bill.time_total);
        assertEquals(6, bill.cash_time);
        assertEquals(4, bill.wait_time_total);
        assertEquals(3, bill.cash_wait_time);
        assertEquals(1, bill.cash_baggage);
    }
}
