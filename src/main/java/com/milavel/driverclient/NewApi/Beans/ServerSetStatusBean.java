/*
 * Status-change response with no fields beyond ServerBean; unknown JSON keys are skipped.
 */
package com.milavel.driverclient.NewApi.Beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerSetStatusBean extends ServerBean {

}
