/*
 * Event bean whose data wraps a single NewMessage under msg.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventMessageBean extends ServerEventBean {
    public ServerEventMessageInnerBean data;
}
