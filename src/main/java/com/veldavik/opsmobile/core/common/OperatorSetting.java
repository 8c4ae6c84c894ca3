/*
 * Reads operator-level flags and values from the operator settings JSON text that
 * ApplicationSettings.getOperatorSettings returns for a Context. The string constants are
 * top-level keys of that JSON object. Four generic getters look a key up and convert its text to a
 * boolean, int, String or nested JSONObject. They fall back to a caller-supplied default, or to an
 * empty or null JSONObject, when the context, the stored text, the key or the value is missing or
 * unusable. The named methods at the end each bind one key to one getter and a fixed default, and
 * getIssuancePageOrder parses a comma list on top of the String getter. Nothing is kept between
 * calls: each lookup asks ApplicationSettings for the text again and builds a new JSONObject from
 * it.
 */
package com.veldavik.opsmobile.core.common;

import android.content.Context;

import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;

import org.json.JSONObject;

import java.util.Arrays;

public class OperatorSetting {
    /**
     * Tag passed to every PLog call in this class, so all lookups and their fallbacks can be
     * filtered together in the log.
     */
    public static final String TAG = "OperatorSetting";
    /**
     * Vehicle Fields that should be active for this operator i.e 'show_make'
     */
    public static final String EXTERNAL_INFORMATION = "external_violation_information";
    /**
     * Each constant is only a lookup key. Its value must match a top-level name in the operator
     * settings JSON exactly, and the getter used to read it decides how the stored text is
     * interpreted.
     */
    public static final String ENABLE_VEHICLE_MAKE = "show_make_opsmanmobile";
    /**
     * Read as a boolean by isMeterCheckEnabled, so only the stored text 0 or 1 moves it from its
     * default of false.
     */
    public static final String ENABLE_METER_CHECK = "omm_enable_meter_check";

    /**
     * Report Settings Section
     * Settings and settings values will be used to check the operator settings/validate
     * Settings that should be active as well as require that field in the app
     */
    public static final String WRITING_VIOLATION_ALLOW_GPS_FOR_LOCATION = "show_gps_location_option_opsmanmobile";
    public static final String WRITING_VIOLATION_SHOW_LOCATION = "show_location_opsman";
    public static final String WRITING_VIOLATION_SHOW_COLOR = "show_color_opsmanmobile";
    public static final String WRITING_VIOLATION_SHOW_MODEL = "show_model_opsmanmobile";
    /**
     * These show keys have no fixed default here; whoever reads them through
     * getBooleanOperatorSetting chooses the value used when the key is absent.
     */
    public static final String WRITING_VIOLATION_SHOW_VEHICLE_TYPE = "show_vehicle_type_opsmanmobile";

    /**
    * Scoflaw check
    */
    public static final String ENABLE_SCOFFLAW_AND_PAST_CITATIONS_CHECK = "omm_enable_scofflaw_and_outstanding_check";

    /**
     * Hide zones in issuance.
     */
    public static final String HIDE_ZONES_ISSUANCE = "omm_hide_zones_issuance";

    /**
     * Vehicle Sightings
     */
    public static final String ENABLE_VEHICLE_SIGHTINGS = "opsmanmobile_enable_vehicle_sightings";
    /**
     * HHLPR settings
     */
    public static final String HHLPR_ENABLED = "omm_enable_hhlpr";
    /**
     * ZQ Check
     */
    public static final String ENABLE_ZQ_BATTERY_CHECK = "omm_enable_zq_battery_check";

    /**
     * Chalking photo setting
     */
    public static final String ENABLE_CHALKING_PHOTOS = "omm_enable_chalking_photos";

    /**
     * Carry notes to re-issuance
     */
    public static final String CARRYOVER_NOTES_REISSUANCE = "carryover_notes_reissuance";
    /**
     * Carry images to re-issuance
     */
    public static final String CARRYOVER_IMAGES_REISSUANCE = "carryover_images_reissuance";

