/*
 * Base class of the outgoing packets. Each subclass supplies a type code and a binary header, and
 * may also set a bean that becomes the JSON body. getBytes frames the packet as a 0xAA start byte,
 * a three-byte length, the header, the JSON text and two zero bytes. toString produces the text
 * written to the log.
 */
package com.milavel.driverclient.NewApi;

import com.milavel.driverclient.NewApi.Beans.ClientBean;
import com.milavel.driverclient.Utils.ByteArrayList;
import com.milavel.driverclient.json.EntityParser;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public abstract class ClientPacket {
    /**
     * The bean is left null by the binary-only packets, GPS and event confirmation; getJson then
     * returns an empty string.
     */
    protected ClientBean bean;

    /**
     * These type codes are returned from getPacketType and compared in toString; getBytes does not
     * write them into the frame.
     */
    public static final int CLIENT_AUTH_PACKET = 1;
    public static final int CLIENT_PARKINGS_PACKET = 2;
    public static final int CLIENT_PARKING_REGISTER = 3;
    public static final int CLIENT_PARKING_UNREGISTER = 4;
    public static final int CLIENT_BYE = 5;
    public static final int CLIENT_CHECKPOINT = 6;
    public static final int CLIENT_OFFER_APPLY = 7;
    public static final int CLIENT_OFFER_CANCEL = 8;
    public static final int CLIENT_ORDER_FINISHED = 9;
    public static final int CLIENT_SET_STATUS = 10;
    public static final int CLIENT_MESSAGE_READ_NOTIFICATION = 11;
    public static final int CLIENT_EVENT_CONFIRM = 11;
    public static final int CLIENT_GPS = 12;
    public static final int CLIENT_SET_STATE = 13;
    public static final int CLIENT_ORDERS_INFO = 14;
    public static final int CLIENT_PARKING_INFO = 15;
    public static final int CLIENT_BALANCE = 16;
    public static final int CLIENT_SMALL_PARKINGS = 17;
    public static final int CLIENT_DRIVER_INFO = 18;
    public static final int CLIENT_ORDERS_MAP = 19;
    public static final int CLIENT_VOICE_START = 20;
    public static final int CLIENT_VOICE = 20;
    public static final int CLIENT_VOICE_FINISH = 21;
    public static final int CLIENT_ORDER_APPLY = 22;
    public static final int CLIENT_PING = 23;
    public static final int CLIENT_PAYMENT = 24;
    public static final int CLIENT_TIME = 25;
    public static final int CLIENT_SUB = 26;

    public abstract byte[] getHeader();

    public abstract int getPacketType();

    /**
     * Serialises the bean with EntityParser. If serialisation throws, it prints the stack trace
     * and returns "{}", so the frame still has a body.
     */
    public String getJson() {
        if(bean == null) {
            return "";
        }

        try {
            return EntityParser.writeEntity(bean);
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "{}";
    }

    public byte[] getBytes() {
        ByteArrayList list = new ByteArrayList();

        list.addByte((byte) 0xAA);

        String json = getJson();
        byte[] header = getHeader();

        // The length is the number of JSON characters plus the number of header bytes. It leaves
        // out the start byte, the length field itself and the two trailing zeros. For example, a
        // command packet (empty header) with a 17-character JSON body gives 17.
        list.add3ByteReverse(json.length()+header.length);

        for(byte b : header) {
            list.addByte(b);
        }

        list.addString(json);
        list.addByte((byte) 0);
        list.addByte((byte) 0);

        return list.getBytes();
    }

    @Override
    public String toString() {
        // Message-read notifications appear in the log as an empty string.
        if(this.getPacketType() == CLIENT_MESSAGE_READ_NOTIFICATION)
            return "";

        // GPS packets have no JSON body, so their coordinates are logged instead.
        if(this.getPacketType() == CLIENT_GPS) {
            ClientGpsPacket gp = (ClientGpsPacket) this;
            return "Отправка gps (x: "+gp.x+", y:"+gp.y+")";
        }

        if(this.getPacketType() == CLIENT_PING)
        {
            return "Отправка ping";
        }

        // The auth JSON holds the password, which must not reach the log.
        if(this.getPacketType() == CLIENT_AUTH_PACKET)
        {
            return "Авторизация";
        }

        // Any other packet logs its JSON body; this is empty for binary-only packets that do not
        // override toString.
        return getJson();
    }
}
