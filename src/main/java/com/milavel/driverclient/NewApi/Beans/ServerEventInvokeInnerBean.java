/*
 * Payload of an invoke event: type is SUBS or SUBS_EVENT, and msg carries a Msg subtype given by
 * the type parameter T, either OrderMsg with a full NewOrder or OrderIdMsg with just an order_id.
 */
package com.milavel.driverclient.NewApi.Beans;

import com.milavel.driverclient.NewApi.Model.NewOrder;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonValue;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerEventInvokeInnerBean<T extends ServerEventInvokeInnerBean.Msg> {

    public EventType type;
    public T msg;

    public enum EventType {

        SUBS("subs"),
        SUBS_EVENT("subs_event");

        private String name;

        EventType(String name) {
            this.name = name;
        }

        /**
         * Serialization writes the lowercase wire name, such as "subs" for SUBS.
         */
        @JsonValue
        public String getName() {
            return this.name;
        }

        /**
         * Matches against the constant's Java name, not its wire name, ignoring case: "subs_event"
         * equals "SUBS_EVENT" and gives SUBS_EVENT, while any other key, including null, gives
         * null.
         */
        @JsonCreator
        public static EventType fromName(final String key) {
            for (EventType type : EventType.values()) {
                if (type.name().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }

    }

    /**
     * Holds the shared section and event fields; the subclasses add order data and ignore unknown
     * keys.
     */
    public static class Msg {
        public String section;
        public String event;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OrderMsg extends Msg {
        public NewOrder order;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OrderIdMsg extends Msg {
        public int order_id;
    }

}
