/*
 * Event bean whose data wraps a single NewOrder.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventOrderApplyBean extends ServerEventBean {
    public ServerEventOrderApplyInnerBean data;
}
