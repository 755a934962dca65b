/*
 * Body nested under "ok" in ServerParkingSmallBean: a parking list plus an info object whose
 * drivers list holds integers; unknown keys are skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewDriversList;
import com.milavel.driverclient.NewApi.Model.NewParking;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerParkingInnerBean extends ServerBean {

    public ArrayList<NewParking> parkings;
    public NewDriversList info;
}
