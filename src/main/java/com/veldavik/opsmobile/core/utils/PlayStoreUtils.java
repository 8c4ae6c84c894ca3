/*
 * Static helpers for app version checks, device identity and opening the store listing.
 * checkAppRelease fetches the latest store version at most once per day and saves it in settings;
 * getStoreVersion and isUpdateAvailable read that saved value and compare it with the installed
 * version code. getDeviceInfo and getMacAddress build and keep a stable device identifier, falling
 * back to a random UUID.
 */
package com.veldavik.opsmobile.core.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**********************************************
 * Utilities for doing common tasks related to getting info
 * from the play store to see if a new version is available
 *
 */
public class PlayStoreUtils {

    public static final String TAG = "PlayStoreUtils";

    //Get the store version available on the PlayStore for this api
    public static int getStoreVersion(Context context) {

        try {
            // A missing or non-numeric stored value throws and is turned into 0.
            return Integer.parseInt(ApplicationSettings.getStoreVersion(context));
        } catch(Exception e) {
            PLog.logException(TAG, e);
        }
        return 0;
    }

    /**
     * Compares the saved store version with the installed version code; with a store version of 42
     * and an installed code of 41 it returns true, and when no version has been saved the store
     * value is 0, so it returns false.
     */
    public static boolean isUpdateAvailable(Context context){
        // Compare the store version with the device's version code
        int storeVersion = getStoreVersion(context);
        int currentVersion = getVersionCode(context);

        PLog.i(TAG, "storeVersion = " + storeVersion + " | currentVersion = " + currentVersion);

        return (storeVersion > currentVersion);
    }

    /**
     * Returns the empty string if the package cannot be found.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // This SHOULD NEVER happen
            PLog.logException(TAG, e);
        }

        return versionName;
    }

    /**
     * Appends "*" for builds not installed through an installer, so "1.4" shows as "1.4*".
     */
    public static String getVersionDisplayString(Context context) {

        String displayVersion = getVersionName(context);
        if (!isStoreVersion(context)) {
           displayVersion += "*";
        }

        return displayVersion;
    }

    /****
     * We treat the app as a store version if it has an installer
     * package name. When it is installed from the playstore then
     * the installer package name is com.android.vending.
     * @param context
     * @return true unless no installer package name is found
     */
    public static boolean isStoreVersion(Context context) {

        // A null or empty installer name means false; any other name means true, and an exception
        // also ends in true.
        try {
            PLog.i(TAG, "Trying to get installer package name");
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            PLog.i(TAG, "Installer Package Name = |" + installerPackageName + "|");
            if (installerPackageName == null || "".equals(installerPackageName)) {
                PLog.i(TAG, "isStoreVersion returning false");
                return false;
            } else if (!"".equals(installerPackageName)) {
                PLog.i(TAG, "isStoreVersion returning true");
                return true;
            }

        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
        PLog.i(TAG, "isStoreVersion returning true by default");
        return true;
    }

    
    /**
     * Returns 0 if the package cannot be found, which keeps isUpdateAvailable false when the store
     * version is also unknown.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }


    }
    
    /**
     * Returns a JSON string with model, maker, Android release and the identifier from
     * getMacAddress, which may be a random UUID instead of a hardware address.
     */
    public static String getDeviceInfo() {

        String model = android.os.Build.MODEL;
        String manf = android.os.Build.MANUFACTURER;
        String android_version = android.os.Build.VERSION.RELEASE;
        String macAddress = getMacAddress();
        JSONObject jsonObj = new JSONObject();
        try {//Note that we are only passing non key information here
            jsonObj.put("model", model);
            jsonObj.put("manf", manf);
            jsonObj.put("android_version", android_version);
            jsonObj.put("macaddress", macAddress);
        } catch (JSONException e) {
            PLog.e(TAG, e);
        }
        
        String jsonStr = jsonObj.toString();
        PLog.i(TAG, "Device Info - " + jsonStr);
        return jsonStr;
    }

    /**
     * A stored id equal to a single space counts as unset; any other stored value is returned
     * without checking Bluetooth. When unset, the Bluetooth address is tried, a blank or fixed
     * placeholder address is replaced by a random UUID, and the result is saved so later calls
     * return the same id.
     */
    public static String getMacAddress() {
        String macAddr = ApplicationSettings.getDeviceId(TicketingApp.getCustomAppContext());
        if (" ".equals(macAddr)) {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null) {
                macAddr = myDevice.getAddress();
                PLog.d(TAG, "Mac address of the device: " + macAddr);
            }
            // if no real address is available, set a random string
            if (" ".equals(macAddr) || "02:00:00:00:00:00".equals(macAddr)) {
                macAddr = UUID.randomUUID().toString();
            }
            ApplicationSettings.setDeviceId(TicketingApp.getCustomAppContext(), macAddr);
        }
        return macAddr;
    }


    /**
     * Tries the store app's market link first and falls back to the web listing when no activity
     * handles it.
     */
    public static void openPlayStore(Context context) {
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
    
    
    
    /**
     * Avoids repeating the maker: "Maker T5" with maker "Maker" gives the capitalized model alone,
     * while model "T5" gives "Maker T5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return PPStringUtils.capitalize(model);
        } else {
            return PPStringUtils.capitalize(manufacturer) + " " + model;
        }
    }
    
    public static void checkAppRelease(final Context context) {
        
        final Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        // Calendar.MONTH is zero-based, so this key does not match the usual date format; it is
        // only compared for equality with the saved key.
        final String todayStr = today.get(Calendar.MONTH) + "/" + today.get(Calendar.DAY_OF_MONTH)  + "/" + today.get(Calendar.YEAR);
        final String lastAppReleaseCheck = ApplicationSettings.getLastAppReleaseCheck(context);
        if (todayStr.equals(lastAppReleaseCheck)) {
            return;
        }

        PLog.i(TAG, "Attempting to get the app release information");
        PJsonHttpResponseHandler handler = new PJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    int status = response.getInt("status");
                    if(status == 200){
                        // The store version is saved only when the body status is 200.
                        ApplicationSettings.setStoreVersion(context, response.getString("version"));
                    }
                }catch (JSONException e){
                    PLog.logException(TAG, e);

                }
                //Only set it now, so this can be checked in a day.
                //No matter what the previous result was
                ApplicationSettings.setLastAppReleaseCheck(context, todayStr);

            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String errorResponse, final Throwable t) {
                // The check date is not saved on failure, so a later call on the same day tries
                // again.
                PLog.e(TAG, "Failed to get the app release information. " + t.getMessage());
            }
        };


        ServerCalls serverCalls = new ServerCalls(handler);
        serverCalls.checkAppRelease(ApplicationSettings.getSessionKey(context));

    }

}
