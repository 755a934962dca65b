/*
 * Driver record bound from JSON with unknown keys skipped. Its state is a nested NewDriverState,
 * and two constants hold known values of the mode string.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewDriver  {
    public int id;
    public String mode;
    public String connection_mode;
	public String subservice;
    public NewDriverState state;
    public String service;
    public int parking;
    public int pause;

    public static final String MODE_AUTO = "autoappointment";
    public static final String MODE_PARKING = "parkings";

}
