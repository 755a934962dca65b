/*
 * Command bean whose status string ClientSetStatusPacket copies from a NewDriverState.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientSetStatusBean extends ClientCommandBean {
    // NewDriverState.type
    public String status;
}
