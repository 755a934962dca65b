package com.milavel.driverclient.Model;

/**
 * Where an order stands for this driver: received or viewed offers stay in the lists, a cancelled
 * one is removed from them.
 */
public enum OrderStatus {
    ORDER_RECEIVED,
    ORDER_VIEW,
    ORDER_PENDING,
    ORDER_APPROVED,
    ORDER_CANCELLED
}
