/*
 * Driver's reply to an order: a refusal or one of three arrival bands, each with a fixed numeric
 * code.
 */
package com.milavel.driverclient.Model;

public enum DriverAnswer {
	REFUSE(0),
	ANSWER_5_MINUTE(1),
	ANSWER_10_MINUTE(2),
	ANSWER_GREATER_10_MINUTE(3);
	private final int id;

	private DriverAnswer(int id) {
		this.id = id;
	}

	public int getValue() {
		return id;
	}

	;
}
