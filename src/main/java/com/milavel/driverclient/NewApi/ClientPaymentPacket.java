/*
 * Builds a command packet of type 24 whose bean holds only cmd "want_to_pay".
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;

public class ClientPaymentPacket extends ClientCommandPacket {

    public ClientPaymentPacket() {
        ClientCommandBean cmdBean = new ClientCommandBean();
        cmdBean.cmd = "want_to_pay";
        bean = cmdBean;
    }

    @Override
    public int getPacketType() {
        return 24;
    }

}
