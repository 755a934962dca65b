/*
 * Command bean that adds a parking_id integer to the command.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientOrdersInfoBean extends ClientCommandBean {
    public int parking_id;

}
