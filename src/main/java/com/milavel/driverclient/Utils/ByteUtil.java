/*
 * Little-endian helpers: toInt(b, b1) gives 0x1234 for b=0x34, b1=0x12, and masking stops negative
 * bytes from sign-extending. toLong reads an int as unsigned, so -1 becomes 4294967295.
 */
package com.milavel.driverclient.Utils;

public class ByteUtil {
    public static int toInt(byte b, byte b1){
        return (b & 0x00FF) + ((b1 & 0x00FF) << 8);
    }

    public static int toInt(byte b, byte b1, byte b2, byte b3){
        int q = (b & 0x000000FF) + ((b1 << 8)  & 0x0000FF00)
                                 + ((b2 << 16) & 0x00FF0000)
                                 + ((b3 << 24) & 0xFF000000);
        return q;
    }

    public static long toLong(int v){
        return ((long)v) & 0xFFFFFFFFL;
    }

    public static byte toByte(int b){
        return (byte)b;
    }
}
