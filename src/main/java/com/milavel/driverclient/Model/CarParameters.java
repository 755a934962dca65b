package com.milavel.driverclient.Model;

/**
 * Boxed fields, so each option can also be null, meaning not set.
 */
public class CarParameters {
public Boolean conditioning;
	public Boolean smoking;
	public Boolean babySeat;
	public Boolean foreign;
	public Boolean emptyTrunk;
	public Boolean animals;

}
