/*
 * Response whose "ok" object is bound into a ServerParkingInnerBean holding parkings and driver
 * info; unknown keys are skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerParkingSmallBean extends ServerBean {

    @JsonProperty("ok")
    public ServerParkingInnerBean bean;

    public ServerParkingSmallBean() {
    }

}
