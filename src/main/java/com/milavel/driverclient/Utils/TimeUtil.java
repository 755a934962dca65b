/*
 * Converts between the clock and int Unix seconds. The long cast keeps ts*1000 from overflowing an
 * int.
 */
package com.milavel.driverclient.Utils;

import java.util.Date;

public class TimeUtil{
    public static int unixTimestamp(){
        return (int)(System.currentTimeMillis() / 1000);
    }

    public static Date fromUnixTimestamp(int ts){
        return new Date((long)ts * 1000);
    }
}
