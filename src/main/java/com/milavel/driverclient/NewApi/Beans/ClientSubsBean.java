/*
 * Command bean with two string arrays, apply and cancel; NON_NULL inclusion leaves a null array
 * out of the serialized JSON.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ClientSubsBean extends ClientCommandBean {

    public String[] apply;
    public String[] cancel;

}