    /**
     * Force the user to choose a violation type, there is no 'default'
     */
    public static final String FORCE_SELECT_VIOLATION_TYPE = "force_select_violation_type";
    /**
     * Read by getForceCorrectViolationTypeFl as a boolean with default false; it is a separate key
     * from FORCE_SELECT_VIOLATION_TYPE.
     */
    public static final String FORCE_CORRECT_VIOLATION_TYPE = "omm_force_correct_violation_type";
    /**
     * Display Plate Type Options
     */
    public static final String SHOW_PLATE_TYPES = "show_plate_type_opsmanmobile";
    /**
     * Print plate type on violation
     */
    public static final String PRINT_PLATE_TYPE = "print_plate_type_on_violation";
    /**
     * Setting to check to ensure operator is valid for permitting in the app
     */
    public static final String ENABLE_PERMITTING = "enable_permitting_opsmanmobile";
    public static final String ENABLE_PARKING_FREQUENCY_CHECK = "enable_parking_frequency_check_opsmanmobile";
    public static final String REQUIRE_VEHICLE_MAKE = "require_vehicle_make_opsmanmobile";
    public static final String REQUIRE_VEHICLE_MODEL = "require_vehicle_model_opsmanmobile";

    /**
     * Enable Panic mode
     */
    public static final String PANIC_MODE_ENABLED = "panic_mode_enabled";

    /**
     * Allow user to reissue ticket
     */
    public static final String ALLOW_REISSUE_VIOLATION = "allow_reissue_violation_opsmanmobile";

    /**
     * Internal and external notes enabled
     */
    public static final String ENABLE_INTERNAL_NOTES = "enable_internal_notes_opsmanmobile";
    public static final String EXTERNAL_NOTES_ENABLED = "enable_external_notes_opsmanmobile";

    /**
     * Currency identifier
     */
    public static final String CURRENCY_IDENTIFIER = "currency_omm";

    /**
     * Auto-complete violation types
     */
    public static final String AUTOCOMPLETE_VIOLATION_TYPE = "autocomplete_violation_type_omm";

    /**
     * Remember the scroll position while switching between Monitoring and its subviews
     */
    public static final String REMEMBER_MONITORING_SCROLL_POSITION = "remember_monitoring_scroll_position_omm";

    /**
     * Use strict left search
     */
    public static final String STRICT_LEFT_SEARCH = "omm_strict_left_search";

    /**
     * Note is required for issuance
     */
    public static final String FORCE_NOTE_FOR_ISSUANCE = "omm_force_note_issuance";

    public static final String SETUP_TICKETING_NAVIGATION = "opsmanmobile_setup_ticketing_navigation";

    public static final String APPEND_COMMON_NOTES = "omm_append_common_notes";


    public static final String COMMON_NOTES_INPUT_MODE = "omm_common_notes_input_mode";

    public static final String TICKETING_UPDATE_AFTER_ISSUANCE = "omm_ticketing_update_after_issuance";

    public static final String TICKETING_TAKE_PHOTO_AFTER_ISSUANCE = "omm_ticketing_take_photo_after_issuance";

    public static final String IMAGE_LIMIT = "image_limit_opsmanmobile";

    public static final String ENABLE_IMAGE_COUNT_ON_TICKET = "opsmanmobile_enable_image_count_on_ticket";

    public static final String REQUIRE_BOTH_LPN_VIN = "omm_require_both_lpn_vin";

    public static final String LOG_OPSMAN_MOBILE_SEARCHES = "log_opsman_mobile_searches";

    public static final String KEEP_OPERATOR_ON_CAMERA = "keep_operator_on_camera_opsmanmobile";

    public static final String TICKET_DATE_FORMAT = "omm_ticket_date_format";
    /**
     * The three GPS keys are read as ints by getGPSCollectionFrequency, getGpsUploadFrequency and
     * getGpsUploadMinimum, with defaults 10000, 300000 and 100 when absent or not a whole number.
     */
    public static final String GPS_COLLECTION_FREQUENCY = "omm_gps_collection_frequency";
    public static final String GPS_UPLOAD_FREQUENCY = "omm_gps_upload_frequency";
    public static final String GPS_UPLOAD_MINIMUM = "omm_gps_upload_minimum";

