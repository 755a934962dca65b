package com.milavel.driverclient.json;

import com.milavel.driverclient.NewApi.Beans.ServerEventInvokeBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventInvokeInnerBean;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads and writes the JSON of the protocol and of the saved state with one shared Jackson mapper.
 * Unknown keys are skipped; enums are written and read by their constant names.
 */
public class EntityParser {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static <T> T parseEntity(String json, Class<T> entityClass) throws IOException {
        return MAPPER.readValue(json, entityClass);
    }

    /**
     * With typedMsg, the msg of an invoke event is read as the subclass its event names: an
     * OrderMsg for "register", an OrderIdMsg for "unregister".
     */
    public static <T> T parseEntity(String json, Class<T> entityClass, boolean typedMsg) throws IOException {
        T entity = parseEntity(json, entityClass);
        if (typedMsg && entity instanceof ServerEventInvokeBean) {
            ServerEventInvokeInnerBean data = ((ServerEventInvokeBean) entity).data;
            if (data != null && data.msg != null) {
                JsonNode msg = MAPPER.readTree(json).path("data").path("msg");
                if ("register".equals(data.msg.event)) {
                    data.msg = MAPPER.readValue(msg, ServerEventInvokeInnerBean.OrderMsg.class);
                } else if ("unregister".equals(data.msg.event)) {
                    data.msg = MAPPER.readValue(msg, ServerEventInvokeInnerBean.OrderIdMsg.class);
                }
            }
        }
        return entity;
    }

    public static String writeEntity(Object entity) throws IOException {
        return MAPPER.writeValueAsString(entity);
    }
}
