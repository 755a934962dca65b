/*
 * Payload holding one NewOrder under order; unknown keys are ignored.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewOrder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventOrderApplyInnerBean {
    public NewOrder order;
}
