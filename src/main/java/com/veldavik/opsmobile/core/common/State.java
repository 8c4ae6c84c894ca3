/*
 * State holds a state's id, name and abbreviation together with its plate types. The list is
 * stored as passed, so changes the caller makes to it show through getPlateTypes.
 */
package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;

public class State {
	private int id;
	private String name;
	private String abbr;
	private ArrayList<PlateType> plateTypes;
	
	public State(int id, String name, String abbr, ArrayList<PlateType> plateTypes)  {
		this.id = id;
		this.name = name;
		this.abbr = abbr;
		this.plateTypes = plateTypes;
	}
	
	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}
	
	public String getAbbr() {
		return abbr;
	}
	
	public void setAbbr(String abbr) {
		this.abbr = abbr;
	}
	
	public ArrayList<PlateType> getPlateTypes() {
		return plateTypes;
	}
}
