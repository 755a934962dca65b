/*
 * Parking zone with its own sorted order list and driver ids. The counts start as null until
 * filled in.
 */
package com.milavel.driverclient.Model;

import java.util.ArrayList;

public class Parking {
    public int id = 0;
    public String name = "";
    public Integer orderCount = null;
    public Integer driverCount = null;
    public ArrayList<Integer> drivers;
    public OrderList orders = new OrderList();


    public Parking() {
    }

    public Parking(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Parkings compare equal by id alone; a non-Parking argument fails the cast.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && id == ((Parking) o).id;
    }
}
