/*
 * Vehicle model entry for autocomplete lists. The constructor parses the id and make id from text
 * to ints, so non-numeric input throws NumberFormatException.
 */
package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;

public class VehicleModel implements IAutoCompleteItem
{		
    private String model;
    private int id;
    private int makeId;
    
    public VehicleModel(String id, String model, String makeId) 
    {
        this.id = Integer.parseInt(id);
        this.model = model;
        this.makeId = Integer.parseInt(makeId);
        
    }
    
    public String toString()
    {
        return model;
    }

	public int getId() 
	{
		return id;
	}
	
	public int getMakeId()
	{
	    return makeId;
	}

	@Override
	public ArrayList getAlternateNames() {
		return null;
	}

}
