/*
 * Payload with two strings, msg and reason; unknown keys are ignored.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventCloseConnectionInnerBean {
    public String msg;
    public String reason;
}
