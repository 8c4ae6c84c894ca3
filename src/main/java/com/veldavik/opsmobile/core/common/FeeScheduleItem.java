/*
 * Holds one fee schedule row; the day count arrives as text and is stored as an int, while the
 * other values stay strings.
 */
package com.veldavik.opsmobile.core.common;

public class FeeScheduleItem {

	String qualifytext;
	int days;
	String totalfine;

	String type;
	
	public FeeScheduleItem(String qualifytext, String days, String totalfine, String type){
		this.qualifytext = qualifytext;
		// Integer.parseInt throws NumberFormatException on null, empty or non-numeric text, so no
		// object is created.
		this.days = Integer.parseInt(days);
		this.totalfine = totalfine;
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	public String getQualifytext() {
		return qualifytext;
	}

	public void setQualifytext(String qualifytext) {
		this.qualifytext = qualifytext;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public String getTotalfine() {
		return totalfine;
	}

	public void setTotalfine(String totalfine) {
		this.totalfine = totalfine;
	}
}