    public static final String PREVIOUS_TICKETS_WINDOW = "previous_tickets_window";

    public static final String ENABLE_CAMERA_BARCODE_SCANNING = "omm_enable_camera_barcode_scanning";
    public static final String SHOW_PRINTER_NOT_CONNECTED_DIALOG = "omm_show_printer_not_connected_dialog";

    public static final String TICKETING_SHOW_PERMIT_DIALOG = "omm_ticketing_show_permit_dialog";

    public static final String TICKETING_COVID_MESSAGE = "omm_ticketing_covid_message";

    public static final String STATE_INPUT_MODE = "omm_state_input_mode";

    public static final String PRINT_NOTES_LINES_MAX = "omm_print_notes_lines_max";

    /**
     * Read as an int by getMinPicsForIssuance; a missing or non-numeric value yields 0.
     */
    public static final String MIN_PICS_ON_ISSUANCE = "omm_min_pics_on_issuance";

    public static final String ALLOW_VIOLATION_WARNINGS = "allow_violation_warnings";

    public static final String USE_VOID_TYPES = "void_ticket_with_void_types_omm";

    public static final String RECENT_ACTIVITIES_ENABLED = "omm_enable_recent_activities";

    public static final String PREVENT_TICKET_ISSUANCE_WITHOUT_GPS = "prevent_issuance_without_gps_opsmanmobile";

    public static final String LOG_MARKING_ENABLED = "log_marking_enabled";

    public static final String DYNAMIC_VIOLATION_ADJUSTMENT = "dynamic_violation_adjustment_class";

    public static final String FEE_SCHEDULE_FORMAT = "fee_schedule_format_opsmanmobile";

    public static final String FEE_DATE_FORMAT = "fee_text_date_format_opsmanmobile";

    public static final String ADD_PICTURES_AFTER_ISSUANCE = "add_pictures_after_issuance";

    public static final String ADD_NOTES_AFTER_ISSUANCE = "add_notes_after_issuance";

    public static final String ENABLE_FILTERED_ZONE_LIST = "omm_enable_filtered_zone_list";

    public static final String RMCPAY_QRCODE_URL = "omm_rmcpay_qrcode_url";

    /**
     * Holds a comma-separated list parsed by getIssuancePageOrder, for example "2,1,3".
     */
    public static final String ISSUANCE_PAGE_ORDER = "omm_issuance_page_order";

    public static final String ENABLE_LOCATION_METRICS = "omm_enable_location_metrics";

    public static final String PERSIST_ZONE = "persist_zone_opsmanmobile";

    public static final String PRINT_IMAGE_ON_VIOLATION = "print_image_on_violation";

    public static final String PRINT_FEE_SCHEDULE_ON_VIOLATION = "print_fee_schedule_on_violation";

    public static final String PERSIST_VIOLATION_TYPES = "persist_violation_types";

    public static final String GPS_ACCURACY = "omm_gps_accuracy";

    public static final String PRINT_ZONE = "print_zone_on_violation";

    public static final String SIMPLE_FUZZY_MATCHING = "omm_enable_simple_fuzzy_matching";

    public static final String PRINT_STATUTE_CODE = "omm_print_statute_code";

    /**
     * Keys without a named getter below can be read by passing the constant to one of the generic
     * getters with a default of the caller's choice.
     */
    public static final String PRINT_ADMIN_FEE_ON_VIOLATION = "print_admin_fee_on_violation";

