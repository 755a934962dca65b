/*
 * Payload holding changes, a list of NewDriverChange objects; the list stays null if the JSON has
 * no changes key.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewDriverChange;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventDriverRefreshInnerBean {
    public List<NewDriverChange> changes;
}
