/*
 * Event bean whose data is a ServerEventInvokeInnerBean with a type and a msg.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventInvokeBean extends ServerEventBean {
    public ServerEventInvokeInnerBean data;
}
