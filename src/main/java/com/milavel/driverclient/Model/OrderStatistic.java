/*
 * Running pair of an order count and a total price, both starting at zero.
 */
package com.milavel.driverclient.Model;

public class OrderStatistic {
	public int orderCount = 0;
	public long totalPrice = 0;
}
