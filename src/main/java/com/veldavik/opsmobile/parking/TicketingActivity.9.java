/*
 * Drives a parking-ticket issuing screen: it collects photos, notes, user-defined field values and
 * violation details, then reacts to server replies before a ticket is confirmed. Camera results
 * add images to list, and only the first image is turned, on a worker thread, into dithered bytes
 * and a PNG file; imageToPrint and datamaxImagePath are set back on the UI thread.
 * resetDataMaxFileName can later rename that PNG after the ticket number. Server replies come in
 * through handleResponse and handleLastSecondCheckResponse; the last-second checks end either in
 * showConfirmationDialog or in an alert whose Yes button leads there. User-defined fields are
 * filled from an autopopulate request keyed by plate and state.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import com.veldavik.opsmobile.core.CameraActivity;
import com.veldavik.opsmobile.core.adapters.ImageAdapter;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.repositories.OfficerTrackingRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class TicketingActivity extends BaseParkingActivity {

    public static final String LOG_TAG = PLog.makeLogTag(TicketingActivity.class);

    private Spinner zoneSpinner, violationTypeSpinner;
    /**
     * Working bitmap written by the print-preparation worker thread and cleared to null once the
     * PNG is written.
     */
    private Bitmap bmp;
    /**
     * Scaled, grayscaled and dithered bytes of the first captured image; null when that image
     * could not be read.
     */
    private byte[] imageToPrint;
    /**
     * Plate number input; its text is sent with dynamic adjustment checks.
     */
    private PPEditText lpn;
    private ImageAdapter imageAdapter;
    /**
     * Captured images in capture order; the first entry is the one flagged for printing and the
     * one prepared in prepareImageForPrinting.
     */
    private ArrayList<ImageHolder> list;


    private LinearLayout parkerOSTLayout;
    private TextView parkerOSTextView;


    private PPAutoCompleteTextView violationTypeEditText;
    /**
     * Picks where the current violation type comes from: true reads the autocomplete text box,
     * false reads the spinner.
     */
    private boolean autoCompleteViolationTypeFl = false;

    /**
     * Path of the PNG made from the first image; set by setSelectedImage, cleared by
     * nullPrintImage, changed by resetDataMaxFileName.
     */
    private String datamaxImagePath;
    /**
     * When true, a scofflaw hit still fills the outstanding-tickets panel but the scofflaw dialog
     * is not shown again.
     */
    private boolean scoffLawHitInChalking;
    /**
     * violationTypeAdapterLoaded and checkDynamicAdjustment must both be true before
     * checkDynamicAdjustments sends a request.
     */
    private boolean violationTypeAdapterLoaded;
    private boolean checkDynamicAdjustment;

    /**
     * One layout per user-defined field; populateUserdefFromResponse finds entries by their
     * user-def key.
     */
    private ArrayList<UserDefLayout> userdefLayouts = new ArrayList<>();

    /**
     * Speech recognition results are appended to notesDialog or internalNotesDialog, depending on
     * the request code.
     */
    private PPNotesDialog notesDialog,  internalNotesDialog;

    /**
     * Ticket Numbers may be generated by the server or manually generated by the user
     */
    private boolean doesTicketHaveCustomNumber(PrintableTicket ticket){

        // True only for a non-empty number that is not "0" and not "NULL" in any letter case, so
        // "null" and "0" both count as having no custom number.
        return  (!ticket.ticketNumber.isEmpty() && !"0".equals(ticket.ticketNumber)
                        && !"NULL".equals(ticket.ticketNumber.toUpperCase()));
    }

    /**
     * Rename the File created historically from the Temp Stamp to the Ticket Number if necessary
     */
    public void resetDataMaxFileName(String ticketNumber, PrintableTicket printableTicket){

        // Nothing happens when no print PNG was made, or when the path has no separator.
        if (datamaxImagePath != null && !datamaxImagePath.equals("")){
            if (datamaxImagePath.contains(File.separator)) {

                // The last separator-delimited segment is the current file name; removing it from
                // the path leaves the directory with its trailing separator. For example, a file
                // named 170.png with ticket number 42 becomes 42.png in the same directory.
                String[] tmp = datamaxImagePath.split(File.separator);
                String oldFileName = tmp[tmp.length - 1];

                String dmpFilePath = datamaxImagePath.replace( oldFileName, "");


                File imageFile = new File(dmpFilePath, oldFileName);
                String newFileName = ticketNumber + ".png";

                File newImage = new File(dmpFilePath, newFileName);
                imageFile.renameTo(newImage);

                // Both the field and the ticket are pointed at the renamed path, so later printing
                // uses the new name.
                datamaxImagePath = dmpFilePath + File.separator + newFileName;


                printableTicket.imageFilePath = datamaxImagePath;

            }

        }
    }


    /**
     * Looks up the tracking repository in the current session scope through Koin and links the
     * ticket id to the most recent GPS fix held there.
     */
    private void tagTicketLocation(int ticketId, long time){

        ((OfficerTrackingRepository)
                KoinJavaComponent.get(SessionRepository.class).getSessionScope().get(OfficerTrackingRepository.class)).associateTicketWithLatestGpsCoordinate(ticketId);

    }

    private void callbackExternalView(String callback){
        // The stored callback is cleared before it is used, so each callback is followed at most
        // once.
        ApplicationSettings.setExternalCallback(getApplicationContext(), "");

        Intent intent;
        if (!TextUtils.isEmpty(callback)){

            // This one class name, compared ignoring case, is started explicitly by package and
            // class name; any other value is used as an intent action string.
            if (callback.equalsIgnoreCase("com.veldavik.passportlpr.ui.lpr.LprActivity")){
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.veldavik.passportlpr", "com.veldavik.passportlpr.ui.lpr.LprActivity" );
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                getApplicationContext().startActivity(intent);

            }
            else{
                intent = new Intent(callback);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }

            // The activity finishes only after a non-empty callback; with an empty callback the
            // error is logged and the screen stays open.
            finish();

            PLog.i("TicketingActivity", "Finishing TicketingActivity");

        }
        else{
            Exception e = new IllegalArgumentException("callback param is empty for callbackExternalView()");
            PLog.e(LOG_TAG, e);

        }

    }



    private String savePrintableFile(PrintableTicket printableTicket){


        String imageFilePath;
        if (printableTicket.image != null){
            // Print images go under a folder named after the app label plus "/print".
            String file30 = "/" + getString(getApplicationInfo().labelRes) + "/print";
            imageFilePath = ImageUtils.savePrintableImage(file30, printableTicket.image);

        }
        else {
            // With no image on the ticket the result is an empty string, not null.
            imageFilePath = "";
        }

        return imageFilePath;

    }







    //<editor-fold desc="User-defined Fields">
    // -----------------------------------------------------------------------------------------------------------
    // ------------------ User-defined Fields
    // -----------------------------------------------------------------------------------------------------------
    private void populateUserdefFromResponse(int id, String value){
        // The loop has no break, so every layout that shares the key gets the value.
        for (int i = 0; i < userdefLayouts.size(); i++){
            if (userdefLayouts.get(i).getUserDef().getKey() == id){

                // For a date field labelled "Pay or Appear By", the value is a day count, not a
                // date. For example "14" sets today plus 14 days in the layout calendar's time
                // zone, shown as MM/dd/yyyy. An empty value clears the field.
                if ("Pay or Appear By".equals(userdefLayouts.get(i).getUserDef().getLabel()) &&
                        userdefLayouts.get(i).getUserDef().isDate()){


                        if ( !value.isEmpty()){
                            Calendar calendar = new GregorianCalendar(userdefLayouts.get(i).getCalendar().getTimeZone());
                            // Integer.parseInt accepts only a whole number, negatives included, so
                            // "-3" gives a date three days back.
                            calendar.add(Calendar.DATE, Integer.parseInt(value));

                            SimpleDateFormat dtf = new SimpleDateFormat("MM/dd/yyyy");

                            Date paybefore = calendar.getTime();
                            userdefLayouts.get(i).setValue(dtf.format( paybefore ));
                        }
                        else{
                            userdefLayouts.get(i).setValue("");
                        }





                }else{
                    userdefLayouts.get(i).setValue(value);
                }
            }
        }
    }


    private void checkUserDefAutopopulate(int key, String lpn, String state_abbr){

        PJsonHttpResponseHandler handler = new PJsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    // A reply without "data" leaves every field as it was.
                    if (!response.has("data"))
                        return;

                    JSONObject data = response.getJSONObject("data");

                    JSONArray acv = data.getJSONArray("apv");

                    // Entries are applied in array order until the first one whose
                    // userdef_to_violation is 1; that entry and everything after it are skipped.
                    for (int i=0; i<acv.length(); i++){
                        if (acv.getJSONObject(i).has("userdef_to_violation") && acv.getJSONObject(i).getInt("userdef_to_violation") == 1)
                            break;
                        else{
                            populateUserdefFromResponse(acv.getJSONObject(i).getInt("key"), acv.getJSONObject(i).getString("value"));
                        }

                    }

                } catch (JSONException e) {
                    // When a JSON error occurs partway through, entries already applied are kept.
                    PLog.logException("TicketingActivity", e);
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e1) {
                handleError(e1, responseString);
            }
        };

        // Sends session key, operator id, 0 and an empty string, then the user-def key, plate and
        // state abbreviation; the handler above processes the reply asynchronously.
        new ServerCalls(handler).getUserDefAutopopulate(ApplicationSettings.getSessionKey(TicketingActivity.this), ApplicationSettings.getOperatorId(TicketingActivity.this),  0, "", Integer.toString(key), lpn, state_abbr);
    }


    private ViolationType getCurrentViolationType(){
        if (autoCompleteViolationTypeFl){
            return getViolationTypeByName(this.violationTypeEditText.getText().toString());
        }
        else{
            ViolationType violationType = (ViolationType) this.violationTypeSpinner.getSelectedItem();
            // A spinner item with a blank or whitespace-only name is treated as no selection and
            // returns null.
            if (violationType == null || "".equals(violationType.getName().trim())){
                violationType = null;
            }
            return violationType;
        }
    }

    private void checkDynamicAdjustments(ViolationType violationType){
        if (violationType != null && this.violationTypeAdapterLoaded && this.checkDynamicAdjustment){
            // A missing state or plate type is sent as an empty string, and the zone id comes from
            // the current spinner selection.
            this.checkDynamicAdjustment(
                    lpn.getText().toString(),
                    this.selectedState.getValue() != null ? String.valueOf(this.selectedState.getValue().getId()) : "",
                    this.selectedPlateType.getValue() != null ? String.valueOf(this.selectedPlateType.getValue().getId()) : "",
                    String.valueOf(((Zone)this.zoneSpinner.getSelectedItem()).getId()),
                    violationType.getId()
            );
        }
    }
    //</editor-fold>




    private final MutableLiveData<State> selectedState = new MutableLiveData<>();
    /**
     * selectedState and selectedPlateType hold the current plate state and plate type read by
     * checkDynamicAdjustments; either may be null.
     */
    private final MutableLiveData<PlateType> selectedPlateType = new MutableLiveData<>();
    public void launchCamera(int addAnother) {

        PLog.i("TicketingActivity", "Launching CameraActivity");

        Intent intent = new Intent(TicketingActivity.this, CameraActivity.class);
        // The image count and the last thumbnail are passed so the camera screen knows how many
        // images already exist; addAnother becomes the request code returned to onActivityResult.
        intent.putExtra("calling_activity", 1);
        intent.putExtra("num_images_taken", list.size());
        if (list.size() > 0) {
            intent.putExtra("thumb_background",list.get(list.size() - 1).getThumbNail());
        }
        startActivityForResult(intent, addAnother);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the printer presenter first, whatever the request code.
        mPrinterPresenter.onActivityResult(requestCode, resultCode, data);

        // A matching code with any result other than RESULT_OK falls through to the final else and
        // goes to the superclass.
        if ((requestCode == 1888) && (resultCode == RESULT_OK)) {
            PLog.i("TicketingActivity", "Camera request save image");
            saveImageInNewThread(data);
        } else if ((requestCode == 1234) && (resultCode == RESULT_OK)) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the best speech match is used. It goes on a new line after existing note text,
            // or becomes the whole note when the note is empty, and a trailing space is always
            // added.
            if (matches.size() > 0) {

                String notesStr = notesDialog.getNote();
                if (notesStr.length() > 0) {
                    notesStr = notesStr + "\n" + matches.get(0) + " ";
                    notesDialog.setNote(notesStr);
                } else {
                    notesDialog.setNote(matches.get(0) + " ");

                }
            }
        } else if ((requestCode == 1235) && (resultCode == RESULT_OK)) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches.size() > 0) {

                String notesStr = internalNotesDialog.getNote();
                if (notesStr.length() > 0) {
                    notesStr = notesStr + "\n" + matches.get(0) + " ";
                    internalNotesDialog.setNote(notesStr);
                } else {
                    internalNotesDialog.setNote(matches.get(0) + " ");

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveImageInNewThread(Intent data) {
        // Both extras are comma-separated lists read in parallel, so the i-th thumbnail belongs to
        // the i-th image path.
        String paths = data.getStringExtra("image_paths");
        String thumbnails = data.getStringExtra("thumbnail_paths");
        List<String> imageList = Arrays.asList(paths.split(","));
        List<String> thumbList = Arrays.asList(thumbnails.split(","));
        for (int i = 0; i < imageList.size(); i++) {
            Uri uri = Uri.fromFile(new File(imageList.get(i).trim()));
            // Only the image added while the list is empty is flagged and prepared for printing,
            // so later images in the same batch are added unflagged. This loop runs on the calling
            // thread; only the print preparation starts a worker.
            if (list.size() == 0) {
                // The loading dialog shown here is dismissed by setSelectedImage or nullPrintImage
                // when the worker finishes.
                showLoadingDialog(getString(R.string.fragment_issue_ticket_processing_images));
                prepareImageForPrinting(uri);
                list.add(new ImageHolder(uri, thumbList.get(i).trim(),true));
            } else {
                list.add(new ImageHolder(uri, thumbList.get(i).trim(), false));
            }
        }
        imageAdapter.notifyDataSetChanged();
    }

    private void loadImageFromLpr(Uri uri) {
        try {
            Bitmap thumbnail = ImageUtils.getThumbnail(getContentResolver(), uri);
            String filePath = ImageUtils.saveThumbnail("/" + getString(getApplicationInfo().labelRes) + "/thumbnails/", thumbnail);

            list.add(new ImageHolder(uri, filePath, false));
            imageAdapter.notifyDataSetChanged();

            int displayWidth = ViewUtils.getDisplayWidth(this);
            // The image size is set to the display width minus 90, which runs after each LPR image
            // is added.
            imageAdapter.setSize(displayWidth - 90);
        }
        catch (Exception ex){
            // Any failure while reading or saving the thumbnail is logged, and the image is not
            // added.
            PLog.logException("TicketingActivity", ex);
        }
    }

    private void prepareImageForPrinting(final Uri uri){
        new Thread(new Runnable() {
            public void run() {

                bmp = ImageUtils.getThumbnail(getContentResolver(), uri);

                // An unreadable image clears imageToPrint and datamaxImagePath on the UI thread
                // instead of keeping values from an earlier image.
                if (bmp == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PLog.i("TicketingActivity", "runOnUiThread...In Runnable.run of prepareImageForPrinting: null image");
                            nullPrintImage();
                        }
                    });
                    return;
                }

                // Scale, then grayscale, then dither; the resulting bytes are what imageToPrint
                // will hold.
                bmp = ImageUtils.scaleBitmap(bmp);
                bmp = ImageUtils.toGrayscale(bmp);
                bmp = ImageUtils.dither(bmp);
                final byte[]  bt = ImageUtils.getBytesFromBitmap(bmp);

                PLog.i("TicketingActivity", "prepareImageForPrinting - Length of bytes array: " + bt.length);

                Bitmap bmpForScannerPng = ImageUtils.toGrayscale(ImageUtils.lighten(ImageUtils.scaleBitmap( BitmapFactory.decodeFile(uri.getPath()))));

                //Create the .png File equivalent of the jpg Path
                String datamaxImagePath = null;
                // This local datamaxImagePath hides the field; the field is only set later, on the
                // UI thread, in setSelectedImage.
                String uriPath = uri.getPath();

                String fileName = null;
                if (uriPath.length() > 0 && uriPath != null){
                    if (uriPath.contains(File.separator)){
                        String[] tmp = uriPath.split(File.separator);
                        String jpegName = tmp[tmp.length - 1];

                        // The PNG name is the last path segment with ".jpg" removed and ".png"
                        // added, so IMG_1.jpg becomes IMG_1.png.
                        fileName = jpegName.replace(".jpg",  "");
                        fileName += ".png";
                    }
                }

                String currentDirectory =  TicketingActivity.this.getFilesDir() + File.separator + getString(getApplicationInfo().labelRes) + File.separator + "print" + File.separator;
                File dir = new File(currentDirectory);

                if (!dir.exists()){
                    // mkdir creates only the final print folder, so the label folder above it must
                    // already exist.
                    dir.mkdir();
                }

                if (fileName != null){

                    String pngFileName = String.valueOf(TicketingActivity.this.getFilesDir()) + File.separator +  getString(getApplicationInfo().labelRes) + File.separator + "print" + File.separator + fileName;
                    // The path is kept even if the write below fails; the failure is only logged.
                    datamaxImagePath = pngFileName;

                    try {
                        FileOutputStream out = new FileOutputStream(pngFileName);

                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                        out.flush();
                        out.close();

                    } catch (FileNotFoundException e) {
                        PLog.e("TicketingActivity", e);


                    } catch (IOException e) {
                        PLog.e("TicketingActivity", e);
                    }


                }

                // The shared bitmap is cleared once the PNG is written, while the bytes and path
                // are handed to the UI thread through final locals.
                bmp = null;
                final String dpath = datamaxImagePath;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PLog.i("TicketingActivity","runOnUiThread...In Runnable.run of prepareImageForPrinting");
                        setSelectedImage(bt, dpath);

                    }
                });
            }
        }, "TicketingActivity->prepareImageForPrinting").start();
    }


    private void nullPrintImage(){


        // Clears both print outputs so nothing stale is printed, then closes the loading dialog
        // opened for image processing.
        imageToPrint = null;
        datamaxImagePath = null;

        dismissLoadingDialog();

    }


    private void setSelectedImage(byte[] darray, String dpath) {
        // Runs on the UI thread through runOnUiThread, so these fields are written there.
        imageToPrint = darray;
        datamaxImagePath = dpath;
        dismissLoadingDialog();
    }


    @Override
    public void handleResponse(JSONObject response, ServerCalls.CallType call){

        checkToHideProgressbar();

        PLog.i("TicketingActivity", "Handling the response for " + call.toString() + " - "+response.toString());

        // Call types not listed here are logged and otherwise ignored.
        switch (call){
            case GET_VEHICLE_INFO:
                vehicleInfoResponse(response);
                break;
            case SCOFFLAW_CHECK:
                scofflawCheckResponse(response);
                break;
            case GET_OUTSTANDING_TICKETS:
                openOSTicketsResponse(response);
                break;
            case GET_EXTERNAL_INFORMATION:
                externalInformationResponse(response);
                break;
        }
    }

    /**
     * Perform a last second check for response info before issuing a ticket
     */
    public void handleLastSecondCheckResponse(JSONObject response, ServerCalls.CallType call){

        PLog.i("TicketingActivity", "Handling the last second check response for " + call.toString() + " - "+response.toString());

        // The loading dialog is closed before either reply is examined, so every path leaves the
        // screen without it.
        dismissLoadingDialog();
        switch (call){
            case GETSPACES:
                spacesResponse(response);
                break;
            case GETVEHICLES:
                vehiclesResponse(response);
                break;
        }
    }

    public void handleLastSecondCheckError() {
        PLog.e("TicketingActivity", "Handling the last second check error" );
        dismissLoadingDialog();
        showAlert(getString(R.string.last_second_check_error), getString(R.string.confirm));
    }

    private void spacesResponse(JSONObject response){
        try {
            int status = response.getInt("status");
            // A 404 means no space record, so the ticket goes straight to confirmation. A status
            // other than 404 or 200 shows nothing.
            if (status == 404){
                showConfirmationDialog();
            }
            else if (status == 200){
                JSONObject data = response.getJSONObject("data");
                JSONArray spaces = data.getJSONArray("spaces");

                boolean activeParker = false;
                for (int i = 0; i < spaces.length(); i++) {
                    JSONObject parkerSpace = spaces.getJSONObject(i);
                    // Any one space with status "active" is enough to raise the warning; later
                    // spaces do not change the result.
                    if(parkerSpace.getString("status").equals("active")){

                        activeParker = true;
                    }
                }

                if (activeParker){
                    showAlert(getString(R.string.active_space_proceed), getString(R.string.confirm));
                }
                else{
                    showConfirmationDialog();
                }
            }
        } catch (JSONException e) {
            // A malformed reply is logged and neither dialog appears.
            PLog.logException("TicketingActivity", e);
        }

    }

    private void vehiclesResponse(JSONObject response){
        try {
            int status = response.getInt("status");
            // A 200 means the plate has an active vehicle record, so the user is warned first. Any
            // other status, or a JSON error, goes straight to confirmation.
            if (status == 200){
                showAlert(getString(R.string.active_lpn_proceed), getString(R.string.confirm));
                return;
            }
        } catch (JSONException e) {
            PLog.logException("TicketingActivity", e);
        }

        showConfirmationDialog();
    }

    private void showAlert(String message, String title) {

        // The alert is shown only while the activity is at least RESUMED; otherwise nothing is
        // shown and confirmation is not reached through this path.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {


            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this,
                    ViewUtils.resolveAlertDialogTheme(this));
            builder.setMessage(message);
            builder.setTitle(title);

            // Yes continues to the ticket confirmation dialog, and No only closes the alert.
            builder.setPositiveButton(R.string.dialog_confirmation_yes, (dialog, which) -> showConfirmationDialog());

            builder.setNegativeButton(R.string.dialog_confirmation_no, (dialog, which) -> {
                dialog.dismiss();
            });

            builder.show();
        }
    }



    //<editor-fold desc="AutoCheckers">
    /**
     * Handle the Scofflaw Check Response
     */
    public void scofflawCheckResponse(JSONObject response) {
        try {
            //If response, see if an infraction is found
            if (response.getInt("status") == 200) {
                JSONObject data = response.getJSONObject("data");
                JSONArray outstandingTickets = data.getJSONArray("tickets");
                String scofflaw_instructions = data.getString("scofflaw_instructions");

                String scofflawMsg = getOutstandingTicketsText(outstandingTickets, scofflaw_instructions);
                // An empty message from getOutstandingTicketsText means no outstanding tickets, so
                // neither the panel nor the dialog changes.
                if (!scofflawMsg.isEmpty()) {

                    displayOutstandingTickets(outstandingTickets, scofflaw_instructions, scofflawMsg);

                    if (!scoffLawHitInChalking) {
                        displayScofflawDialog(scofflawMsg);
                    }
                }
            } else {
                PLog.e("TicketingActivity", "scofflawCheckResponse Error - " + response.toString());
            }
        } catch (Exception ex) {
            PLog.logException("TicketingActivity", ex);
        }
    }

    public void displayOutstandingTickets(JSONArray tickets, String scofflaw_instructions, String scofflawMsg) {
        try {

            //Display the Parker's Outstanding Tickets
            parkerOSTextView.setText(scofflawMsg);
            parkerOSTLayout.setVisibility(View.VISIBLE);
            // The tickets array is also saved as a JSON string in application settings, so it
            // outlives this screen.
            ApplicationSettings.setOutstandingTickets(this, tickets.toString());

        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }

    }
    //</editor-fold>


}
