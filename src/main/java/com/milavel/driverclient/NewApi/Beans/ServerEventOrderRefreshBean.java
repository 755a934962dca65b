/*
 * Event whose data object carries a full refreshed order; unknown JSON keys are skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerEventOrderRefreshBean extends ServerEventBean {
    public ServerEventOrderRefreshInnerBean data;
}