    /**
     * Function to easily get boolean operator setting
     */
    public static boolean getBooleanOperatorSetting(Context context, String key, boolean defaultValue) {
        // Every fallback is logged except an absent key, which returns defaultValue with only this
        // line in the log.
        PLog.i(TAG, "Attempting to get the boolean operator setting - " + key);
        // A null context means no settings can be read. The NullPointerException is created only
        // to be logged, never thrown, and defaultValue is returned.
        if(context == null) {
            PLog.e(TAG, new NullPointerException());
            return defaultValue;
        } else {
            // The whole settings text is fetched and parsed on each call, so a caller that checks
            // many keys repeats this work for each one.
            String operatorSettings = ApplicationSettings.getOperatorSettings(context);

            if(operatorSettings != null) {
                try {
                    JSONObject settings = new JSONObject(operatorSettings);

                    // An absent key skips the return inside the try and falls through to
                    // defaultValue at the end.
                    if(settings.has(key)) {
                        String setting = settings.getString(key);

                        boolean operatorSetting;
                        // Only the exact text 0 or 1 counts. A numeric JSON 1 is coerced by
                        // getString to "1" and is accepted, while true, false, "yes" or " 1"
                        // return defaultValue.
                        if(setting.equals("0") || setting.equals("1")) {
                            operatorSetting = setting.equals("1");
                            PLog.i(TAG, "Found the " + key + " operator setting with the value of " + operatorSetting);
                        } else {
                            PLog.i(TAG, "Found the " + key + " operator setting but it didn't have a valid boolean value. Returning default.");
                            return defaultValue;
                        }

                        return operatorSetting;
                    }
                } catch (Exception ex) {
                    // Malformed settings text makes the JSONObject constructor throw; the
                    // exception is logged and defaultValue is returned below.
                    PLog.logException(TAG, ex);
                }

            } else {
                PLog.e(TAG, new IllegalStateException("Operator settings were empty"));
            }

            return defaultValue;
        }
    }

    /**
     * Function to easily get int operator setting
     */
    public static int getIntOperatorSetting(Context context, String key, int defaultValue) {
        // Same lookup path as getBooleanOperatorSetting; only the conversion of the found text
        // differs.
        PLog.i(TAG, "Attempting to get the int operator setting - " + key);
        if(context == null) {
            PLog.e(TAG, new NullPointerException());
            return defaultValue;
        } else {
            String operatorSettings = ApplicationSettings.getOperatorSettings(context);
            if(operatorSettings != null) {
                try {
                    JSONObject settings = new JSONObject(operatorSettings);

                    if(settings.has(key)) {
                        String setting = settings.getString(key);

                        int operatorSetting;
                        try {
                            // Integer.parseInt accepts only an optional sign and digits. "15"
                            // gives 15, while "1.5", an empty string or a number beyond int range
                            // returns defaultValue.
                            operatorSetting = Integer.parseInt(setting);
                            PLog.i(TAG, "Found the " + key + " operator setting with the value of " + setting);
                        } catch (NumberFormatException e) {
                            PLog.i(TAG, "Found the " + key + " operator setting but it didn't have a valid int value. Returning default.");
                            return defaultValue;
                        }

                        return operatorSetting;
                    }
                } catch (Exception ex) {
                    PLog.e(TAG, "Exception thrown getting the operator settings");
                }
            } else {
                PLog.e(TAG, new IllegalStateException("Operator settings were empty"));
            }

            return defaultValue;
        }
    }

    /**
     * Returns the stored text unchanged, including an empty string, and coerces non-string JSON
     * values to text. defaultValue applies only when the key is absent or the settings cannot be
     * read or parsed.
     */
    public static String getStringOperatorSetting(Context context, String key, String defaultValue) {
        PLog.i(TAG, "Attempting to get the String operator setting - " + key);
        if(context == null) {
            PLog.e(TAG, new NullPointerException());
            return defaultValue;
        } else {
            String operatorSettings = ApplicationSettings.getOperatorSettings(context);
            if(operatorSettings != null) {
                try {
                    JSONObject settings = new JSONObject(operatorSettings);

                    if(settings.has(key)) {
                        String setting = settings.getString(key);
                        PLog.i(TAG, "Found the " + key + " operator setting with the value of " + setting);
                        return setting;
                    }
                } catch (Exception ex) {
                    PLog.e(TAG, "Exception thrown getting the operator settings", ex);
                }
            } else {
                PLog.e(TAG, new IllegalStateException("Operator settings were empty"));
            }

            return defaultValue;
        }
    }

