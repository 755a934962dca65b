/*
 * Shared string keys and numeric settings. They cover log tags, three delays, local broadcast
 * action names, intent extra keys and preference keys. A sender and a receiver match only on the
 * exact string, so changing a value breaks every place that relies on the old one.
 */
package com.milavel.driverclient;

public class _Constants {
    public static final String TAG = "DEBUG_TAG";
    public static final String GPS_TAG = "GPS_TAG";
    public static final int STATUS_SEND_DELAY = 20000;
    public static final int ORDER_CHECK_DELAY = 1000;
    public static final int SAVE_STATE_DELAY = 10000;

    // Actions
    public static final String CONNECT_SUCCESS_INTENT = "connect_success_intent";
    public static final String ACTIVE_ORDERS_RECEIVED_INTENT = "active_orders_received";
    public static final String CURRENT_ORDER_RECEIVED_INTENT = "current_order_received_intent";
    public static final String ORDER_CANCELLED_INTENT = "order_cancelled";
    public static final String PARKING_ORDERS_ID_INTENT = "parking_order_id";
    /**
     * The action AutoOrdersActivity registers for with LocalBroadcastManager; receiving it closes
     * the order list.
     */
    public static final String PAUSE_STARTED_INTENT = "pause_started_intent";
    public static final String SHOW_MESSAGE_INTENT = "show_message_intent";
    public static final String GPS_STATE_CHANGED_INTENT = "gps_state_changed";
    public static final String NETWORK_STATE_CHANGED_INTENT = "network_state_changed";

    // Intent Extras
    public static final String DRIVER_ID_INTENT = "driver_id";
    public static final String ORDER_REFRESH_TYPE = "order_refresh_type";

    // Параметры для использования intent-сообщений
    public static final String SHOW_MESSAGE_ACTIVITY_TYPE = "show_message_activity_type";
    public static final String SHOW_MESSAGE_TEXT = "show_message_text";

    /**
     * Has the same value, "state", as APP_PREF_STATE below, but it is a separate constant.
     */
    public static final String STATE_INTENT_ARG = "state";

    // Shared Preferences
    public static final String APP_PREF = "preferences";

    public static final String APP_PREF_STATE = "state";
    public static final String APP_PREF_ORIENTATION = "orientation";

    public static final String APP_PREF_MELODY_INVOKE_MODE = "melody_invoke_mode";
    public static final String APP_PREF_MELODY_INVOKE_LOCATION = "melody_invoke_location";
    public static final String APP_PREF_MELODY_MODE = "melody_mode";
    public static final String APP_PREF_MELODY_LOCATION = "melody_location";
    public static final String APP_PREF_MELODY_EVENT_MODE = "melody_event_mode";
    public static final String APP_PREF_MELODY_EVENT_LOCATION = "melody_event_location";
    public static final String APP_PREF_INVOKE_ENABLED = "invoke_enabled";
    public static final String APP_PREF_MICRO_ENABLED = "micro_enabled";
    public static final String APP_PREF_VIBRATION_ENABLED = "vibration_enabled";
    public static final String APP_PREF_LAST_AUTHORIZED = "authorized";
    public static final String APP_PREF_ORDER_FONT_SIZE = "order_font_size";
    public static final String APP_PREF_PARKING_REGISTER = "parking_register";
    public static final String APP_PREF_PARKING_MODE = "parking_mode";
    public static final String APP_PREF_PARKING_SEARCH = "parking_search";
    public static final String APP_PREF_PARKING_INDICATION = "parking_indication";
    public static final String APP_PREF_AUTO_BACK_TO_WORK = "auto_back_to_work";
    public static final String APP_PREF_KEEP_SCREEN_ON = "keep_screen_on";
    public static final String APP_PREF_UI_MODE = "ui_mode";
    public static final String APP_PREF_FREIGHT_SERVICES = "freight_services";
    public static final String APP_PREF_TAXI_SERVICES = "taxi_services";
    public static final String APP_PREF_CAR = "car";
    public static final String APP_PREF_CURRENT_SERVICE_ID = "current_taxi_service";
    public static final String APP_PREF_CURRENT_SERVICE_TYPE = "current_taxi_service_type";
    public static final String APP_PREF_COLOR_ACTIVE_PARKING = "color_active_parking";
    public static final String APP_PREF_COLOR_CURRENT_PARKING = "color_current_parking";
    /**
     * These two follow the _INTENT naming of the action strings above, although they sit in the
     * preference-key block.
     */
    public static final String VOICE_STARTED_INTENT = "voice_start";
    public static final String VOICE_STOPPED_INTENT = "voice_stop";
}
