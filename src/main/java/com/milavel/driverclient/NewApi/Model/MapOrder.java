/*
 * Order position for a map; its annotated setters turn the raw integer x and y from JSON into
 * doubles.
 */
package com.milavel.driverclient.NewApi.Model;

import org.codehaus.jackson.annotate.JsonProperty;

public class MapOrder {

    // coordinates arrive as integers scaled by 1e6
    @JsonProperty("x")
    public void setX(long x) {
        // Example: x = 55751244 is stored as 55.751244.
        this.x = x * 1e-6;
    }


    @JsonProperty("y")
    public void setY(long y) {
        this.y = y * 1e-6;
    }


    public long id;
    public double x, y;
}
