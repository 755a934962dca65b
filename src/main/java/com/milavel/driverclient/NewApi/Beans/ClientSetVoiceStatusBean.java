/*
 * Command bean whose mode string ClientSetVoiceStatusPacket fills from its argument.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientSetVoiceStatusBean extends ClientCommandBean {
    public String mode;
}
