/*
 * Builds a command packet of type 20 whose bean holds only cmd "voice_start".
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;

public class ClientSetVoiceStartPacket extends ClientCommandPacket {

    public ClientSetVoiceStartPacket() {
        ClientCommandBean bean = new ClientCommandBean();
        bean.cmd = "voice_start";
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return 20;
    }

}
