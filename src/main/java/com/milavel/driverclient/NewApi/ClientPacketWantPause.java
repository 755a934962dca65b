/*
 * An empty class with no members; it does not extend ClientPacket.
 */
package com.milavel.driverclient.NewApi;

public class ClientPacketWantPause {
}
