/*
 * Event whose data object carries a finished order's id; unknown JSON keys are skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerEventOrderFinishedBean extends ServerEventBean {
    public ServerEventOrderFinishedInnerBean data;
}
