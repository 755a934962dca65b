/*
 * Inner payload of the voice-stop event: a single driver id, with unknown keys skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerEventVoiceStopInnerBean {
    public int driver_id;
}
