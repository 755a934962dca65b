/*
 * Order state tagged by a type string, with timing fields and a driver id. The shared constants
 * carry only a type and are matched through equals, which compares type alone. Two static helpers
 * translate between these states and ClientStatus.
 */
package com.milavel.driverclient.NewApi.Model;

import com.milavel.driverclient.Api.ClientStatus;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewOrderState {

    public final static NewOrderState ORDER_STATE_FREE = new NewOrderState("free");
    public final static NewOrderState ORDER_STATE_AWAITING_DRIVER = new NewOrderState("awaiting_driver");
    public final static NewOrderState ORDER_STATE_AWAITING_CLIENT = new NewOrderState("awaiting_client");

    public final static NewOrderState ORDER_STATE_WORKING = new NewOrderState("working");

    public final static NewOrderState ORDER_STATE_RESERVATION = new NewOrderState("reservation");
    public final static NewOrderState ORDER_STATE_CANCELED = new NewOrderState("canceled");
    public final static NewOrderState ORDER_STATE_FINAL = new NewOrderState("final");

    public int when;
    public String type;
    public int driver_id;
    public int since;
    public int before;

    public NewOrderState() {
    }

    public NewOrderState(String type) {
        this.type = type;
    }


    public static ClientStatus getClientStatus(NewOrderState status) {

        ClientStatus currentStatus;

        // Only awaiting_driver and awaiting_client have their own mapping. Free, working,
        // reservation, canceled and final all become CLIENT_IN_CAR.
        if (status.equals(ORDER_STATE_AWAITING_DRIVER)) {
            currentStatus = ClientStatus.FREE;

        } else if (status.equals(ORDER_STATE_AWAITING_CLIENT)) {
            currentStatus = ClientStatus.INVITE_CLIENT;

        } else {
            currentStatus = ClientStatus.CLIENT_IN_CAR;
        }

        return currentStatus;
    }


    public static NewOrderState getOrderStatus(ClientStatus status) {

        NewOrderState currentStatus;

        // This is not an exact inverse: canceled maps to CLIENT_IN_CAR and back to working, while
        // working round-trips unchanged.
        if (status.equals(ClientStatus.FREE)) {
            currentStatus = ORDER_STATE_AWAITING_DRIVER;

        } else if (status.equals(ClientStatus.INVITE_CLIENT)) {
            currentStatus = ORDER_STATE_AWAITING_CLIENT;

        } else {
            currentStatus = ORDER_STATE_WORKING;
        }

        return currentStatus;
    }


    @Override
    public boolean equals(Object o) {
        // The argument must be a NewOrderState and this state's type must be set, because both the
        // cast and the call on type rely on it.
        return type.equals(((NewOrderState) o).type);
    }
}
