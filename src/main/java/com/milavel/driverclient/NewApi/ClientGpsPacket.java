/*
 * Reports the car's position as a purely binary packet. No bean is set, so the JSON body is empty
 * and all the data travels in the header.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.Utils.ByteArrayList;

public class ClientGpsPacket extends  ClientPacket{

    long x, y;
    int precision;

    public ClientGpsPacket(long x, long y, int precision) {
        this.x = x;
        this.y = y;
        this.precision = precision;
    }

    @Override
    public byte[] getHeader() {

        ByteArrayList list = new ByteArrayList();

        // The header is marker byte 1, then both coordinates cast to int, then the precision
        // written as a short.
        list.addByte((byte) 1);
        list.addIntReverse((int) x);
        list.addIntReverse((int) y);
        list.addShortReverse(precision);

        return list.getBytes();
    }

    @Override
    public int getPacketType() {
        return CLIENT_GPS;
    }


}
