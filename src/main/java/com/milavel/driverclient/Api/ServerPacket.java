/*
 * Splits a raw server packet into a type taken from the header and an info section, then reads
 * fields from that section one after another. The constructor copies the info bytes, maps header
 * byte 5 to a ServerPacketType and finally calls the parseInfoPart hook, which subclasses override
 * to pull fields out with the parse methods. Every parse method reads at the shared offset cursor
 * and advances it, so fields must be read in the order they appear in the packet.
 */
package com.milavel.driverclient.Api;

import com.milavel.driverclient.Utils.ByteUtil;
import com.milavel.driverclient.Utils.StringUtil;

// Разбирает пакет с сервера
public class ServerPacket {
    private byte[] bytes;
    private byte[] infoPart;

    /**
     * Read cursor into infoPart, shared by every parse method and advanced by each of them.
     */
    private int offset = 0;

    private ServerPacketType packetType;

    public ServerPacket(byte bytes[]) {
        this.bytes = bytes; // Весь пакет

        // Выделяем поле информации в пакете.
        if(bytes.length > 8) {
            // Bytes 6 and 7 give the declared info length, clamped to what follows the 8-byte
            // header: a 20-byte packet declaring 100 bytes keeps 12.
            int infoLength = Math.max(0, Math.min(ByteUtil.toInt(bytes[6], bytes[7]), bytes.length - 8));

            // Копируем поле информации в отдельный массив.
            infoPart = new byte[infoLength];
            for(int i = 0; i < infoLength; i++)
                infoPart[i] = bytes[i + 8];
        } else {
            // Packets of 8 bytes or fewer have an empty info section.
            infoPart = new byte[0];
        }

        packetType = ServerPacketType.UNKNOWN;

        // A packet of 5 bytes or fewer, or a type byte outside the listed cases, keeps UNKNOWN.
        if(bytes.length > 5) {
            // определяем тип пакета;
            switch(bytes[5]) {
                case 1: packetType = ServerPacketType.AUTH_ERROR; break;
                case 2: packetType = ServerPacketType.PARKING_LIST; break;
                case 3: packetType = ServerPacketType.DRIVER_ORDER; break;
                case 7: packetType = ServerPacketType.ORDER; break;
                case 8: packetType = ServerPacketType.BALANCE; break;
                case 9: packetType = ServerPacketType.ALARM; break;
                case 11: packetType = ServerPacketType.TRIP_RESULT_SUCCESS; break;
                case 12: packetType = ServerPacketType.TRIP_RESULT_ERROR; break;
                case 13: packetType = ServerPacketType.WORK_TIME; break;
                case 14: packetType = ServerPacketType.FREE_ORDERS; break;
            }
        }

        // Runs inside the base constructor, before any subclass field initializers, so overrides
        // cannot rely on values those initializers set.
        parseInfoPart();
    }

    protected void parseInfoPart() {}

    /**
     * Reads a length prefix of size bytes (2 or 4; any other size gives length 0), then that many
     * string bytes clamped to what remains. A zero or negative length returns null after consuming
     * only the prefix.
     */
    private String parseString(int size) {
        String result;
        int length = 0;

        if(size == 2) length = parseShort();
        else if(size == 4) length = parseInt();

        if(length > 0) {
            length = Math.min(length, remaining());
            byte[] stringBytes = new byte[length];
            System.arraycopy(infoPart, offset, stringBytes, 0, length);
            result = StringUtil.FromANSIString(stringBytes).trim();
            offset += length;
        } else result = null;

        return result;
    }

    private int remaining() {
        return Math.max(0, infoPart.length - offset);
    }

    /**
     * None of the fixed-width readers check bounds; reading past the end of infoPart throws
     * ArrayIndexOutOfBoundsException.
     */
    protected byte parseByte() {
        byte result = infoPart[offset];
        offset++;

        return result;
    }

    protected int parseShort() {
        int result = ByteUtil.toInt(infoPart[offset], infoPart[offset + 1]);
        offset += 2;

        return result;
    }

    /**
     * Same as parseShort but hands the two bytes to ByteUtil.toInt in swapped order.
     */
    protected int parseShortReverse() {
        int result = ByteUtil.toInt(infoPart[offset + 1], infoPart[offset]);
        offset += 2;

        return result;
    }

    protected int parseInt() {
        int result = ByteUtil.toInt(
                infoPart[offset],
                infoPart[offset + 1],
                infoPart[offset + 2],
                infoPart[offset + 3]);

        offset += 4;

        return result;
    }

    /**
     * Same as parseInt with the four bytes passed in reverse order.
     */
    protected int parseIntReverse() {
        int result = ByteUtil.toInt(
                infoPart[offset + 3],
                infoPart[offset + 2],
                infoPart[offset + 1],
                infoPart[offset]);

        offset += 4;

        return result;
    }

    protected String parseLongString() {
        return parseString(4);
    }

    protected String parseShortString() {
        return parseString(2);
    }

    /**
     * size is clamped to the range 0..remaining, so asking for 10 with 4 bytes left reads and
     * advances by 4.
     */
    protected String parseConstantSizeString(int size) {
        size = Math.max(0, Math.min(size, remaining()));
        byte[] stringBytes = new byte[size];
        System.arraycopy(infoPart, offset, stringBytes, 0, size);
        String parsedString = StringUtil.FromANSIString(stringBytes).trim();
        offset += size;

        return parsedString;
    }

    /**
     * True once at most one unread byte remains, e.g. an info length of 5 with offset 4.
     */
    protected Boolean isEOF() {
        return offset >= infoPart.length - 1;
    }

    public byte[] getBytes() {
        return bytes;
    }
    public ServerPacketType getPacketType() {
        return packetType;
    }
}
