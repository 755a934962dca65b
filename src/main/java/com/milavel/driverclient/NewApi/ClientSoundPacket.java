/*
 * Wraps a slice of sound bytes as a type 20 packet whose header is format byte 4 followed by that
 * slice; the array is held by reference, not copied.
 */
package com.milavel.driverclient.NewApi;

public class ClientSoundPacket extends ClientPacket {

   byte[] data;
   int offset;
   int length;

    public ClientSoundPacket(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public byte[] getHeader() {
        // length serves as an end position: offset 2 and length 10 give a 9-byte array holding 4,
        // then data[2] through data[9].
        byte[] voicePacket = new byte[length - offset + 1];
        // указываем формат пакета
        byte format = 4;
        voicePacket[0] = format;
        System.arraycopy(data, offset, voicePacket, 1, length - offset);

        return voicePacket;
    }

    @Override
    public int getPacketType() {
        return 20;
    }
}
