/*
 * Builds a "parkings_small" command packet of type 17 and picks the bean class by parking id.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientCommandBean;
import com.milavel.driverclient.NewApi.Beans.ClientParkingSmallBean;

public class ClientParkingsSmallPacket extends ClientCommandPacket {
    public ClientParkingsSmallPacket(int parking_id) {

        // 0 и -1 — запрос без указания стоянки
        if (parking_id == 0 || parking_id == -1) {
            ClientCommandBean cmdBean = new ClientCommandBean();
            cmdBean.cmd = "parkings_small";
            bean = cmdBean;
        } else {
            ClientParkingSmallBean smallBean = new ClientParkingSmallBean();
            smallBean.cmd = "parkings_small";
            // Example: parking_id 42 yields a ClientParkingSmallBean with cmd "parkings_small" and
            // parking_id 42, while 0 or -1 yield a plain ClientCommandBean, so no parking_id field
            // is present at all.
            smallBean.parking_id = parking_id;
            bean = smallBean;
        }
    }

    @Override
    public int getPacketType() {
        return 17;
    }

}
