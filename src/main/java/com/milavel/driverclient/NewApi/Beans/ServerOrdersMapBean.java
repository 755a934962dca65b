/*
 * Response listing map orders, read from the "ok" array into MapOrder objects; unknown keys are
 * skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.MapOrder;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerOrdersMapBean extends ServerBean {

    public ServerOrdersMapBean(){
        super();
    }

    /**
     * Bound to "ok" rather than the field's own name, so
     * {"ok":[{"id":7,"x":55751244,"y":37618423}]} yields one MapOrder.
     */
    @JsonProperty("ok")
    public ArrayList<MapOrder> orders;

}
