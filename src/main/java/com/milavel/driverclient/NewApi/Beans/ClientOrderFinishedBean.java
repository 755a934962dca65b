/*
 * Command bean that adds order_id, a NewBill object and bill_version, which starts at 0.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewBill;

public class ClientOrderFinishedBean extends ClientCommandBean {
    public int order_id;
    public NewBill bill;
    public int bill_version = 0;
}
