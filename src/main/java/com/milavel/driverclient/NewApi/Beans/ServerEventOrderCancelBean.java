/*
 * Event bean whose data carries an order_id and a reason string.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventOrderCancelBean extends ServerEventBean {
    public ServerEventOrderCancelInnerBean data;
}
