/*
 * Base server reply read by Jackson: a non-empty event marks a pushed event, a non-empty error or
 * unknown marks a failure, and the text under "msg" is stored in errorMessage.
 */
package com.milavel.driverclient.NewApi.Beans;

import android.text.TextUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerBean {

    public String event;
    public String error;

    public String unknown;
    public String errorMessage;


    public Boolean isEvent() {
        return !TextUtils.isEmpty(event);
    }


    /**
     * errorMessage is not checked, so a reply that has only "msg" set counts as having no error.
     */
    public Boolean hasError() {
        return !TextUtils.isEmpty(error) || !TextUtils.isEmpty(unknown);
    }

    @JsonProperty("error")
    public void setError(String val) {
        error = val;
    }

    @JsonProperty("msg")
    public void setMsg(String val) {
        errorMessage = val;
    }
}
