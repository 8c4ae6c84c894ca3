/*
 * Captures an officer's handwritten signature, uploads it, and keeps a printer-ready local copy
 * that ticket printing reads through static fields on PrintableTicket. Saving runs on a worker
 * thread: the pad bitmap is scaled to fit an IMAGE_DIMEN square, converted to grayscale, dithered,
 * JPEG-encoded and sent as Base64 with the operator user id. A successful upload response supplies
 * a hash, stored as the checksum, and a URL. The image at that URL is fetched, processed the same
 * way and written to the per-operator file, which loadValidSignature copies into PrintableTicket
 * before the parking monitor opens. Static helpers let other screens check for, fetch, load or
 * clear that file, and they share the context held in mContext.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class OfficerSignatureActivity extends Activity {

    public static final String TAG = "OfficerSignatureActivity";

    SignaturePad signaturePad;
    Button clearButton;
    Button saveButton;
    ProgressDialog loadingDialog;
    ServerCalls apiCall;
    /**
     * Static so the static download path can show it and later dismiss it; each call to
     * showDownloadFailureDialog replaces it, so the OK button dismisses the most recent one.
     */
    static AlertDialog downloadFailureDialog;
    AlertDialog uploadFailureDialog;
    /**
     * Set only by getOfficerSignatureURL and read by the static URL handler for the file path and
     * by the download failure dialog; it keeps whatever context was passed in last.
     */
    static Context mContext;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_officer_signature);

        signaturePad = findViewById(R.id.signature_pad);
        // The listener enables Clear and Save once a stroke is drawn and disables them again when
        // the pad is cleared.
        signaturePad.setOnSignedListener(signatureListener);

        clearButton = findViewById(R.id.clear_button);
        saveButton = findViewById(R.id.save_button);
    }

    @Override
    public void onBackPressed() {
        // back press is disabled on this screen
    }
    /**
     * Hides whichever view was tapped, so an overlay wired to this handler disappears on the first
     * touch.
     */
    public void onOverlayClicked(View v )
    {
        v.setVisibility(View.GONE);
    }

    public void clear(View view)
    {
        signaturePad.clear();
    }

    /**
     * Shows a non-cancelable spinner, then does the image processing and upload off the UI thread;
     * the spinner is closed later by uploadResponseHandler or by the catch block below.
     */
    public void save(View view)
    {
        showLoadingDialog(getString(R.string.saving_signature));

        new java.lang.Thread(
            new Runnable() {
                public void run() {

                    try {

                        Bitmap signature = signaturePad.getSignatureBitmap();

                        // adjust Scale
                        Matrix matrix = new Matrix();
                        // CENTER keeps the aspect ratio and fits the whole signature inside an
                        // IMAGE_DIMEN square: for a 1200x400 pad and IMAGE_DIMEN D the scale is
                        // min(D/1200, D/400) = D/1200, so the result is D wide and D/3 tall.
                        matrix.setRectToRect(new RectF(0, 0, signature.getWidth(), signature.getHeight()),
                                new RectF(0, 0, ImageUtils.IMAGE_DIMEN, ImageUtils.IMAGE_DIMEN), Matrix.ScaleToFit.CENTER);

                        // createBitmap sizes the output to the mapped bounds, so the result is the
                        // scaled signature alone, without padding out to a square.
                        Bitmap scaledBitmap = Bitmap.createBitmap(signature, 0, 0, signature.getWidth(), signature.getHeight(), matrix, true);

                        //rasterize to grayscale.
                        Bitmap grayscale = ImageUtils.toGrayscale(scaledBitmap);

                        //get it ready for the printer.
                        Bitmap rasterizedSignature = ImageUtils.dither(grayscale);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 100 keeps JPEG loss to the minimum before the image is encoded
                        // and sent.
                        rasterizedSignature.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                        // Base64.DEFAULT wraps the encoded text with line breaks; it is sent as an
                        // ordinary form field.
                        String encodedBitmap = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

                        RequestParams requestParams = new RequestParams();

                        requestParams.put("operatoruser_id", ApplicationSettings.getOperatorUserId(getApplicationContext()));
                        requestParams.put("signatureimage", encodedBitmap);

                        apiCall = new ServerCalls(uploadResponseHandler);
                        // The session key authenticates the call; the outcome arrives in
                        // uploadResponseHandler, not in this thread.
                        apiCall.uploadUserSignature(requestParams, ApplicationSettings.getSessionKey(getApplicationContext()));
                    }
                    catch(Exception exception)
                    {
                        // Any exception while processing or sending ends the save here: the
                        // spinner closes and the exception text is shown to the user.
                        loadingDialog.dismiss();
                        ViewUtils.Toast(OfficerSignatureActivity.this, exception.toString(),Toast.LENGTH_LONG);
                    }
                }
            }
        ).start();
    }

    private void startParkingActivity()
    {
        Intent parkingIntent = new Intent(this, ParkingMonitorActivity.class);
        startActivity(parkingIntent);
    }

   /**
    * Creates a new dialog on each call and stores it in loadingDialog, so the handlers dismiss
    * whichever instance was created last.
    */
   public void showLoadingDialog(String message)
    {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.show();
    }
    
    /**
     * True when a file exists at the current operator's signature path; if building the path
     * fails, the path is empty.
     */
    public static boolean signatureExists(Context context)
    {
        String filePath = getSignatureFilePath(context);
        File sigFile = new File(filePath);
        return sigFile.exists();//sig exists
    }

    /**
     * Builds filesDir/<app label>/signature/<operatorId>_<operatorUserId>_sig.jpg, creating the
     * directories first so later writes to the path can succeed. For example, operator 7 and user
     * 42 give a file named 7_42_sig.jpg. On any failure it shows a toast and returns an empty
     * string instead of throwing.
     */
    public static String getSignatureFilePath(Context context) {
        try {
            String appName = context.getString(context.getApplicationInfo().labelRes);
            String newFilePath = context.getFilesDir() + "/" + appName + "/signature/";
            String filename = ParkingApplicationSettings.getOperatorId(context) + "_" + ParkingApplicationSettings.getOperatorUserId(context) + "_sig.jpg";
            File newDir = new File(newFilePath);

            // Create folder structure if missing
            if (!newDir.exists() && !newDir.mkdirs()) {
                // Directory Creation Failed
                throw new Exception("Failed to create signature resource directories");
            }

            filename = newFilePath + filename;
            return filename;
        }
        catch(Exception e)
        {
            ViewUtils.Toast(context, "Error: " + e.toString(),Toast.LENGTH_LONG);
            return "";
        }
    }
    public static Bitmap getSignatureBitmap(Context context)
    {
        String filename = getSignatureFilePath(context);
        // BitmapFactory returns null for a missing or undecodable file, which callers treat as no
        // signature.
        Bitmap rBitmap  = BitmapFactory.decodeFile(filename);
        return rBitmap;
    }

    /**
     * Clears the printable signature only while a decodable local file exists; otherwise
     * PrintableTicket is left as it is.
     */
    public static void clearValidSignature(Context context)
    {
        if(getSignatureBitmap(context) != null) {
            PrintableTicket.signature = null;
            PrintableTicket.printSignature = false;
        }
    }

    /**
     * Copies the local signature into PrintableTicket as JPEG bytes, height and path, then turns
     * printing on. Returns false and leaves those fields untouched when no file decodes.
     */
    public static boolean loadValidSignature(Context context)
    {
        Bitmap bitmap = getSignatureBitmap(context);
        if(bitmap != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);


            PrintableTicket.signature = stream.toByteArray();
            PrintableTicket.signatureHeight = bitmap.getHeight();

            //add filepath to pticket model for printer
            PrintableTicket.signatureFilePath = getSignatureFilePath(context);

            PrintableTicket.printSignature = true;
            return true;
        }

        return false;
    }

    /**
     * Asks the server for the stored signature's URL for this user and hash; the download happens
     * in getURLResponseHandler. The context goes into mContext because that static handler has no
     * activity of its own.
     */
    public static void getOfficerSignatureURL(Context context, String hash)
    {
        mContext = context;

        RequestParams requestParams = new RequestParams();
        requestParams.put("operatoruser_id", ApplicationSettings.getOperatorUserId(context));
        requestParams.put("hash", hash);
        ServerCalls serverCalls = new ServerCalls(getURLResponseHandler);
        serverCalls.getUserSignatureURL(requestParams, ApplicationSettings.getSessionKey(context));
    }

    public static PJsonHttpResponseHandler getURLResponseHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
            try {
                int status = response.getInt("status");
                // A body status of 500 is ignored silently; any other value goes on to download
                // from the url field, and a missing field lands in the catch and is only logged.
                if (status == 500) {
                    //do nothing
                } else {
                    downloadSignatureFromS3(response.getString("url"), getSignatureFilePath(mContext));
                }

            } catch (Exception e) {
                PLog.e(TAG, "Exception creating bitmap: ", e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            PLog.e(TAG, new RuntimeException("Update Signature API failure: : " + responseString, throwable));
            showDownloadFailureDialog();
        }

        @Override
        public void onTimeout() {
            PLog.e(TAG, new RuntimeException("Download Signature API timeout"));
            showDownloadFailureDialog();
        }
    };

    /**
     * Fetches the image synchronously, runs the same scale, grayscale and dither steps as save,
     * and overwrites the file at filePath. Errors are logged and shown with the download failure
     * dialog rather than thrown, so callers continue either way.
     */
    public static void downloadSignatureFromS3(String url, String filePath)
    {
        try {
            // Permitting everything on the current thread keeps StrictMode from rejecting this
            // blocking network call when it runs on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url2 = new URL(url);
            // The cast holds for http and https URLs; a URL with any other scheme fails the cast
            // and falls into the catch.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url2.openConnection());
            connection.setDoInput(true);
            connection.connect();
            //get raw bitmap from s3
            Bitmap rasterizedSignature = BitmapFactory.decodeStream(connection.getInputStream());

            Matrix matrix = new Matrix();
            // decodeStream returns null when the body is not an image, so getWidth here throws and
            // the catch reports the failure.
            matrix.setRectToRect(new RectF(0, 0, rasterizedSignature.getWidth(), rasterizedSignature.getHeight()),
                    new RectF(0, 0, ImageUtils.IMAGE_DIMEN, ImageUtils.IMAGE_DIMEN), Matrix.ScaleToFit.CENTER);

            Bitmap scaledBitmap = Bitmap.createBitmap(rasterizedSignature, 0, 0, rasterizedSignature.getWidth(), rasterizedSignature.getHeight(), matrix, true);

            //rasterize to grayscale.
            Bitmap grayscale = ImageUtils.toGrayscale(scaledBitmap);

            //get it ready for the sig printer.
            Bitmap rasterizedSigPrint = ImageUtils.dither(grayscale);

            //write bitmap to local file
            FileOutputStream out = new FileOutputStream(filePath);
            rasterizedSigPrint.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        }
        catch(Exception e)
        {
            PLog.e(TAG, "Exception creating bitmap from s3: ", e);
            showDownloadFailureDialog();
        }
    }

    /**
     * Runs the post-upload steps in order: store the checksum, download the server copy, load it
     * into PrintableTicket, close the spinner, then open the parking monitor. The download must
     * finish before loadValidSignature reads the file, which holds because the download is
     * synchronous.
     */
    PJsonHttpResponseHandler uploadResponseHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
            try
            {
                // Expects data.hash and data.basePath; if either is missing, the catch logs it and
                // closes the spinner, and the user stays on this screen.
                JSONObject jsonObject = response.getJSONObject("data");

                String hash = jsonObject.getString("hash");

                ApplicationSettings.setSignatureFileChecksum(getApplicationContext(), hash);

                // Get resource location returned in response.
                String url = jsonObject.getString("basePath");

                // Download the file
                downloadSignatureFromS3(url, getSignatureFilePath(OfficerSignatureActivity.this.getApplicationContext()));

                // load the downloaded signature.
                loadValidSignature(getApplicationContext());
                loadingDialog.dismiss();


                // Reached even when the download failed, because downloadSignatureFromS3 handles
                // its own errors; loadValidSignature then loads whatever file is already at the
                // path, if any.
                startParkingActivity();
            }
            catch(Exception e)
            {
                PLog.e(TAG, "Exception creating bitmap: ", e);
                loadingDialog.dismiss();
            }

        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            PLog.e(TAG, "Update Signature API failure: : " +responseString, throwable );
            // Clear the signature -- force user to sign again
            signaturePad.clear();

            loadingDialog.dismiss();

            showUploadFailureAlert();
        }
        @Override public void onTimeout() {
            // Unlike onFailure, a timeout leaves the drawing on the pad, so Save can be pressed
            // again without re-signing.
            PLog.e(TAG, new RuntimeException("Update Signature API timeout" ));
            loadingDialog.dismiss();
            showUploadFailureAlert();
        }

        // Builds a new dialog on each call; OK dismisses it through dismissUploadFailureDialog,
        // and any error while showing it is only logged.
        private void showUploadFailureAlert()
        {
            try
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissUploadFailureDialog();
                    }
                };
                uploadFailureDialog = new AlertDialog.Builder(OfficerSignatureActivity.this, ViewUtils.resolveAlertDialogTheme(OfficerSignatureActivity.this)).create();
                uploadFailureDialog.setCancelable(true);
                uploadFailureDialog.setTitle(getString(R.string.upload_failure_title));
                uploadFailureDialog.setMessage(getString(R.string.upload_failure_text));
                uploadFailureDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", dialogClickListener);
                uploadFailureDialog.show();
            }
            catch(Exception e)
            {
                PLog.e(TAG, "Error showing failure alert: ", e);
            }

        }
    };

    /**
     * Builds the dialog on mContext, so it relies on getOfficerSignatureURL having stored a
     * context. It reuses the upload failure title and text, and any exception while building or
     * showing it is logged instead of thrown.
     */
    private static void showDownloadFailureDialog()
    {
        try
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDownloadFailureDialog();
                }
            };
            downloadFailureDialog = new AlertDialog.Builder(mContext, ViewUtils.resolveAlertDialogTheme(mContext)).create();
            downloadFailureDialog.setCancelable(true);
            downloadFailureDialog.setTitle(mContext.getString(R.string.upload_failure_title));
            downloadFailureDialog.setMessage(mContext.getString(R.string.upload_failure_text));
            downloadFailureDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", dialogClickListener);
            downloadFailureDialog.show();
        }
        catch(Exception e)
        {
            PLog.logException("Error creating download failure alert: ", e);
        }
    }

    private void dismissUploadFailureDialog() {
        uploadFailureDialog.dismiss();
    }

    private static void dismissDownloadFailureDialog() {
        downloadFailureDialog.dismiss();
    }

    /**
     * Keeps Clear and Save usable only while the pad holds a drawing; onStartSigning has no
     * effect.
     */
    SignaturePad.OnSignedListener signatureListener = new SignaturePad.OnSignedListener() {
        @Override
        public void onStartSigning() {

        }

        @Override
        public void onSigned() {
            clearButton.setEnabled(true);
            saveButton.setEnabled(true);
        }

        @Override
        public void onClear() {
            clearButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
    };

}
