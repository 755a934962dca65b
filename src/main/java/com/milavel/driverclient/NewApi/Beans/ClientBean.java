/*
 * Empty common base type for the client request beans.
 */
package com.milavel.driverclient.NewApi.Beans;

public class ClientBean {
}
