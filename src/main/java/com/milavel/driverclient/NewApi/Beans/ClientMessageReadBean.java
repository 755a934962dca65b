/*
 * Command bean that adds a message_id number to the command.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientMessageReadBean extends ClientCommandBean {
    public int message_id;
}
