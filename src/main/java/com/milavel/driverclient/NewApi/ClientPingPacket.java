/*
 * Ping packet of type 23 that sets no command bean; it builds its header directly instead.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.Utils.ByteArrayList;

public class ClientPingPacket extends ClientPacket {

    public ClientPingPacket() {

    }

    @Override
    public int getPacketType() {
        return 23;
    }

    @Override
    public byte[] getHeader() {
        // The header is the format byte 2 followed by the string "ping", written the way
        // ByteArrayList writes strings.
        ByteArrayList bal = new ByteArrayList();

        byte pingFormat = 2;

        bal.addByte(pingFormat);
        bal.addString("ping");


        return bal.getBytes();
    }
}
