/*
 * Sends the "balance" command as a packet with no header, a JSON body that holds only the cmd
 * value, and type CLIENT_BALANCE.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;

public class ClientBalancePacket extends ClientCommandPacket {

    public ClientBalancePacket() {
        ClientCommandBean bean = new ClientCommandBean();
        bean.cmd = "balance";
        this.bean = bean;
    }
    @Override
    public int getPacketType() {
        return ClientPacket.CLIENT_BALANCE;
    }
}
