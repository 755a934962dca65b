package com.milavel.driverclient.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Growing byte buffer for packet frames. The "Reverse" writers put the high byte first.
 */
public class ByteArrayList {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void addByte(byte b) {
        bytes.write(b);
    }

    public void addShortReverse(int value) {
        bytes.write(value >> 8);
        bytes.write(value);
    }

    public void add3ByteReverse(int value) {
        bytes.write(value >> 16);
        addShortReverse(value);
    }

    public void addIntReverse(int value) {
        addShortReverse(value >> 16);
        addShortReverse(value);
    }

    /**
     * One byte per character, in the ANSI code page of the protocol.
     */
    public void addString(String value) {
        byte[] b = value.getBytes(StringUtil.ANSI);
        bytes.write(b, 0, b.length);
    }

    public byte[] getBytes() {
        return bytes.toByteArray();
    }
}
