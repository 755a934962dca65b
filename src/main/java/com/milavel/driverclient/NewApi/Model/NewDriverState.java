/*
 * Driver state or status tagged by a type string, with a time and an order id. The shared
 * constants carry only a type, and equals compares type alone. So a state parsed from JSON, with
 * any when and order_id, matches the constant that has the same type.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewDriverState
{
    public static final NewDriverState DRIVER_STATE_FREE = new NewDriverState("free");
    public static final NewDriverState DRIVER_STATE_ORDER_WORKING = new NewDriverState("order_working");
    public static final NewDriverState DRIVER_STATE_WAIT = new NewDriverState("wait");
    public static final NewDriverState DRIVER_STATE_PAUSE = new NewDriverState("pause");

    public static final NewDriverState DRIVER_STATUS_WAITING_FOR_CLIENT = new NewDriverState("waiting_for_client");
    public static final NewDriverState DRIVER_STATUS_CLIENT_IN_CAR = new NewDriverState("client_in_car");
    public static final NewDriverState DRIVER_STATUS_CLIENT_NOT_CAME_OUT = new NewDriverState("client_not_came_out");


    public int when;
    public String type;
    public int order_id;


    public NewDriverState(String type) {
        this.type = type;
    }

    /**
     * No-argument constructor that Jackson uses to create an instance before filling its fields.
     */
    public NewDriverState() {
    }

    /**
     * Matches on type alone; when and order_id are ignored. Anything that is not a
     * NewDriverState, or a state without a type, matches nothing.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof NewDriverState && type != null && type.equals(((NewDriverState) o).type);
    }
}
