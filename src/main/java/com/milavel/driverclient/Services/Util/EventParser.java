/*
 * Converts a server event already read as a ServerBean into its typed bean. The event name picks
 * the bean class, and the same JSON text is parsed again into that class. Names that match no
 * branch, JSON errors, and invoke events other than the parking-orders subscription all give a
 * plain ServerEventBean whose event is "unknown". Section matches the section names of
 * subscription events against regex patterns.
 */
package com.milavel.driverclient.Services.Util;

import com.milavel.driverclient.App;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventCloseConnectionBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventDriverRefreshBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventInvokeBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventInvokeInnerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventMessageBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOfferDeleteBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOfferNewBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOrderApplyBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOrderCancelBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOrderFinishedBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOrderRefreshBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventVoiceStartBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventVoiceStopBean;
import com.milavel.driverclient.json.EntityParser;

import java.io.IOException;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class EventParser {
    
    public static final String EVENT_OFFER_NEW = "offer_new";
    public static final String EVENT_ORDER_APPLY = "order_apply";
    public static final String EVENT_ORDER_FINISHED = "order_finished";
    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_OFFER_DELETE = "offer_delete";
    public static final String EVENT_ORDER_CANCEL = "order_cancel";
    public static final String EVENT_ORDER_REFRESH = "order_refresh";
    public static final String EVENT_DRIVER_REFRESH = "driver_refresh";
    /**
     * parseEvent has no branch for this name; KolibriClient builds an event with it when a command
     * response carries it as its error.
     */
    public static final String EVENT_DRIVER_CANT_CONNECT = "driver_cant_connected"; // Такс. не смог подключиться к оперативным заказам
    public static final String EVENT_CLOSE_CONNECTION = "close_connection";
    public static final String EVENT_INVOKE = "invoke";
    public static final String EVENT_VOICE_START = "voice_start";
    public static final String EVENT_VOICE_STOP = "voice_stop";
    
    public static class Event {
        public static final String REGISTER = "register";
        public static final String UNREGISTER = "unregister";
        public static final String CAN_ASSIGN_BY_DESIRE = "can_assign_by_desire";
    }
    
    /**
     * evt supplies only the name, and equals is called on evt.event, so it must not be null.
     * jsonResponce is the full text, which is parsed again into the chosen class.
     */
    public ServerEventBean parseEvent(ServerBean evt, String jsonResponce) {
    	App.log("Событие "+evt.event);
        ServerEventBean event = new ServerEventBean();
        // This default is returned unchanged when no branch assigns a result or when parsing
        // throws.
        event.event = "unknown";
        try {
            if (evt.event.equals(EVENT_OFFER_NEW)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventOfferNewBean.class);
            } else if (evt.event.equals(EVENT_ORDER_APPLY)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventOrderApplyBean.class);
            } else if (evt.event.equals(EVENT_ORDER_FINISHED)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventOrderFinishedBean.class);
            } else if (evt.event.equals(EVENT_MESSAGE)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventMessageBean.class);
            } else if (evt.event.equals(EVENT_OFFER_DELETE)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventOfferDeleteBean.class);
            } else if (evt.event.equals(EVENT_ORDER_CANCEL)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventOrderCancelBean.class);
            } else if (evt.event.equals(EVENT_ORDER_REFRESH)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventOrderRefreshBean.class);
            } else if (evt.event.equals(EVENT_DRIVER_REFRESH)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventDriverRefreshBean.class);
            } else if (evt.event.equals(EVENT_CLOSE_CONNECTION)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventCloseConnectionBean.class);
            } else if (evt.event.equals(EVENT_VOICE_START)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventVoiceStartBean.class);
            } else if (evt.event.equals(EVENT_VOICE_STOP)) {
                event = EntityParser.parseEntity(jsonResponce, ServerEventVoiceStopBean.class);
            } else if (evt.event.equals(EVENT_INVOKE)) {
            	// Only a SUBS_EVENT whose section matches parking_orders_<digits> replaces the
            	// default. For example, "parking_orders_12" passes, while "parking_orders_" and
            	// "parking_orders_12a" fall back to "unknown".
            	ServerEventInvokeBean eventInvoke = EntityParser.parseEntity(jsonResponce, ServerEventInvokeBean.class, true);
                ServerEventInvokeInnerBean.EventType type = eventInvoke.data.type;
                if (type == ServerEventInvokeInnerBean.EventType.SUBS_EVENT) {
                    ServerEventInvokeInnerBean.Msg msg = eventInvoke.data.msg;
                    // getSection returns null when nothing matches, and the == comparison below
                    // handles null without error.
                    Section section = Section.getSection(msg.section);
                    if (section == Section.PARKING_ORDERS_ID) {
                        event = eventInvoke;
                    }
                }
            }
        } catch (JsonParseException e) {
            // Each of the three catches only prints, so the caller still receives the default
            // "unknown" bean.
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return event;
    }
    
    /**
     * Each constant pairs a template with a %s placeholder for the id and a regex that recognizes
     * names built from that template.
     */
    public enum Section {
    	PARKING_ORDERS_ID("parking_orders_%s", Pattern.compile("parking_orders_(\\d+)"));

        Section(String section, Pattern pattern) {
            this.section = section;
            this.pattern = pattern;
        }

        private final Pattern pattern;
        private final String section;

        public String getSection() {
            return section;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public boolean match(String section) {
            // matches() requires the whole string to fit, so a name with a prefix or suffix around
            // the pattern is rejected.
            return pattern.matcher(section).matches();
        }

        /**
         * The constants are scanned in declaration order and the first match is returned; null
         * means the name belongs to no known section.
         */
        public static Section getSection(String section) {
            for (Section e : Section.values()) {
                if (e.match(section)) {
                    return e;
                }
            }
            return null;
        }
    }
}
