/*
 * Sends the "orders_map" command as a packet with no header. Its JSON body holds only the cmd
 * value, and its type is CLIENT_ORDERS_MAP.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;

public class ClientOrdersMapPacket extends ClientCommandPacket {
    public ClientOrdersMapPacket() {
        ClientCommandBean bean = new ClientCommandBean();
        bean.cmd = "orders_map";
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return CLIENT_ORDERS_MAP;
    }
}
