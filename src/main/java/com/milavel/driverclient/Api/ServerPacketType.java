/*
 * Packet kinds, each with the id that ServerPacket's constructor matches against header byte 5 and
 * a readable name that toString reports.
 */
package com.milavel.driverclient.Api;

public enum ServerPacketType {
    AUTH_ERROR(1, "Ошибка авторизации"),
    PARKING_LIST(2, "Список стоянок"),
    DRIVER_ORDER(3, "Распределение заказов и водителей"),
    ORDER(7, "Заказы"),
    BALANCE(8, "Баланс"),
    ALARM(9, "Тревога"),
    TRIP_RESULT_SUCCESS(11, "Успешный результат поездки"),
    TRIP_RESULT_ERROR(12, "Неудачный результат поездки"),
    WORK_TIME(13, "Оставшееся время смены"),
    FREE_ORDERS(14, "Свободные заказы"),
    /**
     * Fallback kind: ServerPacket starts with it and keeps it when the type byte matches none of
     * its cases.
     */
    UNKNOWN(0, "Неизвестный");

    private final int id;
    private final String name;

    ServerPacketType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getValue() {
        return id;
    }

    @Override
    public String toString() {
        // Wraps the name in quotes after a fixed prefix to form a readable description of the
        // packet kind.
        return "Серверный пакет \"" + name + "\"";
    }
}
