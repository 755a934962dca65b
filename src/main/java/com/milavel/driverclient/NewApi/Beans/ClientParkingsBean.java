/*
 * Command bean with no fields of its own beyond cmd.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientParkingsBean extends ClientCommandBean {
}
