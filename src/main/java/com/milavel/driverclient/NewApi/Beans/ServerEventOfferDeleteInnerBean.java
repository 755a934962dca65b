/*
 * Payload with order_id that also inherits event and id from ServerEventBean.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventOfferDeleteInnerBean extends ServerEventBean {
    public int order_id;

}
