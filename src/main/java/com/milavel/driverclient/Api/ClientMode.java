/*
 * Maps the client's work modes to numeric ids and to the mode strings they arrive as, with a
 * lookup in each direction.
 */
package com.milavel.driverclient.Api;

public enum ClientMode {
    UNKNOWN(-1),
    TAXIMETER(0),
    AUTO(1),
    PARKING(2);

    private final int id;
    ClientMode(int id) { this.id = id; }

    public int getValue() { return id; }

    /**
     * Scans every constant, so an id with no match, such as 3, throws IllegalArgumentException
     * instead of returning UNKNOWN.
     */
    public static ClientMode getEnum(int id) {
        ClientMode[] modes = ClientMode.values();

        for(ClientMode mode : modes) {
            if(id == mode.id) return mode;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Matching is exact and case-sensitive, so "Auto" gives UNKNOWN. TAXIMETER is never returned
     * here, and a null val throws on equals.
     */
    public static ClientMode getEnum(String val) {
        if(val.equals("parkings")) {
            return PARKING;
        } else if(val.equals("auto") || val.equals("autoappointment")) {
            return AUTO;
        }
        return UNKNOWN;
    }
}
