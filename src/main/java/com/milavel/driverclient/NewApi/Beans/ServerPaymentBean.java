/*
 * Response whose "ok" object binds to a Payment, which carries a url string.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.Payment;

import org.codehaus.jackson.annotate.JsonProperty;

public class ServerPaymentBean extends ServerBean {

    @JsonProperty("ok")
    public Payment payment;
}
