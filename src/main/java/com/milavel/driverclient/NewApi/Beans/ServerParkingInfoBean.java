/*
 * Response carrying one parking with its drivers and orders, read from the "ok" object.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewParkingExtended;

import org.codehaus.jackson.annotate.JsonProperty;

public class ServerParkingInfoBean extends ServerBean {

    @JsonProperty("ok")
    public NewParkingExtended parking;
}
