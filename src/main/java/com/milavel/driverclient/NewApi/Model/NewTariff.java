/*
 * Tariff settings read from JSON. Costs and numbered values are doubles; wait and pause times and
 * the type are ints. Unknown keys are skipped, and the empty constructor lets Jackson create the
 * object.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewTariff {

    public double tariff_pause_cost;
    public int tariff_wait_time;
    public double tariff_baggage_cost;
    public int tariff_pause_time;
    public double tariff_value2;
    public double tariff_wait_cost;
    public double tariff_value1;
    public double tariff_value4;
    public double tariff_value3;
    public int tariff_type;

    public NewTariff() {
    }


}
