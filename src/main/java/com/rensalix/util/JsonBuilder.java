/*
 * Builds a flat JSON object as a string; reset must run first to open the brace, then the put
 * methods add pairs, and build closes it.
 */
package com.rensalix.util;

public class JsonBuilder {
    private String json = "";

    /**
     * A comma is added only once the text is longer than one character. After reset the text is
     * "{" (length 1), so the first pair gets no comma; after putInt("a", 1) it is {"a":1, so the
     * next pair is preceded by a comma.
     */
    private void appendSeparator() {
        if (json.length() > 1)
            json += ",";
    }

    public int putInt(String key, int value) {
        appendSeparator();
        json += String.format("\"%s\":%d", key, value);
        return 0;
    }

    public int putString(String key, String value) {
        appendSeparator();
        json += String.format("\"%s\":\"%s\"", key, value);
        return 0;
    }

    public int putBoolean(String key, boolean value) {
        appendSeparator();
        json += String.format("\"%s\":%b", key, value);
        return 0;
    }

    public void reset() {
        json = "{";
    }

    public String build() {
        json += "}";
        return json;
    }

}
