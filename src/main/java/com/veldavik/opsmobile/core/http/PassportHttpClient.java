/*
 * Sends GET and multipart POST requests through one lazily built OkHttp client and turns each
 * reply into a call on a PJsonHttpResponseHandler. Both request methods enqueue the call
 * asynchronously through FirebasePerfOkHttpClient, using a callback from makeCallback. That
 * callback reads the body on OkHttp's background thread, parses it as a JSON object and posts the
 * outcome to the main looper, so onSuccess and onFailure run on the main thread. Every response
 * that arrives is logged to the metrics repository before its body is read.
 */
package com.veldavik.opsmobile.core.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.utils.PLog;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class PassportHttpClient {
    private static final String LOG_TAG = "PassportHttpClient";
    /**
     * A connection must open within 30 seconds, while a read or write may stall up to 5 minutes.
     * Past either limit OkHttp fails the call with an IOException, which reaches onFailure through
     * makeCallback.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 30;
    private static final int DEFAULT_READ_TIMEOUT_MINUTES = 5;
    private static final int DEFAULT_WRITE_TIMEOUT_MINUTES = 5;
    /**
     * This is resolved from Koin when the instance is constructed, so Koin must be started before
     * any PassportHttpClient is created.
     */
    private MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);

    private OkHttpClient mClient = null;

    private OkHttpClient getClient() {
        // The client is built on first use and then reused for every request from this instance,
        // so all of them share its timeouts and connection pool.
        if (mClient == null) {
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(DEFAULT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(DEFAULT_WRITE_TIMEOUT_MINUTES, TimeUnit.MINUTES)
                    .readTimeout(DEFAULT_READ_TIMEOUT_MINUTES, TimeUnit.MINUTES)
                    .build();
        }
        return mClient;
    }


    /**
     * Only the string params become query parameters; byte-array params are ignored for GET.
     */
    public void get(String url, RequestParams params, PJsonHttpResponseHandler responseHandler) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for anything that is not an absolute http or https URL, such
        // as a relative path. The exception is thrown on the caller's thread before anything is
        // enqueued.
        if (httpUrl == null) {
            throw new IllegalArgumentException("Invalid url: [" + url + "]");
        }
        HttpUrl.Builder httpBuilder = httpUrl.newBuilder();
        for (Pair<String, String> pair : params.getParamsList()) {
            httpBuilder.addQueryParameter(Objects.requireNonNull(pair.first), pair.second);
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        // makeCallback uses this main-looper Handler to move every handler callback onto the main
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Call call = getClient().newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, makeCallback(responseHandler, handler));
    }

    public void post(String url, RequestParams params, PJsonHttpResponseHandler responseHandler) {

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        // The body is multipart/form-data even when no files are attached; it is never
        // URL-encoded.
        bodyBuilder.setType(MultipartBody.FORM);
        for (Pair<String, String> pair : params.getParamsList()) {
            // Pairs with a null value are left out of the body.
            if (pair.second != null) {
                bodyBuilder.addFormDataPart(Objects.requireNonNull(pair.first), pair.second);
            }
        }

        if (!params.getByteArrayParams().isEmpty()) {
            Map<String, RequestParams.ByteArrayParam> byteArrayParamMap = params.getByteArrayParams();

            for (String fieldName : byteArrayParamMap.keySet()) {
                RequestParams.ByteArrayParam byteParam = Objects.requireNonNull(byteArrayParamMap.get(fieldName));
                // MediaType.get throws IllegalArgumentException on the caller's thread for a
                // malformed content type, such as "image" with no subtype.
                MediaType type = MediaType.get(byteParam.contentType);
                bodyBuilder.addFormDataPart(fieldName, byteParam.fileName, RequestBody.create(byteParam.bytes, type));
            }
        }

        // MultipartBody.Builder.build throws IllegalStateException when no part was added, so a
        // POST needs at least one non-null string param or one byte-array param.
        MultipartBody body = bodyBuilder.build();

        // Request.Builder.url throws IllegalArgumentException for a string that is not a valid
        // http or https URL.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Handler handler = new Handler(Looper.getMainLooper());
        Call call = getClient().newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, makeCallback(responseHandler, handler));
    }


    private Callback makeCallback(PJsonHttpResponseHandler responseHandler, Handler handler) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This covers connect failures, timeouts and cancellation. Since no response
                // exists, status 0 and null headers are passed along.
                Log.d(LOG_TAG, e.getMessage(), e);
                handler.post(() -> responseHandler.onFailure(0, null, e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This is logged before the body is touched, for error codes as well as successes.
                metricsRepository.logNetworkMetric(response);
                ResponseBody body = response.body();
                if (body == null) {
                    handler.post(() -> {
                        IOException exception = new IOException("Server call returned null response");
                        responseHandler.onFailure(response.code(), null, "null response", exception);
                    });
                } else {
                    try {
                        // isSuccessful covers codes 200 through 299. A 204 with an empty body, for
                        // example, still reaches JSONObject, fails to parse and goes to onFailure.
                        if (response.isSuccessful()) {
                            Headers headers = response.headers();
                            int headersSize = headers.size();
                            for (int i = 0; i < headersSize; i++) {
                                String name = headers.name(i);
                                String value = headers.value(i);
                                Log.d(LOG_TAG, name + ": " + value);
                            }
                            String strResponse;
                            try {
                                // string() reads the whole body into memory and can be called only
                                // once per body.
                                strResponse = body.string();
                            } catch (IOException e) {
                                Log.d(LOG_TAG, e.getMessage(), e);
                                handler.post(() -> responseHandler.onFailure(response.code(), null, e.getMessage(), e));
                                // Returning here still runs the finally block, so the body is
                                // closed.
                                return;
                            }
                            Log.d(LOG_TAG, strResponse);
                            try {
                                // Only a JSON object is accepted. A top-level array such as [1,2]
                                // throws JSONException and is reported through onFailure with the
                                // same HTTP code.
                                JSONObject json = new JSONObject(strResponse);
                                handler.post(() -> responseHandler.onSuccess(response.code(), null, json));
                            } catch (JSONException je) {
                                handler.post(() -> responseHandler.onFailure(response.code(), null, je.getMessage(), je));
                            }
                        } else {
                            // The empty default means a body that cannot be read still produces a
                            // failure callback, just with empty text.
                            String strResponse = "";
                            try {
                                strResponse = body.string();
                            } catch (Exception e) {
                                Log.e(LOG_TAG, e.getMessage(), e);
                            }
                            PLog.e(LOG_TAG, "unsuccessful server response with code: " + response.code() + "; body: " + strResponse);
                            // The lambda needs an effectively final copy, because strResponse is
                            // reassigned above.
                            String finalStrResponse = strResponse;
                            handler.post(() -> {
                                IOException exception = new IOException("Server returned invalid response. Code:" + response.code() + " body:" + finalStrResponse);
                                responseHandler.onFailure(response.code(), null, finalStrResponse, exception);
                            });
                        }
                    } finally {
                        // Closing in finally releases the connection on every path of the non-null
                        // branch, including the early return.
                        body.close();
                    }
                }
            }
        };
    }
}
