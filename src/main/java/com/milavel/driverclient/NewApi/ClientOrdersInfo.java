/*
 * Sends "orders_info" as a packet with no header. Its JSON body holds the cmd value and the given
 * parking id.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientOrdersInfoBean;

public class ClientOrdersInfo extends  ClientCommandPacket{

    public ClientOrdersInfo(int parking_id) {
        ClientOrdersInfoBean bean = new ClientOrdersInfoBean();
        bean.cmd = "orders_info";
        bean.parking_id = parking_id;
        this.bean = bean;
    }

    @Override
    public int getPacketType() {
        return ClientPacket.CLIENT_ORDERS_INFO;
    }

}
