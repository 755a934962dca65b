/*
 * Sends "offer_cancel" as a packet with no header. Its JSON body holds the cmd value and the order
 * id, and its type is CLIENT_OFFER_CANCEL.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientOfferCancelBean;

public class ClientOfferCancelPacket extends ClientCommandPacket {

    public ClientOfferCancelPacket(int order_id) {
        ClientOfferCancelBean bean = new ClientOfferCancelBean();
        bean.cmd = "offer_cancel";
        bean.order_id = order_id;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return CLIENT_OFFER_CANCEL;
    }
}
