/*
 * Command bean that adds only an order_id integer to the command.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientOfferCancelBean extends ClientCommandBean {
    public int order_id;
}
