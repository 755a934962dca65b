/*
 * Builds a command packet of type 21 whose bean holds only cmd "voice_finish".
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;

public class ClientSetVoiceFinishPacket extends ClientCommandPacket {

    public ClientSetVoiceFinishPacket() {
        ClientCommandBean bean = new ClientCommandBean();
        bean.cmd = "voice_finish";
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return 21;
    }

}
