/*
 * Names the three taximeter states with integer codes; getEnum maps a code back to its state and
 * throws IllegalArgumentException for any unknown code.
 */
package com.milavel.driverclient.Model;

public enum TaximeterStatus {

	CLIENT_WAITING(3), TRIP(1), DOWNTIME(2);

	private final int id;
	TaximeterStatus(int id) { this.id = id; }
	public int getValue() { return id; }

	public static TaximeterStatus getEnum(int id) {
		for ( TaximeterStatus ps : TaximeterStatus.values() ) {
			if (id ==(ps.id)) return ps;
		}
		throw new IllegalArgumentException();
	}

}
