/*
 * Colour entry for autocomplete lists: the constructor parses the id text to an int, toString
 * supplies the shown text, and there are no alternate names.
 */
package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;

public class VehicleColor implements IAutoCompleteItem {
	
	private String color;
	private int id;
	
	public VehicleColor(String id, String color){
		this.id = Integer.parseInt(id);
		this.color = color;
	}
	
	@Override
	public String toString(){
		return color;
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
