/*
 * Collects string params and byte-array file params in two separate HashMaps keyed by name, ready
 * to be built into query strings or multipart bodies. Putting the same key again replaces the
 * earlier value, and iteration follows HashMap order rather than insertion order.
 */
package com.veldavik.opsmobile.core.http.fakeapachehttp;

import androidx.core.util.Pair;

import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for holding parameters to be used to construct POST and GET
 * requests to the server.
 */
public class RequestParams {
    private static final String LOG_TAG = "OMM:RequestParams";

    private final Map<String, String> paramMap = new HashMap<>();
    private final Map<String, ByteArrayParam> byteArrayParamMap = new HashMap<>();

    public void put(String key, String value) {

        // A null value is logged as an error and stored as an empty string, while a null key drops
        // the entry with no log.
        if (value == null) {
            PLog.e(LOG_TAG, new IllegalArgumentException("posted null value for param [" + key + "]"));
            value = "";
        }

        if (null != key) {
            paramMap.put(key, value);
        }
    }

    public void put(String key, int value) {
        if (null != key) {
            // Numbers are stored as decimal text, so -42 becomes "-42".
            paramMap.put(key, String.valueOf(value));
        }
    }

    public void put(String key, long value) {
        if (null != key) {
            paramMap.put(key, String.valueOf(value));
        }
    }

    public void put(String paramName, byte[] imageBytes, String fileName, String imageType) {
        // The string map and the file map are separate, so one name can sit in both, and post then
        // sends two parts under that name.
        byteArrayParamMap.put(paramName, new ByteArrayParam(imageBytes, fileName, imageType));
    }

    public List<Pair<String, String>> getParamsList() {
        Set<String> keySet = paramMap.keySet();
        // A fresh list is built on each call, so changing it does not affect the stored params.
        List<Pair<String, String>> params = new ArrayList<>(keySet.size());
        for (String key : keySet) {
            params.add(new Pair<>(key, paramMap.get(key)));
        }
        return params;
    }

    public Map<String, ByteArrayParam> getByteArrayParams() {
        // This is the live map, not a copy, so changes made through it change these params.
        return byteArrayParamMap;
    }

    /**
     * The fields are final, but the byte array is kept as passed, so later writes to that array
     * show up in the sent body.
     */
    public class ByteArrayParam {
        public final byte[] bytes;
        public final String fileName;
        public final String contentType;

        private ByteArrayParam(byte[] bytes, String fileName, String contentType) {
            this.bytes = bytes;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }
}
