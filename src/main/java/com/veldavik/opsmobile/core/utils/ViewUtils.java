package com.veldavik.opsmobile.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.veldavik.opsmobile.core.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class ViewUtils {

    public static final String TAG = "ViewUtils";

    public static String formatMinuteString(String minute) {
        String timeString = "";
        int minutesCount = Integer.parseInt(minute);

        int hours = minutesCount / 60;
        int remainingMinutes = minutesCount % 60;

        timeString = getFormattedTimeString(hours, remainingMinutes);

        return timeString;
    }

    public static String formatSecondString(long seconds, boolean shortenMinutes) {
        long hours = seconds / 3600;
        long minutes = ((seconds % 3600) / 60);

        if (shortenMinutes) {
            return getShortFormattedTimeString(hours, minutes);
        }

        return getFormattedTimeString(hours, minutes);
    }

    public static String getShortFormattedTimeString(long hours, long minutes) {
        String minutesString = Long.toString(minutes);

        if (minutes < 10) {
            minutesString = "0" + minutesString;
        }

        String returnString = hours + ":" + minutesString;

        return returnString;
    }

    public static String getFormattedTimeString(long hours, long minutes) {
        String hourString = "";
        String minuteString = "";
        String timeString = "";

        if (hours != 0) {
            if (hours == 1) {
                hourString = hours + " Hour";
            } else if (hours > 1) {
                hourString = hours + " Hours";
            }
        }

        if (minutes != 0) {
            if (minutes == 1) {
                minuteString = minutes + " Min";
            } else if (minutes > 1) {
                minuteString = minutes + " Mins";
            }
        }

        if (hourString.equals("")) {
            timeString = minuteString;
        } else {
            // Compares references. This works because both strings are the same interned literal
            // when the minutes part is empty.
            if (minuteString == "") {
                timeString = hourString;
            } else {
                timeString = hourString + " " + minuteString;
            }
        }

        return timeString;
    }

    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            View currentFocus = activity.getCurrentFocus();

            // A fresh View is passed when nothing has focus, so there is always a view to take a
            // token from.
            if (currentFocus == null) {
                currentFocus = new View(activity);
            }

            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = null;

        try {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            inputMethodManager.showSoftInput(view, 0);
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }

    public static void hideSoftKeyboard(Activity activity, EditText editText) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }



    @SuppressLint("InflateParams")
    public static void Toast(Context context, String text, int duration) {
        // inflate the standard layout
        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.standard_toast, null);

        //If Context is from activity then use it
        //If the activity is paused then use the Application Context instead
        //To avoid a Window is Leaked Exception
        if(context instanceof AppCompatActivity){
            if(!((AppCompatActivity) context).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
                context = context.getApplicationContext();
            }
        }

        // pass the standard layout to the toast constructor
        android.widget.Toast toast = new android.widget.Toast(context);
        toast.setView(layout);

        // grab the view holder and set the text, if applicable
        TextView textHolder = toast.getView().findViewById(R.id.message);
        textHolder.setText(text);

        // set the toast duration and call show
        toast.setDuration(duration);
        toast.show();
    }

    public static void Toast(Context context, int stringResourceID, int duration) {
        Toast(context, context.getString(stringResourceID), duration);
    }

    public static void showAPIErrorDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.api_error)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    } // onClick
                })
                .show();
    }

    /**
     * Doubles as the "timeout dialog showing" flag. Cancelling the dialog (OK or back) sets it
     * back to null; while it is non-null, further timeout calls show nothing.
     */
    public static AlertDialog.Builder timeoutDialogBuilder = null;

    /**
     * The context argument is ignored; only the static builder decides the result.
     */
    public static boolean isTimeoutDialogVisible(Context context) {
        return (timeoutDialogBuilder != null);
    }

    public static void showTimeoutDialog(final Context context) {
        if (timeoutDialogBuilder == null) {
            timeoutDialogBuilder = new AlertDialog.Builder(context);

            timeoutDialogBuilder.setMessage(R.string.timeout_error);

            timeoutDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    timeoutDialogBuilder = null;
                }
            });

            timeoutDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    timeoutDialogBuilder = null;

                } // onClick
            });

            timeoutDialogBuilder.show();
        }
    }

    public static void hideDialog(ProgressDialog progressDialog) {
        if (progressDialog == null) {
            return;
        }

        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }

    public static void alert(final Context context, final String title, final String message, final int icon) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setIcon(icon)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    } // onClick
                })
                .show();
    }

    /**
     * Clicking OK cancels the dialog, and onClose runs once, when it is dismissed.
     * onClose is not null-checked here.
     */
    public static void alert(final Context context, final String title, final String message, final int icon, final Runnable onClose) {
        AlertDialog dialog =
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setTitle(title)
                    .setIcon(icon)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        } // onClick
                    }).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                onClose.run();
            }
        });

        dialog.show();
    }

    public static void alert(final Context context, final String title, final String message, final int icon, final Runnable onClose, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setIcon(icon)
                .setCancelable(cancelable)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        onClose.run();
                    } // onClick
                })
                .show();
    }

    public static void alert(final Context context, final String title, final String message, final Runnable onClose) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The only alert overload that accepts a null onClose.
                        if (onClose != null) {
                            onClose.run();
                        }

                        dialog.cancel();


                    } // onClick
                })
                .show();
    }

    public static void alert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    } // onClick
                })
                .show();
    }

    public static void alert(Context context, String title, String message, boolean cancelable, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(cancelable)
                .create()
                .show();
    }

    /**
     * Sets up a touch listener on the given view that hides the soft keyboard when the view is
     * touched; views that are an instance of EditText are left untouched.
     *
     * @param view The view to attach the listener to
     * @param activity The activity whose soft keyboard gets hidden
     */
    public static void setupUI(View view, final Activity activity) {
        // set up touch listener for non-text box views to hide keyboard
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch( View v, MotionEvent event) {
                    ViewUtils.hideSoftKeyboard(activity);
                    return false;
                }
            });
        }
    }

    /**
     * A method to grab the current application's version
     *
     * @param currentVersionString
     *  The version string of the current application in major.minor.revision format, optionally ending in -debug
     * @return int[]
     *  int array of the current application's version as an int array. 0-major, 1-minor, and 2-revision version number;
     *  null if the string could not be parsed
     */
    private static int[] getCurrentAppVersion(String currentVersionString) {
        int[] returnArray = null;
        boolean isDebugVersion = currentVersionString.endsWith("-debug");
        String currentAppVersionString = currentVersionString;

        if (isDebugVersion) {
            // Drops the six characters of "-debug", so "1.0.18-debug" becomes "1.0.18".
            currentAppVersionString = currentVersionString.substring(0, (currentVersionString.length()-6));
        }

        try {
            String[] versionSplit = currentAppVersionString.split("\\.");

            returnArray = new int[versionSplit.length];

            for (int i = 0; i < returnArray.length; i++) {
                returnArray[i] = Integer.parseInt(versionSplit[i]);
            }
        } catch (Exception e) {
            // return null to allow processing by the caller
            returnArray = null;
        }

        return returnArray;
    }

    /**
     * A method to perform the check on whether the current application's version has passed the given
     * minimum version string
     *
     * @param minPlatformVersionString
     *  The minimum platform version, comma separated. e.g. 1,0,18 = 1.0.18
     * @param currentVersionString
     *  The application's current version string
     * @return boolean
     *  true - if passes, false if not
     */
    public static boolean passedMinVersionCheck(String minPlatformVersionString, String currentVersionString) {
        int[] currentAppVersion = getCurrentAppVersion(currentVersionString);
        int[] platformMinVersion = new int[3];

        if (currentAppVersion == null) {
            return false;
        }

        try {
            String[] splitMinPlatformVersionString = minPlatformVersionString.split(",");

            // populate the int array with the minimum values
            for (int i = 0; i < splitMinPlatformVersionString.length; i++) {

                platformMinVersion[i] = Integer.parseInt(splitMinPlatformVersionString[i]);
            }

            // start the check. major version, minor version, then revision version
            if (currentAppVersion[0] > platformMinVersion[0]) {// we're ok
                return true;
            } else if (currentAppVersion[0] == platformMinVersion[0]) {
                if (currentAppVersion[1] > platformMinVersion[1]) {
                    return true;
                } else if (currentAppVersion[1] == platformMinVersion[1]) {
                    if (currentAppVersion[2] >= platformMinVersion[2]) {
                        return true;
                    } else {
                        // failed revision check
                        PLog.e(TAG, "passedMinVersionCheck - failed because of revision version check");

                        return false;
                    }
                } else {
                    // failed the minor version check
                    PLog.e(TAG, "passedMinVersionCheck - failed because of minor version check");

                    return false;
                }
            } else {
                // failed the major version check
                PLog.e(TAG, "passedMinVersionCheck - failed because of major version check");

                return false;
            }
        } catch (Exception e) {
            // log the problem
            PLog.e(TAG, "passedMinVersionCheck - failed because of exception", e);
        }

        return false;
    }

    public static String formatPhoneNumber(String phoneNumber){

        if(phoneNumber.length()!= 10){
            return phoneNumber;
        }
        else{
            // Add parentheses to the area code.
            if(phoneNumber.length() == 10){
                phoneNumber = "(" + phoneNumber.substring(0, 3) + ")" + " " + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6, 10);
            }
        }

        return phoneNumber;
    }



    public static Date getStringFromMysqlTime(String stringDate)
    {
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy H:m:s", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = sdf.parse(stringDate);
        } catch (ParseException e) {
            PLog.e(TAG, e);
        }
        return date;
    }

    public static String getDateFromMysqlDateTime(String stringDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Date date = new Date();

        try {
            date = sdf.parse(stringDate);
        } catch (ParseException e) {

            // fall back to the slash separated format only if the first parse fails
            try {
                date = sdf2.parse(stringDate);
            } catch (Exception e2) {
                PLog.e(TAG, "Could not parse the date from the MySQL Datetime");
                return stringDate;
            }
        }

        sdf = new SimpleDateFormat("MM/dd h:mm a");
        // Output drops the year and seconds, so "… 14:07:00" becomes "… 2:07 PM".
        return sdf.format(date);
    }

    public static String getCurrentTime (){
        Date dateNow = new Date ();
        SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd h:mm:ss a");
        return dateformat.format(dateNow);
    }

    public static String getCurrentTimeDBFormat(){
        Date dateNow = new Date();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Uses GMT, unlike getCurrentTime, which uses the device zone.
        dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String utcTime = dateformat.format(dateNow);
        return utcTime;
    }

    public static String getDollarsFromCents(int cents) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        return numberFormat.format(((double) cents / (double) 100));
    }

    public static String thousandsSeparated(int number)  {
        return NumberFormat.getIntegerInstance(new Locale("en", "US")).format(number);
    }

    public static <T> ArrayList<T> toArrayList(T[] array) {
        ArrayList<T> al = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            al.add(array[i]);
        }
        return al;
    }

    /**
     * Returns the time elapsed since a past event in human readable format (i.e., plural
     * time units since the present)
     *
     * @param context The caller's context
     * @param time The elapsed time in seconds
     * @return Time it occurred in the past in words
     */
    public static String secondsToWords(Context context, long time) {
        long hours = time / 3600;
        long minutes = (time % 3600) / 60;
        // Equivalent to time % 60.
        long seconds = (time % 3600) % 60;

        String applicationLanguage = ApplicationSettings.getCurrentLocale(context, Locale.US.toString());

        boolean isUS = applicationLanguage.equals(Locale.US.toString()) ? true : false;

        if (hours > 24) {
            return context.getString(R.string.over_a_day_ago);
        } else if (hours > 0){
            return hours + " " + context.getString(R.string.hour) + (hours == 1 || !isUS ? "" : "s") + " " + context.getString(R.string.ago);
        } else if (minutes > 0 ){
            return minutes + " " + context.getString(R.string.minute) + (minutes == 1 || !isUS ? "" : "s") + " " + context.getString(R.string.ago);
        } else if (seconds > 0){
            return seconds + " " + context.getString(R.string.second) + (seconds == (long) 1 || !isUS ? "" : "s") + " " + context.getString(R.string.ago);
        } else{
            return context.getString(R.string.now);
        }
    }

    /**
     * Set the TextView to be text and adjust if a 2nd line appears
     *
     * @param tv TextView to set
     * @param text Text for the TextView
     */
    public static void setAndAdjustTextViewForMultiline(final TextView tv, String text) {
        tv.setText(text);
        // The line count is only known after layout, hence the post. When the text wraps, a
        // trailing newline is appended once.
        tv.post(new Runnable() {
            @Override
            public void run() {
                if (tv.getLineCount() > 1) {
                    tv.setText(tv.getText() + "\n");
                }
            }
        });
    }

    /**
     * Gets the label from the user def fields.
     * @param key The key of the user def field
     * @param context The caller's context
     * @return The label, or an empty string if none is found
     */
    public static String getUserDefLabel(int key, Context context) {
        try {
            JSONArray userDefs = new JSONArray(ApplicationSettings.getUserDef(context));
            if (userDefs.length() > 0) {
                for (int i = 0; i < userDefs.length(); i++) {
                    JSONObject userDef = userDefs.getJSONObject(i);
                    if (userDef.getInt("key") == key) {
                        return userDef.getString("label");
                    }
                }
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
        return "";
    }

    public static void createAlertDialog(Context context, String title, String message,
                                         String positveButtonText, String negativeButtonText,
                                         boolean cancelable,
                                         DialogInterface.OnClickListener positiveOnClick,
                                         DialogInterface.OnClickListener negativeOnClick) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(cancelable);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positveButtonText, positiveOnClick);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText, negativeOnClick);
        alertDialog.show();
    }

    public static String getAndroidNameSpace(){
        return "http://schemas.android.com/apk/res/android";
    }

    public static int dpToPx(final float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, resources.getDisplayMetrics());
    }

    /**
     * Sets the right margin of a view, but takes paramaters in Density Pixels.  This is a
     * huge pain and really need to be done in a Layout xml.
     *
     * @param context a valid context; used to resolve the display density
     * @param view The view to alter the margins on.
     * @param rightMarginDP The right margin to set.
     */
    public static void setRightMarginForView(Context context, View view, int rightMarginDP){
        // The view's params must be LinearLayout params, otherwise the cast throws. The px value
        // is truncated like dpToPx.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
        layoutParams.rightMargin = (int) (rightMarginDP * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Returns a human readable string for a difference in time. Formats will be 'X Minute(s)'
     * and 'X Hour(s) and Y Minute(s)'.
     *
     * @param timeDifference The difference in time in minutes. If over 24 hours, will just return
     *                       Over 24 Hours.
     * @return A human readable string for the difference in time.
     */
    public static String getTimeDifferenceString(int timeDifference) {

        String diffTimeDifference = "";

        if (timeDifference < 60) {

            diffTimeDifference = timeDifference + " Minute" + (timeDifference != 1 ? "s" : "");
        }
        //I'm assuming 24 hours is the max time
        else if(timeDifference > 1440){

            diffTimeDifference = "Over 24 Hours";
        }
        else {

            int remTime = timeDifference;
            // timeDifference is at least 60 here, so the abs has no effect.
            int remTimeHours = Math.abs(remTime /60);

            diffTimeDifference = remTimeHours + " Hour" + (remTimeHours == 1 ? "" : "s");

            remTime = remTime - (remTimeHours * 60);

            diffTimeDifference += " and " + remTime + " Minute" + (remTime != 1 ? "s" : "");
        }

        return diffTimeDifference;
    }

    public static int getTimeDifferenceinInt(String startTime) {

        if (!PPStringUtils.isNotEmpty(startTime)) {

            return 0;
        }

        int timeDiff = 0;

        try {

            int hours = Integer.parseInt(startTime.substring(0, startTime.indexOf(":")));
            int minutes = Integer.parseInt(startTime.substring(startTime.indexOf(":") + 1, startTime.lastIndexOf(":")));

            timeDiff = (hours*60) + minutes;
        }
        catch (Exception ex) {

            PLog.logException(TAG, ex);
        }

        return timeDiff;
    }

    /**
     * Resolves the alert dialog theme based on the dark/light preference.
     *
     * @return
     *      The theme ID to set to.
     */
    public static int resolveAlertDialogTheme(Context context) {
        int themeID = ApplicationSettings.getTheme(context);

        // -1 is the light theme, -2 the dark theme
        switch (themeID) {
            case -1:
                return R.style.Theme_Ticketing_Dialog_Light;
            case -2:
                return R.style.Theme_Ticketing_Dialog_Dark;
            default:
                return R.style.Theme_Ticketing_Dialog_Light;
        }
    }

    /**
     * Get the display's width in pixels. Use getWidth() on API < Honeycomb MR2, getSize otherwise.
     *
     * @param activity Activity's reference to get display and context from
     * @return The display's width in pixels
     */
    public static int getDisplayWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width;

        // 13 is Honeycomb MR2, the first level with getSize.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        else {
            width = display.getWidth();
        }

        return width;
    }

    /**
     * Uses the depreciated setBackgroundDrawable on old APIs (e.g., android version 2.3.3) and
     * setBackground on API 16+.
     *
     * @param view The View to set the drawable on
     * @param drawable The drawable to set the View's background to
     */
    public static void setBackgroundDrawable (View view, Drawable drawable) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        }
        else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Gets the ordinal operator from a number
     * @param number - the number
     * @return - suffix of the number
     */
    public static String getOrdinalOperator(int number) {
        // Keeps the index inside the 32-entry table below.
        if(number < 1 || number > 31)
            return "";

        // Indexed directly by the day number, so index 0 is padding and 1 to 31 map to their
        // suffixes. For example, 1 gives "st", 11 to 13 give "th", 22 gives "nd" and 31 gives
        // "st".
        return new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st","nd","rd","th","th","th","th","th","th", "th", "st"}
                [number];
    }
}
