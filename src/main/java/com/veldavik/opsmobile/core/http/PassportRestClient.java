/*
 * Static entry points for server calls. Each one adds the session string under omsessiondata to
 * the caller's params and sends the request through a PassportHttpClient cached per key, with the
 * application instance as the key in all three methods. post replaces the string params with a
 * single chloe field holding the encrypted JSON of those params and carries byte-array params over
 * as they are. get and postWithoutChloe send the params as given.
 */
package com.veldavik.opsmobile.core.http;

import androidx.core.util.Pair;

import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.utils.EncryptionUtil;
import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * PassportRestClient, keeps one PassportHttpClient per context object
 * for use when making REST calls to the Passport Ticketing server.
 */
public class PassportRestClient {
    public static final String TAG = "PassportRestClient";

    /**
     * Keys are held weakly, so an entry disappears once its key is garbage collected, and the next
     * call then creates a fresh client.
     */
    private static final Map<Object, PassportHttpClient> sClientMap = new WeakHashMap<>();


    private static PassportHttpClient getClientFor(Object providedContext) {
        PassportHttpClient client = sClientMap.get(providedContext);
        if (client == null) {
            client = new PassportHttpClient();
            sClientMap.put(providedContext, client);
        }

        return client;
    }

    public static void get(String url, RequestParams params, PJsonHttpResponseHandler rsphndlr, String sessionData) {
        PLog.i(TAG, "GET Request = " + url);
        // This mutates the caller's params. A null sessionData is logged and stored as an empty
        // string, and reusing the same params object overwrites the earlier value instead of
        // adding a second one.
        params.put("omsessiondata", sessionData);
        PassportHttpClient client = getClientFor(TicketingApp.getInstance());
        client.get(url, params, rsphndlr);
    }

    public static void post(String url, RequestParams params, PJsonHttpResponseHandler rsphndlr, String sessionData) {
        PLog.i(TAG, "POST Request = " + url);
        params.put("omsessiondata", sessionData);
        // Encryption runs after the session data is added, so that value ends up inside the cipher
        // text.
        RequestParams encryptedParams = getEncryptedParams(params);
        PassportHttpClient client = getClientFor(TicketingApp.getInstance());
        client.post(url, encryptedParams, rsphndlr);
    }


    /**
     * Package-protected method, posts the params without encrypting them.
     */
    static void postWithoutChloe(String url, RequestParams params, PJsonHttpResponseHandler rsphndlr, String sessionData) {
        PLog.i(TAG, "POST Request = " + url);
        params.put("omsessiondata", sessionData);
        PassportHttpClient client = getClientFor(TicketingApp.getInstance());
        client.post(url, params, rsphndlr);
    }

    /**
     * Builds a new params object instead of changing the caller's, so the original still holds the
     * plain values afterwards.
     */
    private static RequestParams getEncryptedParams(RequestParams params) {
        // Parse the params and convert to JSON string

        String paramsString = convertToJSONString(params.getParamsList());

        // Encrypt the JSON string
        String cypher = EncryptionUtil.encryptParams(paramsString);

        RequestParams encryptedParams = new RequestParams();
        encryptedParams.put("chloe", cypher);

        // Binary params are copied over unencrypted.

        Map<String, RequestParams.ByteArrayParam> byteParamMap = params.getByteArrayParams();

        if (!byteParamMap.isEmpty()) {

            // Copy the keys, use that collection to avoid ConcurrentModificationException
            List<String> keyList = new ArrayList<>(byteParamMap.keySet());

            for (String fieldName : keyList) {
                RequestParams.ByteArrayParam byteParam = Objects.requireNonNull(byteParamMap.get(fieldName));
                // Each file keeps its field name, file name and content type, so the multipart
                // body gets the same file parts it would have had unencrypted.
                encryptedParams.put(fieldName, byteParam.bytes, byteParam.fileName, byteParam.contentType);
            }
        }

        // return the encrypted version of the params
        return encryptedParams;
    }    // end of getEncryptedParams()

    /**
     * Key order follows HashMap iteration and is not fixed, so params a=1 and b=2 give
     * {"a":"1","b":"2"} or the reverse. If JSONObject.put throws, this returns null and that null
     * is what gets passed to encryptParams.
     */
    private static String convertToJSONString(List<Pair<String, String>> paramsList) {
        try {
            JSONObject json = new JSONObject();
            for (Pair<String, String> pair : paramsList) {
                json.put(pair.first, pair.second);
            }
            return json.toString();
        } catch (Exception e) {
            PLog.logException(TAG, e);
            return null;
        }

    }
}    // end of PassportRestClient class
