/*
 * Checks, under Robolectric with a plain Application so none of HostApp's setup runs, the byte
 * frames that client packets produce, which bean class PacketParser and EventParser build from
 * reply and event JSON, how NewDriverState equality treats an untyped state, and that AppState
 * survives a round trip through EntityParser. Expected bytes are built with frame and concat and
 * compared whole or by prefix. JSON fixtures are written with single quotes and converted by json.
 */
package com.milavel.driverclient;

import android.app.Application;

import com.milavel.driverclient.Api.ClientMode;
import com.milavel.driverclient.Api.ClientStatus;
import com.milavel.driverclient.NewApi.Beans.ServerAuthBean;
import com.milavel.driverclient.NewApi.Beans.ServerBalanceBean;
import com.milavel.driverclient.NewApi.Beans.ServerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventInvokeBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventInvokeInnerBean;
import com.milavel.driverclient.NewApi.Beans.ServerEventOfferNewBean;
import com.milavel.driverclient.NewApi.Beans.ServerParkingSmallBean;
import com.milavel.driverclient.NewApi.ClientAuthPacket;
import com.milavel.driverclient.NewApi.ClientBalancePacket;
import com.milavel.driverclient.NewApi.ClientDriverInfoPacket;
import com.milavel.driverclient.NewApi.ClientGpsPacket;
import com.milavel.driverclient.NewApi.ClientParkingsSmallPacket;
import com.milavel.driverclient.NewApi.ClientPingPacket;
import com.milavel.driverclient.NewApi.ClientSetStatePacket;
import com.milavel.driverclient.NewApi.ClientTimePacket;
import com.milavel.driverclient.NewApi.Model.NewDriverState;
import com.milavel.driverclient.Services.Util.AppState;
import com.milavel.driverclient.Services.Util.EventParser;
import com.milavel.driverclient.Services.Util.PacketParser;
import com.milavel.driverclient.json.EntityParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The frames the app writes, and how it reads the server's replies, events and its saved state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {
    /**
     * One order shared by the offer and the register events, so both tests can expect id 7; it
     * needs json() before parsing.
     */
    private static final String ORDER = "{'id':7,'rank':1,'state':{'type':'free'},'options':{'persistent':false},"
            + "'comming_checkpoints':[{'parking_id':3,'street':'Kirova','gps':{'x':1,'y':2}}]}";

    /**
     * Takes ints so values above 127, such as 0xAA, can be written unsigned; the (byte) cast keeps
     * the low eight bits, so 0xAA becomes -86 as a Java byte, which is what getBytes must produce.
     */
    private static byte[] frame(int... headAndTail) {
        byte[] b = new byte[headAndTail.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) headAndTail[i];
        return b;
    }

    /**
     * Joins the expected pieces in argument order.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Every single quote becomes a double quote, so a fixture can never hold an apostrophe inside
     * a value.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * The time packet has no header bytes, so its fourth byte is just the JSON length and two zero
     * bytes close it; with the 18-byte command that is 4 + 18 + 2 = 24 bytes.
     */
    @Test
    public void framesCarryMarkerLengthHeaderJsonAndTwoZeros() {
        byte[] cmd = "{\"cmd\":\"time_now\"}".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(concat(frame(0xAA, 0, 0, cmd.length), cmd, frame(0, 0)), new ClientTimePacket().getBytes());

        // A second packet with the same arguments supplies the JSON, so this relies on getJson
        // giving the same text for equal arguments.
        byte[] auth = new ClientAuthPacket("auto", "пароль", "dev", "522", "").getBytes();
        String authJson = new ClientAuthPacket("auto", "пароль", "dev", "522", "").getJson();
        // The fourth byte counts the three header bytes 0, 0, 1 as well as the JSON; the frame
        // then holds 4 leading bytes, 3 header bytes, the JSON and 2 closing zeros, as the next
        // assertion sums.
        assertArrayEquals(frame(0xAA, 0, 0, authJson.length() + 3, 0, 0, 1), java.util.Arrays.copyOf(auth, 7));
        assertEquals(4 + 3 + authJson.length() + 2, auth.length);

        // Here the length 11 covers the header byte 1 plus ten binary payload bytes, with no JSON,
        // and the two closing zeros follow.
        assertArrayEquals(frame(0xAA, 0, 0, 11, 1, 0x01, 0xA4, 0x8C, 0x28, 0xFC, 0xD9, 0x40, 0x38, 0, 12, 0, 0),
                new ClientGpsPacket(27561000, -52871112, 12).getBytes());
        // Length 5 is the header byte 2 plus the four ASCII letters of ping.
        assertArrayEquals(frame(0xAA, 0, 0, 5, 2, 'p', 'i', 'n', 'g', 0, 0), new ClientPingPacket().getBytes());
    }

    /**
     * The bean type comes from the request packet passed in, not from the reply, so the same ok
     * key can carry a number, an object or true.
     */
    @Test
    public void repliesAreReadAsTheBeanOfTheRequest() {
        PacketParser parser = new PacketParser();
        assertEquals(1500, ((ServerBalanceBean) parser.parse(new ClientBalancePacket(), json("{'ok':1500}"))).balance);

        ServerParkingSmallBean small = (ServerParkingSmallBean) parser.parse(new ClientParkingsSmallPacket(2),
                json("{'ok':{'parkings':[{'id':2,'orders':1,'drivers':2}],'info':{'drivers':[104,102]}}}"));
        assertEquals(2, small.bean.parkings.get(0).drivers);
        assertEquals(Integer.valueOf(102), small.bean.info.drivers.get(1));

        ServerAuthBean driver = (ServerAuthBean) parser.parse(new ClientDriverInfoPacket(),
                json("{'ok':{'id':5,'mode':'parkings','state':{'type':'free'},'parking':3}}"));
        assertEquals(3, driver.driver.parking);

        // An error reply yields hasError and carries msg as errorMessage; the same request with
        // ok:true yields no error.
        ServerBean refused = parser.parse(new ClientSetStatePacket(NewDriverState.DRIVER_STATE_FREE),
                json("{'error':'not_allowed','msg':'Нет'}"));
        assertTrue(refused.hasError());
        assertEquals("Нет", refused.errorMessage);
        assertFalse(parser.parse(new ClientSetStatePacket(NewDriverState.DRIVER_STATE_FREE), json("{'ok':true}")).hasError());
    }

    /**
     * A state parsed without a type equals no typed state, whichever side equals is called on, and
     * is not equal to null; two states built from the same type string are equal although they are
     * separate objects.
     */
    @Test
    public void aDriverStateMatchesOnlyAStateOfItsType() throws Exception {
        NewDriverState untyped = EntityParser.parseEntity(json("{'when':5}"), NewDriverState.class);
        assertFalse(untyped.equals(NewDriverState.DRIVER_STATE_FREE));
        assertFalse(NewDriverState.DRIVER_STATE_FREE.equals(untyped));
        assertFalse(NewDriverState.DRIVER_STATE_FREE.equals(null));
        assertTrue(NewDriverState.DRIVER_STATE_FREE.equals(new NewDriverState("free")));
    }

    @Test
    public void eventsAreReadAsTheirBeans() throws Exception {
        EventParser parser = new EventParser();
        String offer = json("{'event':'offer_new','id':4,'data':{'order':" + ORDER + ",'duration':30,'distance':800}}");
        // parseEvent gets both the generic ServerBean parse and the raw text of the same message.
        ServerEventBean event = parser.parseEvent(EntityParser.parseEntity(offer, ServerBean.class), offer);
        assertEquals(7, ((ServerEventOfferNewBean) event).data.order.id.intValue());
        assertEquals(Integer.valueOf(800), ((ServerEventOfferNewBean) event).data.distance);

        // A register event carries a whole order and comes back as OrderMsg; the unregister event
        // below carries only order_id and comes back as OrderIdMsg.
        String register = json("{'event':'invoke','id':5,'data':{'type':'subs_event','msg':{'section':'parking_orders_3',"
                + "'event':'register','order':" + ORDER + "}}}");
        ServerEventInvokeBean invoke = (ServerEventInvokeBean) parser.parseEvent(EntityParser.parseEntity(register, ServerBean.class), register);
        assertEquals(ServerEventInvokeInnerBean.EventType.SUBS_EVENT, invoke.data.type);
        assertEquals(7, ((ServerEventInvokeInnerBean.OrderMsg) invoke.data.msg).order.id.intValue());

        String unregister = json("{'event':'invoke','id':6,'data':{'type':'subs_event','msg':{'section':'parking_orders_3',"
                + "'event':'unregister','order_id':7}}}");
        invoke = (ServerEventInvokeBean) parser.parseEvent(EntityParser.parseEntity(unregister, ServerBean.class), unregister);
        assertEquals(7, ((ServerEventInvokeInnerBean.OrderIdMsg) invoke.data.msg).order_id);

        // A subs_event in a section other than parking orders comes back with event unknown, not
        // as an exception.
        String other = json("{'event':'invoke','id':8,'data':{'type':'subs_event','msg':{'section':'news','event':'register'}}}");
        assertEquals("unknown", parser.parseEvent(EntityParser.parseEntity(other, ServerBean.class), other).event);
    }

    @Test
    public void appStateIsSavedAndRestoredWithItsEnums() throws Exception {
        AppState state = new AppState();
        state.driverId = 101;
        state.registeredParkingId = 2;
        state.currentMode = ClientMode.AUTO;
        state.currentStatus = ClientStatus.PAUSE;
        state.pause = true;
        state.working = true;

        // Writing and then parsing back must keep the ClientMode and ClientStatus enum values as
        // well as the plain fields.
        AppState restored = EntityParser.parseEntity(EntityParser.writeEntity(state), AppState.class);
        assertEquals(101, restored.driverId);
        assertEquals(2, restored.registeredParkingId);
        assertEquals(ClientMode.AUTO, restored.currentMode);
        assertEquals(ClientStatus.PAUSE, restored.currentStatus);
        assertTrue(restored.pause && restored.working);
    }
}
