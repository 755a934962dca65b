/*
 * Whole values print without decimals, for example 3.0 gives "3", and others print with two, for
 * example 3.5 gives "3.50".
 */
package com.milavel.driverclient.Utils;

public class DoubleUtil {
    public static String doubleToString(double d){
        double fr = Math.IEEEremainder(d * 100, 100);

        return fr == 0 ? String.valueOf(Math.round(d)) : String.format("%.2f", d);
    }
}
