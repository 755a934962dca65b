/*
 * Builds a bill from a taximeter session's tariff. It rounds the total price into payout,
 * truncates distances, times and waits to whole numbers, and turns the baggage flag into 1 or 0.
 * Which added time is charged depends on whether the tariff is per minute. The given track is kept
 * as passed. Values are written to the app log along with each track location.
 */
package com.milavel.driverclient.NewApi.Model;

import com.milavel.driverclient.App;
import com.milavel.driverclient.Model.CarLocation;
import com.milavel.driverclient.Model.Order;
import com.milavel.driverclient.Model.Tariff;
import com.milavel.driverclient.Model.TariffType;
import com.milavel.driverclient.Model.TaximeterSession;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class NewBill {

    public int total_price;
    public double payout;
    public int total_distance;
    public int added_distance;
    public int total_time;
    public int added_time;
    public int total_wait_time;
    public int added_wait_time;
    public int added_pause_time;
    public Boolean have_baggage;
    public int tariff_type;


    public int distance_total;
    public int cash_distance;

    public int time_total;
    public int cash_time;

    public int cash_pause_time;

    public int wait_time_total;
    public int cash_wait_time;

    public int cash_pause_total_time;
    public int cash_wait_total_time;

    public int cash_baggage;


    public List<CarLocation> track;

    public NewBill(Order order, TaximeterSession session, List<CarLocation> track) {

        this.track = track;

        Tariff t = session.tariff;

        // round the total price to two decimals with '.' as separator
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        // Double.parseDouble below accepts only '.', so a locale whose separator is ',' would
        // otherwise make it throw.
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat newFormat = new DecimalFormat("#0.00", otherSymbols);

        String s = newFormat.format(t.totalPrice);

        // Example: 123.456 formats as "123.46" and parses back to 123.46. DecimalFormat rounds
        // half-even, so 0.125 gives 0.12.
        payout = Double.parseDouble(s);

        // The casts truncate toward zero, so 12.9 becomes 12.
        distance_total = (int)t.totalDistance;
        cash_distance = (int)t.addedDistance;

        time_total = (int)t.totalTime;

        // t.tariffType must be non-null because equals is called on it. Every non-MINUTE type
        // falls through to addedTimeInHours.
        if(t.tariffType.equals(TariffType.MINUTE)){
            cash_time = (int)t.addedTime;
        } else {
            cash_time = (int)t.addedTimeInHours;
        }

        cash_pause_time = (int)t.addedPauseTime;

        wait_time_total = (int)t.totalWaitTime;
        cash_wait_time = (int)t.addedWaitTime;

        cash_baggage = session.haveBaggage?1:0;

        App.log("price: " + total_price);
        App.log("distance: " + total_distance);
        App.log("addDistance: " + added_distance);
        App.log("time: " + total_time);
        App.log("addTime: " + added_time);
        App.log("addTimeInHours: " + t.addedTimeInHours);
        App.log("addPauseTime: " + t.addedPauseTime);
        App.log("waitTime: " + t.totalWaitTime);
        App.log("addWaitTime: " + t.addedWaitTime);
        App.log("baggage: " + have_baggage);


        // A null or empty track logs nothing further.
        if (track != null && track.size() > 0){

            App.log("track: ");

            for(CarLocation l : track){
                App.log("location: " + l);
            }
        }
    }
}
