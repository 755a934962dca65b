/*
 * Event bean whose data carries an order_id.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventOfferDeleteBean extends ServerEventBean {
    public ServerEventOfferDeleteInnerBean data;
}
