/*
 * Parking with its driver list and full NewOrder list, which can be converted to the app's Order
 * model.
 */
package com.milavel.driverclient.NewApi.Model;

import com.milavel.driverclient.Model.Order;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewParkingExtended {

    public int id;
    public String name;
    public List<Integer> drivers;
    public List<NewOrder> orders;

    public List<Order> getNormalOrders() {

        // Returns a new list with one Order per NewOrder in the same sequence; orders must be
        // non-null.
        ArrayList<Order> arr = new ArrayList<>();

        for (NewOrder n : orders)
            arr.add(new Order(n));

        return arr;
    }

}
