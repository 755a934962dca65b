/*
 * Raw integer x and y coordinates, kept unscaled; unknown JSON keys are skipped.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewGps {

    public long x, y;
}
