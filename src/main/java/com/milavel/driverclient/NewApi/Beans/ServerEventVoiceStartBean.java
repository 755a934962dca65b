/*
 * Voice-start event whose data object carries a driver id; unknown JSON keys are skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerEventVoiceStartBean extends ServerEventBean {
    public ServerEventVoiceStartInnerBean data;
}
