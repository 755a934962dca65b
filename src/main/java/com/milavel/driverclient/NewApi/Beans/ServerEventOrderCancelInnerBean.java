/*
 * Payload with order_id and reason that also inherits event and id from ServerEventBean.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventOrderCancelInnerBean extends ServerEventBean {
    public int order_id;
    public String reason;
}
