package com.milavel.driverclient.Model;

/**
 * Boxed fields that start as false, so an option never set reads as not offered.
 */
public class CarParameters {
public Boolean conditioning = false;
	public Boolean smoking = false;
	public Boolean babySeat = false;
	public Boolean foreign = false;
	public Boolean emptyTrunk = false;
	public Boolean animals = false;

}
