package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;

/**
 * A plain text entry for an AutocompleteAdapter. Its display text is the text itself and its id
 * is the index it was given.
 */
public class StringAutoCompleteItem implements IAutoCompleteItem {

	private String text;
	private int id;

	public StringAutoCompleteItem(int id, String text){
		this.id = id;
		this.text = text;
	}

	@Override
	public String toString(){
		return text;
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
