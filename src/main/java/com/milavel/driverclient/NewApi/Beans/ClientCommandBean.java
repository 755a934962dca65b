/*
 * Base for command request beans; each packet sets cmd to its command name.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientCommandBean extends ClientBean {
    public String cmd = "";
}