    /**
     * Callers must handle three outcomes. An empty JSONObject comes back when the context or
     * settings text is missing or the key is absent. Null comes back when the stored value is
     * blank or the text null, and also when either the settings text or the stored value fails to
     * parse.
     */
    public static JSONObject getJSONOObjectperatorSetting(Context context, String key) {
        PLog.i(TAG, "Attempting to get the JSON operator setting - " + key);

        if(context == null) {
            PLog.e(TAG, new NullPointerException());
            return new JSONObject();
        } else {
            String operatorSettings = ApplicationSettings.getOperatorSettings(context);
            if(operatorSettings != null) {
                try {
                    JSONObject settings = new JSONObject(operatorSettings);

                    if(settings.has(key)) {
                        String setting = settings.getString(key);
                        // A JSON null stored under the key is coerced by getString to the text
                        // null, so it also returns null here.
                        if(setting == null || setting.isEmpty() || setting.equals("null")) {
                            PLog.i(TAG, "Setting string was blank, returning null for the JSONObject");
                            return null;
                        }
                        PLog.i(TAG, "Found the " + key + " operator setting with the value of " + setting);
                        // The nested object is stored as JSON text inside a string, so it is
                        // parsed a second time; a failure here is caught below and gives null
                        // rather than an empty object.
                        return new JSONObject(setting);
                    }

                } catch (Exception ex) {
                    PLog.e(TAG, "Exception thrown getting the operator settings", ex);
                    return null;
                }
            } else {
                PLog.e(TAG, new IllegalStateException("Operator settings were empty"));
            }

            // Missing settings text and an absent key both end here with a new empty JSONObject,
            // not null.
            return new JSONObject();
        }
    }

    /**
     * The result has one entry per comma-separated item. Values are not checked against a range or
     * for duplicates, so "2,1" gives {2, 1} and "1,1,1" gives {1, 1, 1}.
     */
    public static int[] getIssuancePageOrder(Context context) {
        String pageOrderString = getStringOperatorSetting(context, ISSUANCE_PAGE_ORDER, "1,2,3");
        // Removes every whitespace character, so " 3 ,1, 2" becomes "3,1,2" before splitting.
        pageOrderString = pageOrderString.replaceAll("\\s", "");
        String[] pageOrderStringArray = pageOrderString.split(",");
        int[] pageOrder = new int[pageOrderStringArray.length];

        for(int i = 0; i < pageOrderStringArray.length; i++) {
            try {
                // Any item that is not a whole number ends parsing at once. "3,x" lands in the
                // catch, and so does an empty setting, because splitting "" yields one empty item.
                pageOrder[i] = Integer.parseInt(pageOrderStringArray[i]);
            } catch (Exception ex) {
                PLog.e(TAG, "Exception formatting issuance order", ex);
                // Too short to hold the default order, so fall back to it entirely
                if(pageOrder.length < 3) {
                    return new int[]{1, 2, 3};
                }
                // With three or more slots, the first three are overwritten and the array is cut
                // to length three. So "3,1,x,2" also ends as {1, 2, 3}, and every parse failure
                // yields that same order.
                pageOrder[0] = 1;
                pageOrder[1] = 2;
                pageOrder[2] = 3;
                return Arrays.copyOf(pageOrder, 3);
            }
        }

        // Reached only when every item parsed, so the length matches the number of items in the
        // setting.
        return pageOrder;
    }

    ////Begin actual operator setting functions

    public static boolean isVehicleSightingsEnabled(Context context) {
        // Each named getter pairs one key with one generic getter and a fixed default. The default
        // is what callers get when the operator has not set the key, the value is unusable or the
        // context is null.
        return getBooleanOperatorSetting(context, OperatorSetting.ENABLE_VEHICLE_SIGHTINGS, false);
    }

