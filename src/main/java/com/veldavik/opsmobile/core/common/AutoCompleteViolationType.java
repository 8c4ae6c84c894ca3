package com.veldavik.opsmobile.core.common;

import java.util.ArrayList;

/**
 * A violation type (id, name and alternate names) that can be used as an
 * IAutoCompleteItem with autocomplete adapters.
 */
public class AutoCompleteViolationType implements IAutoCompleteItem {
    private int id;

    private ArrayList<String> alternateNames;
    private String type;

    public AutoCompleteViolationType(String id, String type, ArrayList<String> alternateNames) {

        // The id must be a decimal integer string. Anything else, including null, throws
        // NumberFormatException.
        this.id = Integer.parseInt(id);
        this.type = type;
        this.alternateNames = alternateNames;
    }

    @Override
    public String toString() {
        return type;
    }

    @Override
    public ArrayList getAlternateNames() {
        return alternateNames;
    }

    @Override
    public int getId() {
        return id;
    }

}
