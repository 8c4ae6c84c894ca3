/*
 * RegistrationScan is the contract for parsed registration scan data, exposing the vehicle fields,
 * the parsed data array and the raw text.
 */
package com.veldavik.opsmobile.core.common;

public interface RegistrationScan {
	String getExpirationString(); 
	String getPlate();
	String getStateAbbreviation();
	String getMake();
	String getBodyType();
	String getVIN();
	String getPlateType();
	
	String[] getData();
	void sortData();
	String getRawData();
}
