/*
 * Response whose "ok" value is read as an int into time_now.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonProperty;

public class ServerTimeBean extends ServerBean {

    @JsonProperty("ok")
    public int time_now;


}
