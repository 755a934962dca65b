/*
 * Two mutable static integers: a build number and an API protocol version.
 */
package com.milavel.driverclient;

public class Settings {
    public static int BUILD_NUM = 20;
    public static int API_PROTOCOL_VERSION = 1;
}
