/*
 * Registration response whose ok key binds to a nullable Boolean; unknown keys are skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerParkingRegisterBean extends ServerBean {

    public Boolean ok;
}
