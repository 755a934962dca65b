/*
 * Builds the login packet. The constructor puts the user, password, device, version and IMEI into
 * a ClientAuthBean, which ClientPacket turns into the JSON body, and getHeader adds a short binary
 * prefix.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientAuthBean;
import com.milavel.driverclient.Settings;
import com.milavel.driverclient.Utils.ByteArrayList;

public class ClientAuthPacket extends  ClientPacket{

    public ClientAuthPacket(String user, String password, String device, String version, String imei) {
        ClientAuthBean bean = new ClientAuthBean();
        bean.user = user;
        bean.password = password;
        bean.device = device;
        bean.version = version;
        bean.imei = imei;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return CLIENT_AUTH_PACKET;
    }

    @Override
    public byte[] getHeader() {
        ByteArrayList bytes = new ByteArrayList();
        // The prefix is a zero marker byte followed by the protocol version from Settings, written
        // with addShortReverse.
        bytes.addByte((byte) 0);
        bytes.addShortReverse(Settings.API_PROTOCOL_VERSION);
        return bytes.getBytes();
    }
}
