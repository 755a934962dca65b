/*
 * Base for pushed server events: an event name and a numeric id.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventBean {
    public String event;
    public int id;
}
