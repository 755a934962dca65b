/*
 * Inner payload of the order-refresh event, holding the order as a NewOrder.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewOrder;

public class ServerEventOrderRefreshInnerBean {
    public NewOrder order;
}
