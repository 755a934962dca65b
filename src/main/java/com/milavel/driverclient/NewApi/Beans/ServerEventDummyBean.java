/*
 * Event bean with no payload; its no-argument constructor presets event to "dummy" and leaves id
 * at 0.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventDummyBean extends ServerEventBean {
    // пустой ивент
    public ServerEventDummyBean(){
        event = "dummy";
    }
}
