/*
 * Converts between the server's one-byte Cyrillic ANSI text and Java strings, and turns bytes into
 * uppercase hex, two digits per byte. FromBytes simply forwards to FromANSIString.
 */
package com.milavel.driverclient.Utils;

import java.nio.charset.Charset;

public class StringUtil {
    /**
     * The server's text is in the Cyrillic ANSI code page, one byte per character.
     */
    static final Charset ANSI = Charset.forName("windows-1251");

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02X on a boxed byte prints its unsigned value, so {0x0A, -1} gives "0AFF" and every
            // byte takes exactly two characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String FromBytes(byte[] bytes) {
        return FromANSIString(bytes);
    }

    public static String FromANSIString(byte[] bytes) {
        return new String(bytes, ANSI);
    }
}
