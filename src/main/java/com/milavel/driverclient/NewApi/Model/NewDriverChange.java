/*
 * One changed item with its old and new values as strings. Because new is a Java keyword, both
 * JSON keys are mapped onto renamed fields.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewDriverChange {

	public String item;

    @JsonProperty("old")
	public String oldVal;

    @JsonProperty("new")
    public String newVal;
}