    public static boolean isMeterCheckEnabled(Context context) {
        return getBooleanOperatorSetting(context, OperatorSetting.ENABLE_METER_CHECK, false);
    }

    public static int getMinPicsForIssuance(Context context){
        // A missing or non-numeric setting yields 0.
        return getIntOperatorSetting(context, MIN_PICS_ON_ISSUANCE, 0);
    }
    
    public static boolean shouldPrintImageCountOnTicket(Context context) {
        return getBooleanOperatorSetting(context,  OperatorSetting.ENABLE_IMAGE_COUNT_ON_TICKET, false);
    }

    public static int getGPSCollectionFrequency(Context context) {
        // The 10000 default applies whenever the key is absent or its text is not a whole number.
        return getIntOperatorSetting(context, GPS_COLLECTION_FREQUENCY, 10000);
    }

    public static int getGpsUploadFrequency(Context context) {
        return getIntOperatorSetting(context, GPS_UPLOAD_FREQUENCY, 300000);
    }

    public static int getGpsUploadMinimum(Context context) {
        return getIntOperatorSetting(context,  GPS_UPLOAD_MINIMUM, 100);
    }

    public static boolean requireLpnAndVin(Context context) {
        // Default false, so the stricter requirement for both values applies only when the key
        // holds the text 1.
        return getBooleanOperatorSetting(context,  OperatorSetting.REQUIRE_BOTH_LPN_VIN, false);
    }

    public static boolean shouldMonitoringRememberScrollPosition(Context context) {
        return getBooleanOperatorSetting(context, OperatorSetting.REMEMBER_MONITORING_SCROLL_POSITION, false);
    }

    public static boolean useStrictLeftSearch(Context context) {
        return getBooleanOperatorSetting(context,  OperatorSetting.STRICT_LEFT_SEARCH, false);
    }

    public static boolean requireNoteForIssuance(Context context) {
        return getBooleanOperatorSetting(context, OperatorSetting.FORCE_NOTE_FOR_ISSUANCE, false);
    }

    public static boolean shouldSetupNavigation(Context context) {
        // The default here is true, so a missing key, unreadable settings or any value other than
        // 0 or 1 all give true; only the text 0 turns it off.
        return getBooleanOperatorSetting(context, OperatorSetting.SETUP_TICKETING_NAVIGATION, true);
    }

    public static boolean shouldAppendCommonNotes(Context context) {
        // Also defaults to true, with the same rule: only the stored text 0 gives false.
        return getBooleanOperatorSetting(context, OperatorSetting.APPEND_COMMON_NOTES, true);
    }

    public static boolean shouldHideZonesInIssuance(Context context){
        return getBooleanOperatorSetting(context, HIDE_ZONES_ISSUANCE, false);
    }

    public static boolean shouldCarryoverImagesOnReissuance(Context context) {
        return getBooleanOperatorSetting(context, OperatorSetting.CARRYOVER_IMAGES_REISSUANCE, false);
    }

    public static boolean shouldCarryoverNotesOnReissuance(Context context) {
        return getBooleanOperatorSetting(context, OperatorSetting.CARRYOVER_NOTES_REISSUANCE, false);
    }

    public static String getCurrencyIdentifier(Context context) {
        // Falls back to "$" only when the key is absent or the settings cannot be read; a stored
        // empty string is returned as it is.
        return getStringOperatorSetting(context, OperatorSetting.CURRENCY_IDENTIFIER, "$");
    }

    public static boolean forceUseVoidTypes(Context context) {
        return getBooleanOperatorSetting(context, OperatorSetting.USE_VOID_TYPES, false);
    }

    public static boolean getForceCorrectViolationTypeFl(Context context) {
        return getBooleanOperatorSetting(context, OperatorSetting.FORCE_CORRECT_VIOLATION_TYPE, false);
    }

    public static boolean shouldPrintStatuteCode(Context context) {
        // Default false, like the other print flags read through the boolean getter.
        return getBooleanOperatorSetting(context, OperatorSetting.PRINT_STATUTE_CODE, false);
    }
}
