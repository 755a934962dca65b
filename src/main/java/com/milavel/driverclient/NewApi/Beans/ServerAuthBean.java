/*
 * Server reply whose "ok" value is read as a NewDriver into driver, with unknown JSON keys
 * ignored.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewDriver;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerAuthBean extends ServerBean {

    @JsonProperty("ok")
    public NewDriver driver;

}
