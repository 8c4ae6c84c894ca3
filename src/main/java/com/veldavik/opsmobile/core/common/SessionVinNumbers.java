/*
 * SessionVinNumbers keeps one static, process-wide list of the VINs entered most recently, shared
 * by all callers until clear is called. Entries are upper-cased and deduplicated. Only the four
 * newest are kept, and the oldest is dropped first.
 */
package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;
import java.util.Locale;

public class SessionVinNumbers {
	private static ArrayList<VinEntered> vinNumbersEntered = new ArrayList<>();
	/**
	 * Tags each new entry with an increasing number. clear does not reset it, so numbering
	 * continues across clears.
	 */
	private static int index = 0;
	private static Locale locale = new Locale("en");

	private SessionVinNumbers() {
	}

	public static void clear() {
		vinNumbersEntered.clear();
	}

	public static ArrayList<VinEntered> getEnteredVins() {
		// Returns a new list holding the same VinEntered objects, so callers can change the list
		// without touching the stored one.
		ArrayList<VinEntered> enteredVins = new ArrayList<>();

		for (int i = 0; i < vinNumbersEntered.size(); i++) {
			enteredVins.add(vinNumbersEntered.get(i));
		}

		return enteredVins;
	}

	public static void addEnteredVin(String vinNumber) {
		// Upper-casing uses a fixed English locale, so "abc" and "ABC" collapse to one entry
		// whatever the device language. A null argument throws here.
		vinNumber = vinNumber.toUpperCase(locale);

		for (int i = 0; i < vinNumbersEntered.size(); i++) {
			// A VIN already present is ignored and does not move to the newest position.
			if (vinNumbersEntered.get(i).vin.equals(vinNumber)) {
				return;
			}
		}

		vinNumbersEntered.add(new VinEntered(index, vinNumber));
		index++;
		// The list is held at four entries: adding a fifth distinct VIN removes the oldest one.
		if (vinNumbersEntered.size() > 4) {
			vinNumbersEntered.remove(0);
		}
	}
}
