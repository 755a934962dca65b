/*
 * Payload with a NewOrder, the duration and before integers, which read as 0 when absent, and a
 * nullable distance.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewOrder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventOfferNewInnerBean {
    public NewOrder order;
    public int duration;
    public int before;
    public Integer distance;
}
