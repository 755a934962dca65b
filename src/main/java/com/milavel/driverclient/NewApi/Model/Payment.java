/*
 * Payment details holding a url bound explicitly to the url key; unknown keys are skipped.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Payment {

    @JsonProperty("url")
    public String url;
}
