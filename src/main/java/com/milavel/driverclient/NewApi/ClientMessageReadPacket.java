/*
 * Sends "message_read_notification" as a packet with no header. Its JSON body holds the cmd value
 * and the id of the message that was read.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientMessageReadBean;

public class ClientMessageReadPacket extends ClientCommandPacket {

    public ClientMessageReadPacket(int messageId) {
        ClientMessageReadBean bean = new ClientMessageReadBean();
        bean.cmd = "message_read_notification";
        bean.message_id = messageId;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return CLIENT_MESSAGE_READ_NOTIFICATION;
    }
}
