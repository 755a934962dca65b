/*
 * Driver status codes, each with a display label: getValue gives the numeric code, toString gives
 * the label, and getEnum turns a code back into a status.
 */
package com.milavel.driverclient.Api;

/**
 * Codes are not contiguous: 2 has no constant, so getEnum(2) throws.
 */
public enum ClientStatus {
    FREE(0, "Свободен"),
    PAUSE(1, "Пауза"),
    TAKE_FROM_STREET(3, "Клиент с улицы"),
    CLIENT_IN_CAR(4, "Клиент в машине"),
    ORDER_COMPLETE(5, "Заказ завершен"),
    CLIENT_NOT_COME(6, "Клиент не вышел"),
    INVITE_CLIENT(7, "Пригласить клиента");

    private final int id;
    private final String name;

    ClientStatus(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getValue() { return id; }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Linear search over all constants; any code without a matching constant throws
     * IllegalArgumentException rather than falling back to a default.
     */
    public static ClientStatus getEnum(int id) {
        ClientStatus[] modes = ClientStatus.values();

        for(ClientStatus mode : modes) {
            if(id == mode.id) return mode;
        }

        throw new IllegalArgumentException();
    }
}
