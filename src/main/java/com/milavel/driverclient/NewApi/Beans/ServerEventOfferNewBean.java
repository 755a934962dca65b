/*
 * Event bean whose data holds an offered NewOrder and its timing values.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventOfferNewBean extends ServerEventBean {
    public ServerEventOfferNewInnerBean data;
}
