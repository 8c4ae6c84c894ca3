/*
 * A pair of characters read by Gson from the JSON keys c1 and c2, treated as interchangeable.
 */
package com.veldavik.opsmobile.core.utils.fuzzy_matching;

import com.google.gson.annotations.SerializedName;

public class CharacterMapping {

    @SerializedName("c1")
    private char c1;

    @SerializedName("c2")
    private char c2;

    public char getC1() {
        return c1;
    }

    public char getC2() {
        return c2;
    }
}
