/*
 * Builds a command packet of type 25 whose bean holds only cmd "time_now".
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;

public class ClientTimePacket extends ClientCommandPacket {

    public ClientTimePacket() {
        ClientCommandBean bean = new ClientCommandBean();
        bean.cmd = "time_now";
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return 25;
    }

}
