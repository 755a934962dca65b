/*
 * Holds the public string fields that a client authorization request carries.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientAuthBean extends ClientBean
{
    public String user;
    public String password;
    public String device;
    public String version;
    public String imei;
}
