/*
 * Builds a "set_status" command packet of type 10 from the type string of a NewDriverState; a null
 * state throws NullPointerException.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientSetStatusBean;
import com.milavel.driverclient.NewApi.Model.NewDriverState;

public class ClientSetStatusPacket extends ClientCommandPacket {

    public ClientSetStatusPacket(NewDriverState state) {
        ClientSetStatusBean bean = new ClientSetStatusBean();
        bean.cmd = "set_status";
        bean.status = state.type;
        // The local bean shadows the inherited field, so this. is needed to store it.
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return 10;
    }
}
