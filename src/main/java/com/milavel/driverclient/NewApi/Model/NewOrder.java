/*
 * Order as bound from JSON, with nested option, discount, state and tariff objects. Route points
 * are split into visited and upcoming lists. The helpers treat visited followed by upcoming as one
 * route: the first point is the pickup, the second is the next place, and the rest are
 * destinations. Parking is taken from the first upcoming point only.
 */
package com.milavel.driverclient.NewApi.Model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewOrder {
    public Integer id;
    public Integer service_id;
    public String service_name;
    public String subservice;
    /**
     * These defaults keep client_phone and the two point lists non-null when the JSON omits those
     * keys.
     */
    public String client_phone = "";
    public boolean is_corporate;
    public boolean can_assign_by_desire;
    public int rank;
    public String comment;
    public NewOrderState state;
    public NewOrderOptions options;
    public NewTariff tariff;
    public int arrival_time;
    public Integer distance;
    public ArrayList<NewCheckPoint> comming_checkpoints = new ArrayList<NewCheckPoint>();
    public ArrayList<NewCheckPoint> visited_checkpoints = new ArrayList<NewCheckPoint>();

    public NewCheckPoint getPlaceFrom() {
        ArrayList<NewCheckPoint> l = new ArrayList<NewCheckPoint>();

        if(visited_checkpoints != null){
            l.addAll(visited_checkpoints);
        }

        if(comming_checkpoints != null){
            l.addAll(comming_checkpoints);
        }

        // Example: visited [A] with upcoming [B, C] gives A; both lists empty or null gives null.
        return l.size() > 0 ? l.get(0) : null;
    }

    public NewCheckPoint getPlaceTo() {
        ArrayList<NewCheckPoint> l = new ArrayList<NewCheckPoint>();

        if(visited_checkpoints != null){
            l.addAll(visited_checkpoints);
        }

        if(comming_checkpoints != null){
            l.addAll(comming_checkpoints);
        }

        // With the same lists this gives B; a route of only one point gives null.
        return l.size() > 1 ? l.get(1) : null;
    }

    // parking of the first upcoming checkpoint, 0 if there is none
    public int getParkingId() {
        int parking = 0;

        // The loop stops after the first element, so upcoming [P(4), P(9)] gives 4 and an empty
        // list gives 0.
        for(NewCheckPoint p : comming_checkpoints) {
            parking = p.parking_id;
            break;
        }

        return parking;
    }

    // all checkpoints except the very first one (the pickup point)
    public List<NewCheckPoint> getDestinationPoints() {

        // One flag spans both loops, so exactly one point is dropped overall. Visited [A, B] with
        // upcoming [C] gives [B, C]; visited empty with upcoming [C, D] gives [D].
        boolean first = false;
        List<NewCheckPoint> res = new ArrayList<NewCheckPoint>();

        for(NewCheckPoint p : visited_checkpoints){
            if (!first){
                first = true;
                continue;
            }

            res.add(p);
        }

        for(NewCheckPoint p : comming_checkpoints){
            if (!first) {
                first = true;
                continue;
            }

            res.add(p);
        }

        return res;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class NewOrderOptions{

        public boolean persistent;
        public NewOrderDiscount discount;

        /**
         * An absent discount object counts as no discount.
         */
        public boolean isDiscount(){
            if( discount != null){
                return discount.has;
            } else {
                return false;
            }
        }

    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class NewOrderDiscount{
        public boolean has;
        public NewOrderDiscountData data;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class NewOrderDiscountData{
        public Integer sum;
        public Integer discount;
        public Integer price;
    }
}
