/*
 * Inner payload of the order-finished event: just the order id, with unknown keys skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerEventOrderFinishedInnerBean {
    public int order_id;
}
