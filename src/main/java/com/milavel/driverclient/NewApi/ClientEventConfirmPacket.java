/*
 * Confirms a server event by its id. The bean stays null, so getJson returns an empty string and
 * the packet carries only its binary header.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.Utils.ByteArrayList;

public class ClientEventConfirmPacket extends  ClientPacket {

    int eventId;

    public ClientEventConfirmPacket(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public int getPacketType() {
        return ClientPacket.CLIENT_EVENT_CONFIRM;
    }


    @Override
    public byte[] getHeader() {
        ByteArrayList list = new ByteArrayList();
        // The header is marker byte 3 followed by the event id, written with addShortReverse.
        list.addByte((byte) 3);
        list.addShortReverse(eventId);
        return list.getBytes();
    }

    @Override
    public String toString() {
        return "Подтверждение события id = "+eventId;
    }
}
