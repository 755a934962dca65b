/*
 * Builds a "subs" command packet of type 26 with apply and cancel name arrays; a null array is
 * left out of the JSON.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientSubsBean;

public class ClientSubsPacket extends ClientCommandPacket {

    public ClientSubsPacket(String[] apply, String[] cancel) {
        ClientSubsBean bean = new ClientSubsBean();
        bean.cmd = "subs";
        bean.apply = apply;
        bean.cancel = cancel;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return 26;
    }

}
