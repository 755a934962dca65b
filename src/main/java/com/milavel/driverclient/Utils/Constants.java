/*
 * Shared constant values: default flags, integer codes for parking indication, registration
 * gesture, parking display mode, theme, order font size and melody choice, plus speed and GPS
 * limits. getTaxiServices and getFreightServices each return a new empty list on every call.
 */
package com.milavel.driverclient.Utils;

import com.milavel.driverclient.Model.TaxiService;

import java.util.ArrayList;

public class Constants {
    public static final Boolean DEFAULT_AUTO_BACK_TO_WORK = true;
    public static final Boolean LOAD_FROM_SERVER = true;

    public static final ArrayList<TaxiService> getTaxiServices(){
        return new ArrayList<>();
    }

    public static final ArrayList<TaxiService> getFreightServices(){
        return new ArrayList<>();
    }

    /**
     * Numbers repeat across groups: PARKING_INDICATION_FLAG and PARKING_REGISTER_HOLD are both 1.
     * A value is only meaningful within its own group.
     */
    public static final int PARKING_INDICATION_FLAG = 1;
    public static final int PARKING_INDICATION_HIGHLIGHT = 2;
    public static final int PARKING_REGISTER_HOLD = 1;
    public static final int PARKING_REGISTER_TAP = 2;

    public static final int PARKING_MODE_LIST = 3;
    public static final int PARKING_MODE_GRID_2_TILE = 4;
    public static final int PARKING_MODE_GRID_3_TILE = 5;

    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;
    public static final int THEME_CONTRAST = 3;

    public static final String SUPPORT_EMAIL = "support@mail.example";
    public static final String ADDITIONAL_EMAIL[] = { "" };

    public static final int ORDER_FONT_SIZE_NORMAL = 1;
    public static final int ORDER_FONT_SIZE_BIG = 2;

    public static final double MAX_SPEED = 60D; //60m/s = 216km/hours

    public static final int MELODY_DEFAULT = 1;
    public static final int MELODY_CUSTOM = 2;

    public static final double GPS_ACCURACY_BOUNDARY = 100D;
    public static final int GPS_TRACK_BOUNDARY_DISTANCE = 50; // 50m
}
