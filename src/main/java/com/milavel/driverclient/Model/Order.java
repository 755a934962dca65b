/*
 * Client-side order record. It is built from raw fields, copied from another `Order`, or converted
 * from a `NewOrder`, which also translates that order's generic tariff values into a typed
 * `Tariff`. Phone numbers are reduced to digits and '+', and get a leading '+' when the digits
 * start with "375". Identity is the numeric id alone. `OrderRankComparator` sets the display order
 * that `OrderList` keeps after every update.
 */
package com.milavel.driverclient.Model;

import com.milavel.driverclient.App;
import com.milavel.driverclient.NewApi.Model.NewCheckPoint;
import com.milavel.driverclient.NewApi.Model.NewOrder;
import com.milavel.driverclient.NewApi.Model.NewTariff;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Order {
    public int id;
    public String name;
    public String addressFrom;
    public String addressTo;
    public OrderStatus orderStatus;
    public DriverAnswer driverAnswer;
    public int time;
    public int takeTime;
    public String comment;
    public String phone;
    public long x;
    public long y;
    public long z;
    public Tariff tariff;
    public int startTime;
    public double distanceToClient;
    public int arrivalTime;
    public Integer endTime;
    public Integer distance;
    public Integer discount;
    public NewCheckPoint sourcePoint;
    /**
     * Both point lists start empty, so code that iterates them works even when no points were
     * assigned.
     */
    public List<NewCheckPoint> destinationPoints = new ArrayList<NewCheckPoint>();
    public List<NewCheckPoint> commingCheckpoints = new ArrayList<NewCheckPoint>();
    public int rank;
    public boolean vip;
    public boolean can_assign_by_desire;
    public boolean is_corporate;
    public int parkingId;
    public long dest_x,dest_y;
    public String message;



    public Order() {
    }

    public Order(int id, String name, String addressFrom, OrderStatus orderStatus, DriverAnswer driverAnswer, int time, int takeTime, String comment, String addressTo, String phone, long x, long y, long z, Tariff tariff, int startTime, double distanceToClient, int arrivalTime, int parkingId) {
        this.id = id;
        this.name = name;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.orderStatus = orderStatus;
        this.driverAnswer = driverAnswer;
        this.time = time;
        this.takeTime = takeTime;
        this.comment = comment;

        // Drops everything except digits and '+'; a null phone becomes the empty string. For
        // example, "375 29 1234" becomes "375291234", and the next step makes it "+375291234".
        if (phone != null) {
            this.phone = phone.replaceAll("[^+\\d]", "");
        } else
            this.phone = "";
        // Tests the raw input, not the stripped value, so an input that already starts with "+375"
        // keeps a single plus.
        if (phone != null && phone.startsWith("375", 0)) {
            this.phone = "+" + this.phone;

        }


        this.x = x;
        this.y = y;
        this.z = z;
        this.tariff = tariff;
        this.startTime = startTime;
        this.distanceToClient = distanceToClient;
        this.arrivalTime = arrivalTime;
        this.endTime = null;
        this.discount = null;
    }

    /**
     * Copies identity, addresses, status, contact and tariff, and shares the same checkpoint list
     * object. Fields such as `startTime`, `rank`, `vip` and `distance` stay at their defaults.
     */
    public Order(Order order) {
        this.id = order.id;
        this.name = order.name;
        this.addressFrom = order.addressFrom;
        this.addressTo = order.addressTo;
        this.orderStatus = order.orderStatus;
        this.driverAnswer = order.driverAnswer;
        this.time = order.time;
        this.takeTime = order.takeTime;
        this.comment = order.comment;

        this.phone = order.phone;

        this.x = order.x;
        this.y = order.y;
        this.z = order.z;
        this.tariff = order.tariff;
        this.commingCheckpoints = order.commingCheckpoints;
        // The copied phone is already normalized, so a plus is added only when the source phone
        // still starts with "375".
        if (phone.startsWith("375", 0)) {
            phone = "+" + phone;

        }

    }


    /**
     * New orders always start as `ORDER_RECEIVED` with `ANSWER_GREATER_10_MINUTE`. The destination
     * address is "" when there is no place-to. The tariff passed as null here is rebuilt below.
     */
    public Order(NewOrder o) {
        this(
                o.id.intValue(),
                o.service_name,
                o.getPlaceFrom().getFullAddress(),
                OrderStatus.ORDER_RECEIVED,
                DriverAnswer.ANSWER_GREATER_10_MINUTE,
                o.getPlaceFrom().time,
                0,
                o.comment,
                o.getPlaceTo() != null ? o.getPlaceTo().getFullAddress() : "",
                o.client_phone,
                o.getPlaceFrom().gps.x,
                o.getPlaceFrom().gps.y,
                0,
                null, 0, 0,
                o.arrival_time,
                o.getParkingId()

        );

        NewTariff t = o.tariff;
        // `takeTime` was passed as 0 above and is replaced here with the order state's `before`
        // value.
        this.takeTime = o.state.before;
        if (o.getPlaceTo() != null) {
            this.dest_x = o.getPlaceTo().gps.x;
            this.dest_y = o.getPlaceTo().gps.y;

        }

        // `TariffType.getEnum` throws on an unknown code, which aborts this constructor. The four
        // generic values mean different things per type: value1 is `fullCost` for FIXED,
        // `costBefore` for KILOMETER and `costLanding` for MINUTE or HOUR. NONE copies nothing
        // further, and MIXED gets only the pause, wait and baggage settings.
        if (t != null) {
            Tariff tariff = new Tariff();
            tariff.tariffType = TariffType.getEnum(t.tariff_type);
            if (!tariff.tariffType.equals(TariffType.NONE)) {
                tariff.pauseTime = t.tariff_pause_time;
                tariff.pauseCost = t.tariff_pause_cost;
                tariff.waitTime = t.tariff_wait_time;
                tariff.waitCost = t.tariff_wait_cost;
                tariff.baggageCost = t.tariff_baggage_cost;
                if (tariff.tariffType.equals(TariffType.FIXED)) {
                    tariff.fullCost = t.tariff_value1;
                } else if (tariff.tariffType.equals(TariffType.KILOMETER)) {
                    tariff.costBefore = t.tariff_value1;
                    tariff.distanceBefore = t.tariff_value2;
                    tariff.costAfter = t.tariff_value3;
                    tariff.timeBefore = t.tariff_value4;
                } else if (tariff.tariffType.equals(TariffType.MINUTE)) {
                    tariff.costLanding = t.tariff_value1;
                    tariff.costMinute = t.tariff_value2;
                    tariff.timeBefore = t.tariff_value3;
                    tariff.distanceBefore = t.tariff_value4;
                } else if (tariff.tariffType.equals(TariffType.HOUR)) {
                    tariff.costLanding = t.tariff_value1;
                    tariff.costHour = t.tariff_value2;
                    tariff.timeBefore = t.tariff_value3;
                    tariff.distanceBefore = t.tariff_value4;
                }
            }
            this.tariff = tariff;
        }

        sourcePoint = o.getPlaceFrom();
        destinationPoints = o.getDestinationPoints();

        distance = o.distance;
        rank = o.rank;
        vip = o.options.persistent;
        can_assign_by_desire = o.can_assign_by_desire;
        is_corporate = o.is_corporate;
        // `discount` stays null unless the options carry one; `isDiscount()` reads that null.
        if (o.options.isDiscount())
            discount = o.options.discount.data.discount;
        parkingId = o.getParkingId();
        // Catches inputs whose stripped digits start with "375" but whose raw text did not. For
        // example, "(375) 29" becomes "37529" without a plus in the delegated constructor, then
        // "+37529" here.
        if (phone.startsWith("375", 0)) {
            phone = "+" + phone;

        }
    }

    /**
     * Returns "" without a source point. When the state service knows the point's parking, its
     * name is prefixed, as in "[P1] Main St 1".
     */
    public String getSourcePointAsString(App app) {
        String res = "";
        if(sourcePoint != null) {
            res = res + sourcePoint.getFullAddress();
            Parking park = app.getStateService().getParkingById(sourcePoint.parking_id);
            if (park != null)
                res = "[" + park.name + "] " + res;
        }
        return res;
    }

    /**
     * Joins each point's address-with-parking using newlines, with none after the last; an empty
     * list gives "".
     */
    public String getDestinationPointsAsString(App app) {
        String addr = "";
        int i = 0;
        for(NewCheckPoint p : destinationPoints) {

            if(i!= 0)
                addr = addr + "\n";
            addr = addr + p.getAddressWithParking(app);
            ++i;
        }
        if(destinationPoints.size() == 0)
            addr = "";
        return addr;
    }

    public Boolean isVip() {
        return vip;
    }

    public Boolean isDiscount() {
        return discount != null;
    }

    public Boolean isCorporate() {
        return is_corporate;
    }

    /**
     * Equality and `hashCode` use only the id, so two snapshots of the same order match in lists
     * and hash collections.
     */
    @Override
    public boolean equals(Object o) {
        Order ord = (Order)o;
        return ord != null && ord.id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public static class OrderRankComparator implements Comparator<Order> {

        @Override
        public int compare(Order a, Order b) {
            // Within the same VIP status, higher rank comes first. On equal rank, an order with a
            // distance comes before one without; two distances sort ascending, and two missing
            // distances fall back to ascending id. VIP orders always precede non-VIP ones, because
            // comparing b to a puts true first.
            if((b.isVip() && a.isVip()) || (!b.isVip() && !a.isVip()))
                return a.rank == b.rank ?
                        (a.distance == null && b.distance == null ? a.id - b.id : (a.distance != null && b.distance != null ? a.distance - b.distance : (a.distance != null ? -1 : 1)))
                        : b.rank - a.rank;
            return b.isVip().compareTo(a.isVip());
        }
    }
}
