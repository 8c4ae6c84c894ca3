/*
 * Compact vehicle record with read-only fields (plate, state, expiration, rate, entry and exit
 * times, scofflaw flag) that getVehicleObject turns into a full Vehicle.
 */
package com.veldavik.opsmobile.core.common;

public class VehicleShortened {
	
	private int id;
	private String licensePlateNumber;
	private String stateAbbreviation;
	private int expirationTime;
	private String rateName;
	private String exitTime;
	private String entryTime;
	private boolean scofflawHit;

	/**
	 * expTime is parsed as an int here, and a null scofflawHit throws when it is unboxed.
	 */
	public VehicleShortened(int id, String licensePlate, String expTime, String rateName, String state, String exitTime, String entryTime, Boolean scofflawHit){
		this.id = id;
		this.stateAbbreviation = state;
		this.licensePlateNumber = licensePlate;
		expirationTime = Integer.parseInt(expTime);
		this.rateName = rateName;
		this.exitTime = exitTime;
		this.entryTime = entryTime;
		this.scofflawHit = scofflawHit;
    }
	
	public int getId() {
		return id;
	}

	public String getLicensePlateNumber() {
		return licensePlateNumber;
	}

	public String getStateAbbreviation() {
		return stateAbbreviation;
	}

	public int getExpirationTime() {
		return expirationTime;
	}

	public String getRateName() {
		return rateName;
	}

	public String getExitTime() {
		return exitTime;
	}

	public String getEntryTime() {
		return entryTime;
	}

	public boolean getScofflawHit() {
		return scofflawHit;
	}
	
	/**
	 * The expiration is turned back into text because the Vehicle constructor parses it again;
	 * zone id 0, long time strings and an empty parker entry id fill the fields this record lacks.
	 */
	public Vehicle getVehicleObject(){
		return new Vehicle(this.id, this.licensePlateNumber, Integer.toString(this.expirationTime), 
						this.rateName, this.stateAbbreviation, this.exitTime, this.entryTime, this.scofflawHit, 0, false, "");
	}
}
