/*
 * Sends "offer_apply" as a packet with no header. Its JSON body carries the cmd value plus the
 * order id and the duration, both supplied by the caller.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientOfferApplyBean;

public class ClientOfferApplyPacket extends ClientCommandPacket {
    public ClientOfferApplyPacket(int order_id, int duration) {
        ClientOfferApplyBean bean = new ClientOfferApplyBean();
        bean.cmd="offer_apply";
        bean.order_id = order_id;
        bean.duration = duration;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return CLIENT_OFFER_APPLY;
    }
}
