/*
 * Turns a JSON reply from the server into a typed bean, picking the bean class from the numeric
 * type of the client packet that the reply answers. parse switches on packet.getPacketType() and
 * passes the json and the chosen class to EntityParser.parseEntity. Several types share a class:
 * 3, 4 and 17 all yield ServerParkingSmallBean, and 1 and 18 both yield ServerAuthBean. Any
 * unlisted type falls back to the plain ServerBean. On a parse IOException the trace is printed
 * and null is returned, so callers must handle a null result.
 */
package com.milavel.driverclient.Services.Util;

import com.milavel.driverclient.NewApi.Beans.ServerAuthBean;
import com.milavel.driverclient.NewApi.Beans.ServerBalanceBean;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerOfferApplyBean;
import com.milavel.driverclient.NewApi.Beans.ServerOrdersInfoBean;
import com.milavel.driverclient.NewApi.Beans.ServerOrdersMapBean;
import com.milavel.driverclient.NewApi.Beans.ServerParkingBean;
import com.milavel.driverclient.NewApi.Beans.ServerParkingInfoBean;
import com.milavel.driverclient.NewApi.Beans.ServerParkingSmallBean;
import com.milavel.driverclient.NewApi.Beans.ServerPaymentBean;
import com.milavel.driverclient.NewApi.Beans.ServerTimeBean;
import com.milavel.driverclient.NewApi.ClientPacket;
import com.milavel.driverclient.json.EntityParser;

import java.io.IOException;

public class PacketParser {
    public ServerBean parse(ClientPacket packet, String json){
        ServerBean result = null;
        try {
            // Case order has no effect. For example, a packet of type 25 gets a ServerTimeBean,
            // while type 5, which has no case, gets the generic ServerBean.
            switch (packet.getPacketType()){
                case 1:result = EntityParser.parseEntity(json, ServerAuthBean.class); break;
                case 2:result = EntityParser.parseEntity(json, ServerParkingBean.class); break;
                case 3:result = EntityParser.parseEntity(json, ServerParkingSmallBean.class); break;
                case 4:result = EntityParser.parseEntity(json, ServerParkingSmallBean.class); break;
                case 7:result = EntityParser.parseEntity(json, ServerOfferApplyBean.class); break;
                case 19:result = EntityParser.parseEntity(json, ServerOrdersMapBean.class); break;
                case 16:result = EntityParser.parseEntity(json, ServerBalanceBean.class); break;
                case 18:result = EntityParser.parseEntity(json, ServerAuthBean.class); break;
                case 17:result = EntityParser.parseEntity(json, ServerParkingSmallBean.class); break;
                case 24:result = EntityParser.parseEntity(json, ServerPaymentBean.class); break;
                case 25:result = EntityParser.parseEntity(json, ServerTimeBean.class); break;
                case 14:result = EntityParser.parseEntity(json, ServerOrdersInfoBean.class); break;
                case 15:result = EntityParser.parseEntity(json, ServerParkingInfoBean.class); break;
                default:result = EntityParser.parseEntity(json, ServerBean.class); break;
            }
        } catch (IOException e) {
            // The exception is swallowed here rather than rethrown, so result keeps its initial
            // null.
            e.printStackTrace();
        }

        return result;
    }
}
