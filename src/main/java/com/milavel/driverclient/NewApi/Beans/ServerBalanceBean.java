/*
 * Server reply whose "ok" value is read as the integer balance.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonProperty;

public class ServerBalanceBean extends ServerBean {
    @JsonProperty("ok")
    public int balance;
}
