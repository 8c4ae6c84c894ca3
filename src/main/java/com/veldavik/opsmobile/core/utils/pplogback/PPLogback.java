/*
 * Gathers the app's log directory and a copy of the ticket history database into a zip in app
 * storage, then uploads it as a multipart POST to a server chosen by server mode. It reports the
 * outcome to an UploadResponse on the main thread. Callers build it with app identity values, call
 * setServerMode to choose uploadUrl and the mode label, then call uploadLogs, which copies, zips
 * and builds the URL in that order on the calling thread before enqueueing the request. The zip is
 * deleted once the request fails or any response arrives. Each uploadLogs call overwrites the
 * shared callback, comment and path fields.
 */
package com.veldavik.opsmobile.core.utils.pplogback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.localconfig.DebugConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PPLogback {
    /**
     * Set on each uploadLogs call and read later by the copy, zip, upload and deleteFile steps.
     */
    String logDirPath;
    String dbPath;
    String zipFileDest;

    private final OkHttpClient mClient;
    /**
     * Read by the HTTP callbacks only when they fire, so an uploadLogs call made before an earlier
     * upload finishes gets that earlier result as well.
     */
    private UploadResponse callback;

    /**
     * Milliseconds: 10 s to connect and read, and 60 s to write the request body, which carries
     * the zip.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
    private static final long DEFAULT_WRITE_TIMEOUT = 60 * 1000;
    private static final long DEFAULT_READ_TIMEOUT = 10 * 1000;

    private static final String LOG_TAG = "PPLogback";
    /**
     * Chunk size used when copying each file into the zip.
     */
    private static final int BUFFER = 2048;

    private int SERVER_MODE = 3;
    private String uploadUrl;
    /**
     * Sent as the servermode query value; it stays Dev until setServerMode picks another label.
     */
    private String serverModeStr = "Dev";
    private String appName;
    private String id;
    private String comment;
    private Context context;
    /**
     * 0 means no versionnumber parameter is added to the upload URL.
     */
    private int versionCode = 0;
    /**
     * When false, the version number is sent with a trailing asterisk.
     */
    private boolean isStoreVersion = true;
    private String TAG = "pplogback";

    /**
     * Only stores identity values and builds the HTTP client; uploadUrl stays unset until
     * setServerMode runs, so setServerMode has to be called before uploadLogs.
     */
    public PPLogback(Context context, String appid, String appName, int versionCode, boolean isStoreVersion) {
        this.context = context;
        this.id = appid;
        this.appName = appName;
        this.versionCode = versionCode;
        this.isStoreVersion = isStoreVersion;

        mClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }


    /**
     * Any mode other than 1 to 5 updates SERVER_MODE but leaves uploadUrl and serverModeStr as
     * they were.
     */
    public void setServerMode(int serverMode) {
        DebugConfig debugConfig = DebugConfig.getInstance();
        SERVER_MODE = serverMode;
        switch (serverMode) {
            case 3:
                // Mode 3 is the only case whose host comes from DebugConfig; the other modes use
                // fixed hosts under a v7 path.
                uploadUrl = debugConfig.getHostName() + "/apps/shared/core/ppLogger.php";
                serverModeStr = "Dev";
                break;
            case 2:
                uploadUrl = "https://staging.parking-ops.example/apps/v7/shared/core/ppLogger.php";
                serverModeStr = "Staging";
                break;
            case 1:
                uploadUrl = "https://prod.parking-ops.example/apps/v7/shared/core/ppLogger.php";
                serverModeStr = "Production";
                break;
            case 4:
                uploadUrl = "https://ca.parking-ops.example/apps/v7/shared/core/ppLogger.php";
                serverModeStr = "Production CA";
                break;
            case 5:
                uploadUrl = "https://uk.parking-ops.example/apps/v7/shared/core/ppLogger.php";
                serverModeStr = "Production UK";
                break;
        }
    }

    /**
     * The database copy and the zipping run synchronously on the caller's thread, so a main-thread
     * call blocks for that file I/O; only the network request is asynchronous.
     */
    public void uploadLogs(UploadResponse callback, String uploadIssueComment) {
            this.callback = callback;
            logDirPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/"
                    + "logs/";
            // The database is copied into the logs directory before zipping, so the copy ends up
            // inside the archive.
            dbPath = context.getApplicationContext().getDatabasePath("ticketHistory.db").getAbsolutePath();
            zipFileDest = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/"
                    + "debug.zip";
            copyDbFileToLogsDir(dbPath, logDirPath);
            zipLogFiles(logDirPath, zipFileDest);
            // Must be set before uploadToServer, which reads comment to build the query string.
            comment = uploadIssueComment;
            uploadToServer();
    }

    /**
     * Copies byte for byte to database_copy.db in dest and overwrites any earlier copy. Any
     * failure, such as a missing database or logs directory, is only logged, and zipping then goes
     * ahead without the copy.
     */
    private void copyDbFileToLogsDir(String src, String dest) {
        try {
            File sourceFile = new File(src);
            String destDb = null;
            destDb = dest + "/database_copy.db";
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(destDb)) {

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                out.flush();
            }
        } catch (Exception e) {
            PLog.e(LOG_TAG, e);
        }
    }

    /**
     * Flattens every regular file under the log directory, subfolders included, into the zip root
     * under its bare name. Two files with the same name in different folders give a duplicate
     * entry, which ZipOutputStream rejects with a ZipException; that file is logged and skipped.
     */
    private void zipLogFiles(String logFileDirPath, String logFileZipPath) {
        File fileLogDir = new File(logFileDirPath);
        File fileLogZipFile = new File(logFileZipPath);
        List<File> arrListFiles = getFilesInDir(fileLogDir);
        try {
            FileOutputStream dest = new FileOutputStream(fileLogZipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];


            // A file that fails to open or read is logged, and the loop moves on to the next file.
            for (int i = 0; i < arrListFiles.size(); i++) {
                try (FileInputStream fi = new FileInputStream(arrListFiles.get(i))) {

                    // Only the file name is kept, so the folder structure is lost inside the
                    // archive.
                    ZipEntry entry = new ZipEntry(arrListFiles.get(i).getName());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = fi.read(data)) > 0) {
                        out.write(data, 0, count);
                    }
                } catch (Exception ex) {
                    Log.i(TAG, "Exception in zipping file | " + ex.getMessage());
                }
            }
            // close finishes the last entry and writes the archive's central directory, which a
            // reader needs to list the entries.
            out.close();
        } catch (Exception e) {
            PLog.e(LOG_TAG, e);
        }
    }

    private void uploadToServer() {
        // id and appName are appended without encoding; only the comment is URL-encoded. Example:
        // versionCode 42 with isStoreVersion false appends &versionnumber=42*, while versionCode 0
        // appends nothing.
        String url = null;
        if (comment != null) {
            String comm = URLEncoder.encode(comment);
            url = uploadUrl + "?id=" + id + "&appname=" + appName +
                    "&servermode=" + serverModeStr + "&comment=" + comm;
        } else
            url = uploadUrl + "?id=" + id + "&appname=" + appName +
                    "&servermode=" + serverModeStr;

        if (versionCode != 0) {
            if (isStoreVersion)
                url = url + "&versionnumber=" + versionCode;
            else
                url = url + "&versionnumber=" + versionCode + "*";
        }


        Log.i(TAG, "upload url = " + url);
        File zipFile = new File(zipFileDest);
        // The existence check only logs; post runs even when no zip was written.
        if (zipFile.exists()) {
            Log.i(TAG, "file exists");
        }
        post(url, zipFile);
    }


    /**
     * Sends the zip as a single form part named file with the filename logs.zip. Enqueueing
     * through FirebasePerfOkHttpClient runs the call asynchronously on OkHttp's threads and also
     * records it for Firebase Performance Monitoring.
     */
    private void post(String url, File file) {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "logs.zip",
                        RequestBody.create(MediaType.get("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // Posting through a main-looper Handler makes every UploadResponse call run on the main
        // thread, not on OkHttp's callback thread.
        Handler handler = new Handler(Looper.getMainLooper());

        Call call = mClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, makeCallback(handler));
    }

    /**
     * Outcomes for callback: (null, 0) on a network failure, an empty body or a body that is not
     * JSON; (null, code) on a non-2xx status; (json, code) on a 2xx status with a JSON body.
     */
    private Callback makeCallback(Handler handler) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                // The zip is removed before the caller is told, on failure as well as on success.
                deleteFile();
                handler.post(() -> callback.onResponse(null, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                deleteFile();
                ResponseBody body = response.body();
                if (body == null) {
                    handler.post(() -> callback.onResponse(null, 0));
                } else {
                    try {
                        if (response.isSuccessful()) {
                            final Headers responseHeaders = response.headers();
                            for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                                Log.d(LOG_TAG, responseHeaders.name(i) + ": "
                                        + responseHeaders.value(i));
                            }

                            // body.string() consumes the body, so it can be read only once; each
                            // branch reads it exactly once.
                            String stringBody = body.string();
                            Log.d(LOG_TAG, stringBody);

                            try {
                                final JSONObject json = new JSONObject(stringBody);
                                handler.post(() -> callback.onResponse(json, response.code()));
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, e.getMessage(), e);
                                // A 2xx reply that is not JSON is reported with code 0, the same
                                // as a network failure.
                                handler.post(() -> callback.onResponse(null, 0));
                            }

                        } else {
                            Log.d(LOG_TAG, body.string());
                            Log.e(LOG_TAG, "code: " + response.code());
                            handler.post(() -> callback.onResponse(null, response.code()));
                        }
                    } finally {
                        // Closing in finally releases the connection even when reading or parsing
                        // throws.
                        body.close();
                    }
                }
            }
        };
    }

    private void deleteFile() {
        // Uses zipFileDest as it is when the callback fires, which is the path from the latest
        // uploadLogs call.
        File file = new File(zipFileDest);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Depth-first walk that collects files only. listFiles returns null for a missing or
     * unreadable directory, which gives an empty list at that level.
     */
    private List<File> getFilesInDir(File dir) {
        List<File> fileList = new ArrayList<>();
        File[] fileArray = dir.listFiles();
        if (fileArray != null) {
            for (File file : fileArray) {
                if (file.isDirectory()) {
                    fileList.addAll(getFilesInDir(file));
                } else {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

}
