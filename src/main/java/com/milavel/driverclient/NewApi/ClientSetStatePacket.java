/*
 * Builds a "set_state" command packet of type 13 from the type string of a NewDriverState; a null
 * state throws NullPointerException.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientSetStateBean;
import com.milavel.driverclient.NewApi.Model.NewDriverState;

public class ClientSetStatePacket extends ClientCommandPacket {

    public ClientSetStatePacket(NewDriverState state) {
        ClientSetStateBean bean = new ClientSetStateBean();
        bean.cmd = "set_state";
        bean.state = state.type;
        // The local bean shadows the inherited field, so this. is needed to store it.
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return 13;
    }
}
