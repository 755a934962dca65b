/*
 * Event bean whose data field carries a ServerEventCloseConnectionInnerBean with msg and reason
 * strings.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventCloseConnectionBean extends ServerEventBean {
    public ServerEventCloseConnectionInnerBean data;
}
