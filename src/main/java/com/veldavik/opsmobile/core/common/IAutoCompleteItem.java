/*
 * Contract for an item that exposes an int id and a raw, untyped list of alternate names.
 */
package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;

public interface IAutoCompleteItem {

	int getId();
	ArrayList getAlternateNames();
	
}
