package com.veldavik.opsmobile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads back what the stand-in server received (stubs/server/standin.py: GET /standin/<name>). */
public final class Standin {

    private Standin() {
    }

    /** The stand-in's records of that name, e.g. "officer_reports", "chalk_marks", "log_mark_citations". */
    public static JSONArray get(String name) throws Exception {
        return new JSONArray(new String(read("https://api-us.example/standin/" + name), "UTF-8"));
    }

    /** Something that happens outside the app (POST /standin/<name>, e.g. "chalk_marks", "log_marks"); returns the reply's data. */
    public static JSONObject post(String name, String json) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("https://api-us.example/standin/" + name).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = post.getResponseCode() == 200 ? post.getInputStream() : post.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            JSONObject reply = new JSONObject(out.toString("UTF-8"));
            if (reply.getInt("status") != 200) throw new IllegalStateException(name + ": " + reply);
            return reply.getJSONObject("data");
        }
    }

    /** The bytes at a URL the stand-in serves (e.g. a signed_url of an uploaded photo). */
    public static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
