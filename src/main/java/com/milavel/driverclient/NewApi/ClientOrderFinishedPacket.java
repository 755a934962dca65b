/*
 * Sends "order_finished" as a packet with no header. Its JSON body carries the cmd value, the
 * order id and the NewBill, which is nested inside the bean that getJson serialises.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientOrderFinishedBean;
import com.milavel.driverclient.NewApi.Model.NewBill;

public class ClientOrderFinishedPacket extends ClientCommandPacket {
    public ClientOrderFinishedPacket(int order_id, NewBill bill) {
        ClientOrderFinishedBean bean = new ClientOrderFinishedBean();
        bean.cmd = "order_finished";
        bean.order_id = order_id;
        bean.bill = bill;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return CLIENT_ORDER_FINISHED;
    }
}
