/*
 * A vehicle make offered as an autocomplete entry, shown by its name and identified by the number
 * parsed from its string id.
 */
package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;

public class VehicleMake implements IAutoCompleteItem {

	private String make;
	private int id;

	public VehicleMake(String id, String make){
		// Throws NumberFormatException when id is null or not a decimal integer.
		this.id = Integer.parseInt(id);
		this.make = make;
	}

	@Override
	public String toString(){
		return make;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public ArrayList getAlternateNames() {
		return null;
	}

}
