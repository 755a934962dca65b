/*
 * Response listing parkings, read from the "ok" array into NewParking objects; unknown keys are
 * skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewParking;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerParkingBean extends ServerBean {

    public ServerParkingBean(){
        super();
    }

    /**
     * Bound to "ok", so {"ok":[{"id":3,"name":"A","orders":2,"drivers":5}]} yields one parking.
     */
    @JsonProperty("ok")
    public ArrayList<NewParking> parkings;

}
