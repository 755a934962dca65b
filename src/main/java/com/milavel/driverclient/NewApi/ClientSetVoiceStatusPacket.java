/*
 * Builds a "set_voice_status" command packet whose mode is the given string. It uses packet type
 * 20, the same type as ClientSetVoiceStartPacket and ClientSoundPacket.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientSetVoiceStatusBean;

public class ClientSetVoiceStatusPacket extends ClientCommandPacket {

    public ClientSetVoiceStatusPacket(String state) {
        ClientSetVoiceStatusBean bean = new ClientSetVoiceStatusBean();
        bean.cmd = "set_voice_status";
        bean.mode = state;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return 20;
    }
}
