/*
 * Sends "order_apply" as a packet with no header, reusing the offer-apply bean.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientOfferApplyBean;

public class ClientOrderApplyPacket extends ClientCommandPacket {
    public ClientOrderApplyPacket(int order_id) {
        ClientOfferApplyBean bean = new ClientOfferApplyBean();
        bean.cmd="order_apply";
        bean.order_id = order_id;
        // The duration is fixed at 15 * 60 = 900, whereas ClientOfferApplyPacket takes it from its
        // caller.
        bean.duration = 15*60;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return CLIENT_ORDER_APPLY;
    }
}
