/*
 * Base for JSON-only packets: it gives them an empty binary header.
 */
package com.milavel.driverclient.NewApi;

public abstract class ClientCommandPacket extends ClientPacket {
    @Override
    public byte[] getHeader() {
        return new byte[]{};
    }
}
