/*
 * Command bean whose state string ClientSetStatePacket copies from a NewDriverState.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientSetStateBean extends ClientCommandBean {
    // NewDriverState.type
    public String state;
}
