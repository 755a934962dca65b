/*
 * Parking summary with an id, a name, and integer counts of orders and drivers; unknown keys are
 * skipped.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewParking {

    public int id;
    public String name;
    public int orders;
    public int drivers;


}
