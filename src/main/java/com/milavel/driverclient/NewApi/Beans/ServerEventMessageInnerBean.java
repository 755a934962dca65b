/*
 * Payload whose msg field holds one NewMessage; unknown keys are ignored.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewMessage;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventMessageInnerBean {
    public NewMessage msg;
}
