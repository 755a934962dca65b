/*
 * Message with an id, a type string and text; unknown JSON keys are skipped.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewMessage {

    public int id;
    public String type;
    public String message;
}
