/*
 * Command bean that adds an order_id and a duration integer to the command.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientOfferApplyBean extends ClientCommandBean {
    public int order_id;
    public int duration;
}
