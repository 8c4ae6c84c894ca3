/*
 * VIN entry for autocomplete lists: the constructor takes an id and the VIN text, toString returns
 * that text, and there are no alternate names.
 */
package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;

public class VinEntered implements IAutoCompleteItem
{

    String vin;
    int id;


    public VinEntered(int id, String vin)
    {

        this.id = id;
        this.vin = vin;
    }


    public String toString()
    {
        return vin;
    }


    @Override
    public int getId()
    {
        return id;
    }


    @Override
    public ArrayList getAlternateNames()
    {
        return null;
    }

}
