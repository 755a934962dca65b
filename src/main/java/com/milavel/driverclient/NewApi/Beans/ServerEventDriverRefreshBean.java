/*
 * Event bean whose data field holds a list of NewDriverChange entries.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventDriverRefreshBean extends ServerEventBean {
    public ServerEventDriverRefreshInnerBean data;
}
