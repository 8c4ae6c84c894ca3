/*
 * String helpers for licence plates in "STATE NUMBER" form and for loose emptiness checks.
 */
package com.veldavik.opsmobile.core.utils;

public class PPStringUtils {

	public static String getStateFromLpn(String lpn) {
		// Trimming first matters; untrimmed "  CA 123" splits into "", "CA", "123".
		if (lpn != null && extractLpn(lpn.trim()) != null)
			return extractLpn(lpn.trim())[0];
		return null;
	}
	
	public static String getNumberFromLpn(String lpn) {
		if (lpn != null && extractLpn(lpn.trim()) != null)
			return extractLpn(lpn.trim())[1];
		return null;
	}
	
	public static String[] extractLpn(String lpn) {
		if (lpn == null)
			return null;
		
		// Splits on runs of whitespace; "CA 7ABC123" gives "CA" and "7ABC123", while a single
		// token gives null.
		String[] lpnParts = lpn.split("\\s+");
		if (lpnParts == null || lpnParts.length < 2) { // Invalid lpn
			return null;
		}
		return lpnParts;
	}
	
	public static boolean isNotEmpty(String value) {
		// Also treats "0" and "null" as empty.
		return !(value == null ||
				 value.trim().equals("") ||
				 value.equals("0") || 
				 value.equals("null"));
	}
	
	public static String capitalize(String text) {
		if(text == null || text.length() == 0) {
			return "";
		}
		char first = text.charAt(0);
		if(Character.isUpperCase(first)) {
			return text;
		}
		// Only the first character changes; the rest keeps its case.
		return Character.toUpperCase(first) + text.substring(1);
	}
	
	public static String normalizeLPN(String licensePlate) {
		
			if (licensePlate == null) {
				return "";
			}
			
		 // Whitespace is kept; only these punctuation characters are stripped, so "AB-12.3"
		 // becomes "AB123".
		 String[] charsToRemove = { "-", ".", "_", "*", "(", ")" };
		 
		 for(String charToRemove: charsToRemove){
			   licensePlate = licensePlate.replace(charToRemove, "");
		 }

		 return licensePlate;
	}
	
}
