/*
 * Wrapper around a list of integers read from the drivers key; unknown keys are skipped.
 */
package com.milavel.driverclient.NewApi.Model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NewDriversList {

    public ArrayList<Integer> drivers;
}
