/*
 * Keeps the app's login details, operator data, feature flags, printer choices and cached
 * reference data as string entries in one SecurePreferences store, exposed through static get/set
 * pairs that each take a Context. Every accessor opens the store afresh through
 * getSecuredPreferences, so the class holds no in-memory copy and a read always sees the last
 * write made through it. Booleans and numbers are written as text and parsed back on read, with a
 * default per key when nothing is stored. Most lists and maps are kept as raw JSON text and handed
 * back unparsed for callers to decode. Three entries do more: server mode is also pushed into the
 * TicketingApp instance, the last permit update is kept as a JSON array with one entry per
 * operator id, and user-defined values live under keys built from a caller-supplied suffix.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;

import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.utils.localconfig.DebugConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so nothing is ever constructed. Any two calls that use the same key
 * constant read and write the same entry in the same named store.
 */
public class ApplicationSettings {

	/**
	 * Log tag that PLog uses in the permit and JSON readers below.
	 */
	public static final String TAG = "ApplicationSettings";
	/**
	 * Name of the preference store handed to SecurePreferences. Changing it points every accessor
	 * at a different, empty store, and all getters then fall back to their defaults.
	 */
	protected static final String SETTINGS_NAME = "Ticketing";
	protected static final String EVENT_RECEIPT_MODE = "eventReceiptMode";

	/**
	 * The text of each key constant, not the constant's name, is what goes into storage. Renaming
	 * a constant is harmless, but changing its text leaves older saved values unreachable.
	 */
	protected static final String SESSION_OM_KEY = "omsessiondata";
    protected static final String USERNAME = "USERNAME";
	protected static final String PASSWORD = "PASSWORD";
	protected static final String REMEMBER_ME = "REMEMBER_ME";
	protected static final String OPERATOR_ID = "OPERATOR_ID";
	protected static final String OPERATOR_USER_ID = "OPERATOR_USER_ID";
	protected static final String OFFICER_NAME = "OFFICER_NAME";
	/**
	 * List-like entries such as STATES, VEHICLE_TYPES, MAKE, MODELS and COLORS hold whatever text
	 * the caller passes. This class never parses or checks them.
	 */
	protected static final String STATES = "STATES";
	protected static final String TICKETING_ENABLED = "TICKETING_ENABLED";
	protected static final String SIGNATURE_FILE_CHECKSUM = "SIGNATURE_FILE_CHECKSUM";
	protected static final String EVENTS_ENABLED = "EVENTS_ENABLED";
	protected static final String PARKING_ENABLED = "PARKING_ENABLED";
	protected static final String TRANSIT_ENABLED = "TRANSIT_ENABLED";
	protected static final String LPR_SIDE_MENU_ENABLED = "LPR_SIDE_MENU_ENABLED";
	protected static final String OPERATOR_LOCATIONS = "OPERATOR_LOCATIONS";
	protected static final String OPERATOR_PRINT_NAME = "OPERATOR_PRINT_NAME";
	protected static final String DEFAULT_PRINTER = "DEFAULT_PRINTER";
	protected static final String VEHICLE_TYPES = "VEHICLE_TYPES";
	protected static final String VIOLATION_TYPES = "VIOLATION_TYPES";
	/**
	 * Key texts mix upper and lower case. Lookups match the exact text, so the case shown is part
	 * of the stored key.
	 */
	protected static final String OFFICER_CODE = "officer_code";

	protected static final String SHOW_OVERLAY = "SHOW_OVERLAY";
    protected static final String SHOW_SIGANTURE_OVERLAY = "SHOW_SIGNATURE_OVERLAY";
	protected static final String SHOW_REISSUE_OVERLAY = "SHOW_REISSUE_OVERLAY";
	protected static final String PRINT_INSTRUCTIONS = "PRINT_INSTRUCTIONS";
	protected static final String VIOLATIONS_PHONE_NUMBER = "VIOLATIONS_PHONE_NUMBER";
	protected static final String VIOLATIONS_WEB_URL = "VIOLATIONS_WEB_URL";
	protected static final String OUTSTANDING_TICKETS = "OUTSTANDING_TICKETS";
	protected static final String EXTERNAL_INFORMATION = "EXTERNAL_INFORMATION";
	protected static final String DEFAULT_STATE_ID = "DEFAULT_STATE_ID";
	protected static final String LAST_STATE = "LAST_STATE";
	protected static final String LAST_STATE_ID = "LAST_STATE_ID";
	protected static final String MAKE = "MAKE";
	protected static final String MODELS = "MODELS";
	protected static final String COLORS = "COLORS";
	protected static final String THEME = "THEME";
	protected static final String IMAGE_PATHS = "IMAGE_PATHS";
	protected static final String EVENT_IMAGES = "EVENT_IMAGES";
	protected static final String SERVER_MODE = "SERVER_MODE";
	protected static final String DEVICE_ID = "DEVICE_ID";
	protected static final String PUBNUB_PUBLISH_KEY = "PUBNUB_PUBLISH_KEY";
	protected static final String PUBNUB_SUBSCRIBE_KEY = "PUBNUB_SUBSCRIBE_KEY";
	protected static final String PUBNUB_CHANNEL_NAME = "PUBNUB_CHANNEL_NAME";
	protected static final String ENABLE_SPEECH = "ENABLE_SPEECH";
	protected static final String PRINTER_CONNECTION_SKIPPED = "PRINTER_CONNECTION_SKIPPED";
	protected static final String LPN_LOOK_UP_ENABLED = "LPN_LOOK_UP_ENABLED";
	protected static final String GLOBAL_MONITORING = "GLOBAL_MONITORING";
	protected static final String SCOFFLAW_BOOT_AND_TOW = "SCOFFLAW_BOOT_AND_TOW";
	protected static final String CUSTOM_TICKET_NUMBERING = "CUSTOM_TICKET_NUMBERING";
	protected static final String WHITE_LABEL_STRINGS = "WHITE_LABEL_STRINGS";
	protected static final String OPERATOR_SETTINGS = "OPERATOR_SETTINGS";
	protected static final String INTERNAL_NOTES = "INTERNAL_NOTES";
	protected static final String COMMON_NOTES = "COMMON_NOTES";
    protected static final String MERCHANT_USERNAME = "MERCHANT_USERNAME";
    protected static final String MERCHANT_PASSWORD = "MERCHANT_PASSWORD";
	protected static final String LAST_COORDINATES = "LAST_COORDINATES";
	protected static final String LAST_UPLOADED_COORDINATES = "LAST_UPLOADED_COORDINATES";
	protected static final String ALLOWED_TO_RUN_UPLOAD_SERVICE = "ALLOWED_TO_RUN_UPLOAD_SERVICE";
	protected static final String PRINT_FLAG = "PRINT_FLAG";
	protected static final String TICKET_FORMAT = "TICKET_FORMAT";
	protected static final String IS_ZQ_PRINTER = "IS_ZQ_PRINTER";
	protected static final String USERDEF = "USERDEF";
	protected static final String STORE_VERSION = "STORE_VERSION";
	protected static final String LAST_APP_RELEASE_CHECK = "LAST_APP_RELEASE_CHECK";
	protected static final String CHALKING_ENABLED = "CHALKING_ENABLED";
	protected static final String DEEP_LINK_PRINTER_DC_DIALOG_SHOWING = "DEEP_LINK_PRINTER_DC_DIALOG_SHOWING";
    /**
     * The stored text here differs from the constant's name. Earlier saved locales are found only
     * under the text on the right.
     */
    protected static final String CURRENT_LOCALE = "CURRENT_LANGUAGE_LOCALE";
    /**
     * Used only as a prefix for keys built in getLastUserDefValueKey, never as a whole key on its
     * own.
     */
    protected static final String USERDEF_PERSIST = "USERDEF_PERSIST";
    protected static final String OPERATOR_NAME = "OPERATOR_NAME";


	/**
	 * These private keys can be reached only through the accessors in this class, unlike the
	 * protected ones that subclasses in the package tree can use directly.
	 */
	private static final String FARES = "fares";
    protected static final String REQUIRE_OFFICER_SIGNATURE = "REQUIRE_OFFICER_SIGNATURE";
    private static final String NFC_SESSION_ENABLED = "nfc_session_enabled";
    private static final String BLUETOOTH_SESSION_ENABLED = "bluetooth_session_enabled";
	protected static final String ENABLE_PERMITTING = "enable_permitting_opsmanmobile";
	protected static final String FLASH_SETTINGS = "FLASH_SETTINGS";
	protected static final String ENABLE_PERMIT_MARKING = "enable_permit_marking";
	protected static final String LAST_PERMIT_UPDATE = "LAST_PERMIT_UPDATE";

	protected static final String OFFICER_REPORTS_ENABLED = "OFFICER_REPORTS_ENABLED";

	protected static final String EXTERNAL_APP_CALLBACK = "EXTERNAL_APP_CALLBACK";
	protected static final String ENABLE_GLOBAL_PERMITTING_CHECK = "enable_global_permitting_check";
	protected static final String PRINTER_TYPE = "printer_type";
	protected static final String MONITORING_SCROLL_POSITION = "MONITORING_SCROLL_POSITION";
	protected static final String SELECTED_PRINTER_TYPE = "selected_printer_type";


	//region initialization
	protected static SecurePreferences getSecurePreferences(Context context){
		// Builds a new SecurePreferences on every call, using the fixed store name and key string.
		// Nothing is cached here, so each getter or setter pays the construction cost, and no
		// handle is shared between calls.
		return new SecurePreferences(context, SETTINGS_NAME, "SECURE_PREFERENCES_KEY_PLACEHOLDER", true);
	}

	protected static SecurePreferences getSecuredPreferences(Context context){
		// Delegates straight to getSecurePreferences, so both names open the same store.
		// setTicketFormat calls the other name and still writes where getTicketFormat reads.
		return getSecurePreferences(context);
	}
	//endregion

	//region getters/setters
	public static void clearAllSettings(Context context){
		// Wipes every entry, including credentials, feature flags and the per-operator permit
		// history. Afterwards each getter returns its default: for example, getPrintFlag becomes
		// true and getTheme becomes -1.
		getSecuredPreferences(context).clear();
	}

	public static void setUsername(Context context, String username){
		getSecuredPreferences(context).put(USERNAME, username);
	}
	public static String getUsername(Context context){
		// Returns null until setUsername has stored a value.
		return getSecuredPreferences(context).getString(USERNAME, null);
	}
	public static String getSubDomain(Context context) {
		// SUBDOMAIN is declared near the end of the class. A static constant may be used in a
		// method body before its declaration.
		return getSecuredPreferences(context).getString(SUBDOMAIN, null);
	}
	public static void setSubDomain(Context context, String subDomain) {
		getSecuredPreferences(context).put(SUBDOMAIN, subDomain);
	}
	public static void removeUsername(Context context){
		// Writes a null value instead of calling a removal method. Whether the entry is deleted or
		// kept as null depends on SecurePreferences.put.
		getSecuredPreferences(context).put(USERNAME, null);
	}

	public static void setPassword(Context context, String password){
		getSecuredPreferences(context).put(PASSWORD, password);
	}
	public static String getPassword(Context context){
		return getSecuredPreferences(context).getString(PASSWORD, null);
	}
	public static void removePassword(Context context){
		getSecuredPreferences(context).put(PASSWORD, null);
	}

	public static void setRememberMe(Context context, Boolean rememberMe){
		// The boxed parameter may be null. String.valueOf then stores "null", and getRememberMe
		// reads that as false because Boolean.valueOf(String) accepts only "true", ignoring case.
		getSecuredPreferences(context).put(REMEMBER_ME, String.valueOf(rememberMe));
	}
	public static boolean getRememberMe(Context context){
		// Reads false when the key is absent. A stored "TRUE" or "True" also reads as true.
		return Boolean.valueOf(getSecuredPreferences(context).getString(REMEMBER_ME, String.valueOf(false)));
	}
	public static void setOperatorId(Context context, String operatorId){
		getSecuredPreferences(context).put(OPERATOR_ID, operatorId);
	}
	public static String getOperatorId(Context context){
		return getSecuredPreferences(context).getString(OPERATOR_ID, null);
	}

	public static void setOperatorUserId(Context context, String operatorUserId){
		getSecuredPreferences(context).put(OPERATOR_USER_ID, operatorUserId);
	}
	public static String getOperatorUserId(Context context){
		return getSecuredPreferences(context).getString(OPERATOR_USER_ID, null);
	}

	public static void setOfficerName(Context context, String officerName){
		getSecuredPreferences(context).put(OFFICER_NAME, officerName);
	}
	public static String getOfficerName(Context context){
		return getSecuredPreferences(context).getString(OFFICER_NAME, null);
	}


	public static void setStates(Context context, String states){
		getSecuredPreferences(context).put(STATES, states);
	}
	public static void setTicketingEnabled(Context context, Boolean enabled){
		// Feature flags follow one pattern: String.valueOf writes "true", "false" or "null", and
		// the getter parses with Boolean.valueOf, defaulting to false when absent.
		getSecuredPreferences(context).put(TICKETING_ENABLED, String.valueOf(enabled));
	}
	public static Boolean getTicketingEnabled(Context context){
		// The return type is a boxed Boolean, but the result is never null, because
		// Boolean.valueOf(String) always returns TRUE or FALSE.
		return Boolean.valueOf(getSecuredPreferences(context).getString(TICKETING_ENABLED, String.valueOf(false)));
	}

	public static void setSignatureFileChecksum(Context context, String checksum){
		// String.valueOf turns a null checksum into the text "null". getSignatureFileChecksum then
		// returns that text instead of null.
		getSecuredPreferences(context).put(SIGNATURE_FILE_CHECKSUM, String.valueOf(checksum));
	}

	public static String getSignatureFileChecksum(Context context){
		// Returns null only when the checksum was never written.
		return getSecuredPreferences(context).getString(SIGNATURE_FILE_CHECKSUM, null);
	}

	public static void setEventsEnabled(Context context, Boolean enabled){
		getSecuredPreferences(context).put(EVENTS_ENABLED, String.valueOf(enabled));
	}
	public static Boolean getEventsEnabled(Context context){
		return Boolean.valueOf(getSecuredPreferences(context).getString(EVENTS_ENABLED, String.valueOf(false)));
	}

	public static void setParkingEnabled(Context context, Boolean enabled){
		getSecuredPreferences(context).put(PARKING_ENABLED, String.valueOf(enabled));
	}

	public static Boolean getParkingEnabled(Context context){
		// Any stored text other than a case-insensitive "true" reads as false, including "null"
		// from a null argument.
		return Boolean.valueOf(getSecuredPreferences(context).getString(PARKING_ENABLED, String.valueOf(false)));
	}

	public static void setLPRSideMenuEnabled(Context context, Boolean enabled){
		getSecuredPreferences(context).put(LPR_SIDE_MENU_ENABLED, String.valueOf(enabled));
	}

	public static Boolean getLPRSideMenuEnabled(Context context){
		return Boolean.valueOf(getSecuredPreferences(context).getString(LPR_SIDE_MENU_ENABLED, String.valueOf(false)));
	}

	public static void setTransitEnabled(Context context, Boolean enabled){
		getSecuredPreferences(context).put(TRANSIT_ENABLED, String.valueOf(enabled));
	}

	public static Boolean getTransitEnabled(Context context){
		return Boolean.valueOf(getSecuredPreferences(context).getString(TRANSIT_ENABLED, String.valueOf(false)));
	}

	public static String getStates(Context context){
		// Reads the same STATES entry that setStates wrote further up, unchanged.
		return getSecuredPreferences(context).getString(STATES, null);
	}
	public static void setOperatorLocations(Context context, String operatorLocations){
		getSecuredPreferences(context).put(OPERATOR_LOCATIONS, operatorLocations);
	}
	public static String getOperatorLocations(Context context){
		return getSecuredPreferences(context).getString(OPERATOR_LOCATIONS, null);
	}
	public static void setOperatorPrintName(Context context, String printName){
		getSecuredPreferences(context).put(OPERATOR_PRINT_NAME, printName);
	}
	public static String getOperatorPrintName(Context context){
		return getSecuredPreferences(context).getString(OPERATOR_PRINT_NAME, null);
	}
	public static void setDefaultPrinter(Context context, String printer){
		getSecuredPreferences(context).put(DEFAULT_PRINTER, printer);
	}
	public static String getDefaultPrinter(Context context){
		// Returns null until a printer is saved. This entry is separate from PRINTER_TYPE and
		// SELECTED_PRINTER_TYPE.
		return getSecuredPreferences(context).getString(DEFAULT_PRINTER, null);
	}

	public static void setVehicleTypes(Context context, String vehicleTypes){
		getSecuredPreferences(context).put(VEHICLE_TYPES, vehicleTypes);
	}
	public static String getVehicleTypes(Context context){
		return getSecuredPreferences(context).getString(VEHICLE_TYPES, null);
	}

	public static void setMake(Context context, String make){
		getSecuredPreferences(context).put(MAKE, make);
	}
	public static String getMake(Context context){
		return getSecuredPreferences(context).getString(MAKE, null);
	}

	public static void setModels(Context context, String models){
		getSecuredPreferences(context).put(MODELS, models);
	}
	public static String getModels(Context context){
		return getSecuredPreferences(context).getString(MODELS, null);
	}
	public static void setColors(Context context, String colors){
		getSecuredPreferences(context).put(COLORS, colors);
	}
	public static String getColors(Context context){
		return getSecuredPreferences(context).getString(COLORS, null);
	}

	public static void setTicketImagePaths(Context context, String json) {
		// The JSON text is stored as given. Malformed JSON is not detected until a caller parses
		// it.
		getSecuredPreferences(context).put(IMAGE_PATHS, json);
	}

	public static String getTicketImagePaths(Context context) {
		return getSecuredPreferences(context).getString(IMAGE_PATHS, null);
	}

	public static void setEventMedia(Context context, String eventMedia){
		// Stored under the EVENT_IMAGES key. setEventMedia and getEventMedia share that one entry.
		getSecuredPreferences(context).put(EVENT_IMAGES, eventMedia);
	}

	public static String getEventMedia(Context context){
		return getSecuredPreferences(context).getString(EVENT_IMAGES, null);
	}

	public static void setPrinterSetupSkipped(Context context, boolean setupSkipped){
		// Takes a primitive boolean, so only "true" or "false" can be written here.
		getSecuredPreferences(context).put(PRINTER_CONNECTION_SKIPPED, String.valueOf(setupSkipped));
	}

	public static boolean getPrinterSetupSkipped(Context context){
		return Boolean.valueOf(getSecuredPreferences(context).getString(PRINTER_CONNECTION_SKIPPED , String.valueOf(false)));
	}

	public static void setViolationsPhoneNumber(Context context, String phoneNumber){
		getSecuredPreferences(context).put(VIOLATIONS_PHONE_NUMBER, phoneNumber);
	}

	public static String getViolationsPhoneNumber(Context context){
		// Defaults to an empty string, not null, so callers can show the value without a null
		// check. getViolationsWebUrl does the same.
		return getSecuredPreferences(context).getString(VIOLATIONS_PHONE_NUMBER , "");
	}

	public static void setViolationsWebUrl(Context context, String webUrl){
		getSecuredPreferences(context).put(VIOLATIONS_WEB_URL, webUrl);
	}

	public static String getViolationsWebUrl(Context context){
		return getSecuredPreferences(context).getString(VIOLATIONS_WEB_URL , "");
	}

	public static void setPrintInstructions(Context context, String instructions){
		getSecuredPreferences(context).put(PRINT_INSTRUCTIONS, instructions);
	}

	public static String getPrintInstructions(Context context){
		return getSecuredPreferences(context).getString(PRINT_INSTRUCTIONS, null);
	}

	public static void setOutstandingTickets(Context context, String tickets){
		getSecuredPreferences(context).put(OUTSTANDING_TICKETS, tickets);
	}

	public static String getOutstandingTickets(Context context){
		return getSecuredPreferences(context).getString(OUTSTANDING_TICKETS, null);
	}

	public static void setExternalInformation(Context context, String externalInformation){
		getSecuredPreferences(context).put(EXTERNAL_INFORMATION, externalInformation);
	}

	public static String getExternalInformation(Context context){
		return getSecuredPreferences(context).getString(EXTERNAL_INFORMATION, null);
	}



	public static void setShowOverlay(Context context, Boolean showOverlay){
		getSecuredPreferences(context).put(SHOW_OVERLAY, String.valueOf(showOverlay));
	}

	public static boolean getShowOverlay(Context context){
		return Boolean.valueOf(getSecuredPreferences(context).getString(SHOW_OVERLAY, String.valueOf(false)));
	}
	public static void setServerMode(Context context, int serverMode){
		// Updates the running TicketingApp before persisting, so the new mode takes effect in this
		// process as well as on later reads.
		TicketingApp.getInstance().setServerMode(serverMode);
		getSecuredPreferences(context).put(SERVER_MODE, String.valueOf(serverMode));
	}

	public static int getServerMode(Context context) {
		// A stored mode always wins; the debug config only supplies the default. Example: with
		// debug enabled, a debug mode of 3 and nothing stored, the result is 3. With debug
		// disabled and nothing stored, the result is 1.
		DebugConfig debugConfig = DebugConfig.getInstance();
		if (debugConfig.isEnabled()) {
			int mode = debugConfig.getServerMode();
			// Integer.valueOf throws NumberFormatException if the stored text is not a whole
			// number. setServerMode writes only int text.
			return Integer.valueOf(getSecuredPreferences(context).getString(SERVER_MODE, String.valueOf(mode)));
		}
		return Integer.valueOf(getSecuredPreferences(context).getString(SERVER_MODE, String.valueOf(1)));
	}

	public static void setDeviceId(Context context, String deviceId) {
		getSecuredPreferences(context).put(DEVICE_ID, deviceId);
	}

	public static String getDeviceId(Context context) {
		// Defaults to a single space, not null or empty. A caller testing isEmpty() sees a value
		// even when no id was saved.
		return getSecuredPreferences(context).getString(DEVICE_ID, " ");
	}

	public static void setTheme(Context context, int theme){
		getSecuredPreferences(context).put(THEME, String.valueOf(theme));
	}

	public static int getTheme(Context context){
		// Returns -1 when no theme is saved. As with getServerMode, non-numeric stored text would
		// throw NumberFormatException.
		return Integer.valueOf(getSecuredPreferences(context).getString(THEME, String.valueOf(-1)));
	}

	public static void setPubnubPublishKey(Context context, String publishKey) {
		// Stored like any other entry, as plain text under its key.
		getSecuredPreferences(context).put(PUBNUB_PUBLISH_KEY, publishKey);
	}

	public static String getPubnubPublishKey(Context context) {
		return getSecuredPreferences(context).getString(PUBNUB_PUBLISH_KEY, null);
	}

	public static void setPubnubSubscribeKey(Context context, String subscribeKey) {
		getSecuredPreferences(context).put(PUBNUB_SUBSCRIBE_KEY, subscribeKey);
	}

	public static String getPubnubSubscribeKey(Context context) {
		return getSecuredPreferences(context).getString(PUBNUB_SUBSCRIBE_KEY, null);
	}

	public static void setPubnubChannelName(Context context, String channelName) {
		getSecuredPreferences(context).put(PUBNUB_CHANNEL_NAME, channelName);
	}

	public static String getPubnubChannelName(Context context) {
		return getSecuredPreferences(context).getString(PUBNUB_CHANNEL_NAME, null);
	}

	public static void setEnableSpeech(Context context, boolean enableSpeech) {
		getSecuredPreferences(context).put(ENABLE_SPEECH, String.valueOf(enableSpeech));
	}

	public static boolean enableSpeech(Context context){
		// Defaults to true, unlike most flags in this class. Speech stays on until it is set
		// false.
		return Boolean.valueOf(getSecuredPreferences(context).getString(ENABLE_SPEECH, String.valueOf(true)));
	}

	public static void setLpnLookUpEnabled(Context context, boolean enableLPNLookUp) {
		getSecuredPreferences(context).put(LPN_LOOK_UP_ENABLED, String.valueOf(enableLPNLookUp));
	}

	public static boolean getLpnLookUpEnabled(Context context) {
		return Boolean.valueOf(getSecuredPreferences(context).getString(LPN_LOOK_UP_ENABLED, String.valueOf(false)));
	}

	public static void setGlobalMonitoringEnabled(Context context, boolean globalMonitoringEnabled) {
		getSecuredPreferences(context).put(GLOBAL_MONITORING, String.valueOf(globalMonitoringEnabled));
	}


	public static boolean getGlobalMonitoringEnabled(Context context) {
		return Boolean.valueOf(getSecuredPreferences(context).getString(GLOBAL_MONITORING, String.valueOf(false)));
	}

	public static void setScoffLawBootAndTow(Context context, boolean scoffLawBootAndTow) {
		getSecuredPreferences(context).put(SCOFFLAW_BOOT_AND_TOW, String.valueOf(scoffLawBootAndTow));
	}


	public static boolean getScoffLawBootAndTow(Context context) {
		return Boolean.valueOf(getSecuredPreferences(context).getString(SCOFFLAW_BOOT_AND_TOW, String.valueOf(false)));
	}

	public static void setCustomTicketNumbering(Context context, String customTicketNumbering) {
		// The numbering text is passed through unparsed. getCustomTicketNumbering returns "" when
		// nothing is set.
		getSecuredPreferences(context).put(CUSTOM_TICKET_NUMBERING, customTicketNumbering);
	}

	public static String getCustomTicketNumbering(Context context) {
		return getSecuredPreferences(context).getString(CUSTOM_TICKET_NUMBERING, "");
	}

    public static void setWhiteLabelStrings(Context context, String whiteLabelStrings) {
        // Whole string sets for white labels and operator settings are kept as single text values,
        // so each write replaces the previous blob entirely.
        getSecuredPreferences(context).put(WHITE_LABEL_STRINGS, whiteLabelStrings);
    }

    public static String getWhiteLabelStrings(Context context) {
        return getSecuredPreferences(context).getString(WHITE_LABEL_STRINGS, null);
    }

    public static void setOperatorSettings(Context context, String operatorSettings) {
        getSecuredPreferences(context).put(OPERATOR_SETTINGS, operatorSettings);
    }

    public static String getOperatorSettings(Context context) {
        return getSecuredPreferences(context).getString(OPERATOR_SETTINGS, null);
    }

    public static void setInternalNotes(Context context, String internalNotes) {
        // Internal and common notes are independent entries. Writing one never touches the other.
        getSecuredPreferences(context).put(INTERNAL_NOTES, internalNotes);
    }

    public static String getInternalNotes(Context context) {
        return getSecuredPreferences(context).getString(INTERNAL_NOTES, null);
    }

    public static void setCommonNotes(Context context, String commonNotes) {
        getSecuredPreferences(context).put(COMMON_NOTES, commonNotes);
    }

    public static String getCommonNotes(Context context) {
        return getSecuredPreferences(context).getString(COMMON_NOTES, null);
    }

    public static void setMerchantUsername(Context context, String merchantUsername) {
        // Merchant credentials are plain entries in the same store as the login credentials, and
        // clearAllSettings removes them too.
        getSecuredPreferences(context).put(MERCHANT_USERNAME, merchantUsername);
    }

    public static String getMerchantUsername(Context context) {
        return getSecuredPreferences(context).getString(MERCHANT_USERNAME, null);
    }

    public static void setMerchantPassword(Context context, String merchantPassword) {
        getSecuredPreferences(context).put(MERCHANT_PASSWORD, merchantPassword);
    }

    public static String getMerchantPassword(Context context) {
        return getSecuredPreferences(context).getString(MERCHANT_PASSWORD, null);
    }

	public static void setLastCoordinates(Context context, String lastBreadcrumb) {
		// The last recorded and last uploaded coordinates are separate keys, each set on its own.
		// Nothing here keeps them in step.
		getSecuredPreferences(context).put(LAST_COORDINATES, lastBreadcrumb);
	}

	public static void setLastUploadedCoordinates(Context context, String lastUploadedBreadcrumb) {
		getSecuredPreferences(context).put(LAST_UPLOADED_COORDINATES, lastUploadedBreadcrumb);
	}

	public static String getLastCoordinates(Context context) {
		return getSecuredPreferences(context).getString(LAST_COORDINATES, null);
	}

	public static String getLastUploadedCoordinates(Context context) {
		return getSecuredPreferences(context).getString(LAST_UPLOADED_COORDINATES, null);
	}

    public static void setSessionKey(Context context, String sessionKey) {
		// The session value goes under SESSION_OM_KEY. getSessionKey returns "" rather than null
		// when no session is stored.
		getSecuredPreferences(context).put(SESSION_OM_KEY, sessionKey);
	}

    public static String getSessionKey(Context context) {
		return getSecuredPreferences(context).getString(SESSION_OM_KEY, "");
	}

    public static void setOfficerCode(Context context, String officerCode) {
        getSecuredPreferences(context).put(OFFICER_CODE, officerCode);
    }

    public static String getOfficerCode(Context context) {
        return getSecuredPreferences(context).getString(OFFICER_CODE, "");
    }

	public static void setPrinterType(Context context, String printerType) {
		// PRINTER_TYPE and SELECTED_PRINTER_TYPE are distinct entries. Writing one leaves the
		// other unchanged.
		getSecuredPreferences(context).put(PRINTER_TYPE, printerType);
	}
	public static String getPrinterType(Context context ) {
		return getSecuredPreferences(context).getString(PRINTER_TYPE, null);
	}

	public static void setSelectedPrinterType(Context context, String printerType) {
		getSecuredPreferences(context).put(SELECTED_PRINTER_TYPE, printerType);
	}
	public static String getSelectedPrinterType(Context context ) {
		return getSecuredPreferences(context).getString(SELECTED_PRINTER_TYPE, null);
	}

	public static void setAllowedToRunUploadingService(Context context, boolean allowedToRun){
		// Writes the same literal text that String.valueOf(allowedToRun) would give, exactly
		// "true" or "false".
		String isAllowedToRun = "";
		if(allowedToRun){
			isAllowedToRun = "true";
		}else{
			isAllowedToRun = "false";
		}

		getSecuredPreferences(context).put(ALLOWED_TO_RUN_UPLOAD_SERVICE, isAllowedToRun);
	}

	public static boolean getAllowedToRunUploadingService(Context context){

		boolean toRet = false;
		// Defaults to "true", so the upload service counts as allowed until it is explicitly
		// turned off.
		String isAllowedToRun = getSecuredPreferences(context).getString(ALLOWED_TO_RUN_UPLOAD_SERVICE, "true");
		// Only the exact text "false" turns it off. For example, "FALSE" or "" still reads as
		// allowed, which is the reverse of the Boolean.valueOf flags.
		if(!isAllowedToRun.equals("false")) {
			toRet = true;
		}

		return toRet;

	}

	public static void setPrintFlag(Context context, boolean wantAutoPrint){
		String printFlag = "";
		if(wantAutoPrint){
			printFlag = "true";
		}else{
			printFlag = "false";
		}

		getSecuredPreferences(context).put(PRINT_FLAG, printFlag);
	}

	public static boolean getPrintFlag(Context context){

		boolean toRet = false;
		// Defaults to "true", so auto print is on until setPrintFlag(false) is called.
		String printFlag = getSecuredPreferences(context).getString(PRINT_FLAG, "true");
		// As with the upload flag, anything other than the exact lowercase "false" reads as true.
		if(!printFlag.equals("false")) {
			toRet = true;
		}

		return toRet;

	}

	public static void setTicketFormat(Context context, String ticketFormat){
		// Accepts any text, but getTicketFormat reads it back only as an integer.
		getSecurePreferences(context).put(TICKET_FORMAT, ticketFormat);
	}

	public static int getTicketFormat(Context context){
		int format = 0;
		// Falls back to "0" when no format is stored.
		String s = getSecuredPreferences(context).getString(TICKET_FORMAT, "0");

		try {
			// Text that is not a whole number, such as "" or "abc", throws NumberFormatException
			// here, and format stays 0.
			format=Integer.parseInt(s);
		} catch (NumberFormatException ignored) {}

		return format;
	}

	public static void setPrinterZQType(Context context, boolean isZQType){

		String isPrinterZQ = "";
		if(isZQType){
			isPrinterZQ = "true";
		}else{
			isPrinterZQ = "false";
		}

		getSecuredPreferences(context).put(IS_ZQ_PRINTER, isPrinterZQ);
	}

	public static boolean getPrinterZQType(Context context){
		boolean toRet = false;

		// The default is the empty string, so an absent key reads as false. This is the opposite
		// bias from getPrintFlag.
		String printerZQ = getSecuredPreferences(context).getString(IS_ZQ_PRINTER, "");
		// Only the exact lowercase "true" counts. "TRUE" or "1" read as false.
		if(printerZQ.equals("true")) {
			toRet = true;
		}

		return toRet;
	}

	public static void setUserDef(Context context, String userDef){
		getSecuredPreferences(context).put(USERDEF, userDef);
	}

	public static String getUserDef(Context context){
		// Returns "" when no user-defined text is stored.
		return getSecuredPreferences(context).getString(USERDEF, "");
	}

	public static void setStoreVersion(Context context, String storeVersion){
		getSecuredPreferences(context).put(STORE_VERSION, storeVersion);
	}

	public static String getStoreVersion(Context context){
		// Defaults to the text "0". The value is returned as text, and any comparison is left to
		// callers.
		return getSecuredPreferences(context).getString(STORE_VERSION, "0");
	}

	public static void setLastAppReleaseCheck(Context context, String lastCheck){
		getSecuredPreferences(context).put(LAST_APP_RELEASE_CHECK, lastCheck);
	}

	public static String getLastAppReleaseCheck(Context context){
		// Returns "" until a release check has been recorded. The stored text is never parsed
		// here.
		return getSecuredPreferences(context).getString(LAST_APP_RELEASE_CHECK, "");
	}

    public static void setLastStateId(Context context, int stateId){
        getSecuredPreferences(context).put(LAST_STATE_ID, String.valueOf(stateId));
    }

    public static int getLastStateId(Context context){
        // Defaults to -1 when no state was chosen. Non-numeric stored text would throw
        // NumberFormatException.
        return Integer.valueOf(getSecuredPreferences(context).getString(LAST_STATE_ID, "-1"));
    }

    public static void setDefaultStateId(Context context, String defaultState){
        // The default state id is kept as text and read back with "" as the default, while the
        // last state id is stored and read as an int.
        getSecuredPreferences(context).put(DEFAULT_STATE_ID, defaultState);
    }

    public static String getDefaultStateId(Context context){
        return getSecuredPreferences(context).getString(DEFAULT_STATE_ID, "");
    }

    public static void setLastUserDefValue(Context context, String userDefKey, String userDefValue){
        // Each user-defined field gets its own entry. For example, key "plate" with value "ABC" is
        // stored under "USERDEF_PERSISTplate".
        getSecuredPreferences(context).put(getLastUserDefValueKey(userDefKey), userDefValue);
    }

    public static String getLastUserDefValue(Context context, String key){
        // Returns "" when nothing was stored for that field suffix.
        return getSecuredPreferences(context).getString(getLastUserDefValueKey(key), "");
    }

    private static String getLastUserDefValueKey(String key) {
        // Joins the prefix and suffix with no separator. A null key gives "USERDEF_PERSISTnull".
        // No other key constant in this class begins with this prefix, so derived keys do not
        // overlap them.
        return USERDEF_PERSIST+ key;
    }

	public static void setCurrentLocale(Context context, String currentLanguage) {
		getSecuredPreferences(context).put(CURRENT_LOCALE, currentLanguage);
	}

	public static String getCurrentLocale(Context context, String defaultValue) {
		// The caller supplies the fallback, so different callers may see different results before
		// a locale is saved.
		return getSecuredPreferences(context).getString(CURRENT_LOCALE, defaultValue);
	}

	public static void setChalkingEnabled(Context context, String chalking){
		// Chalking is stored as the caller's text, and the getter treats only "1" as enabled.
		getSecuredPreferences(context).put(CHALKING_ENABLED, chalking);
	}

	public static Boolean getChalkingEnabled(Context context){
		// Defaults to "0". Only the exact text "1" yields true, so a stored "true" reads as false.
		return (getSecuredPreferences(context).getString(CHALKING_ENABLED, "0")).equals("1");
	}

	public static void setOperatorFares(Context context, String fares){
		// Fares are stored as raw text under a lowercase private key.
		getSecuredPreferences(context).put(FARES, fares);
	}

	public static String getOperatorFares(Context context){
		return getSecuredPreferences(context).getString(FARES, null);
	}

    public static void setNfcSessionEnabled(Context context, Boolean nfcSessionEnabled) {
        // Same Boolean pattern as the other flags: a null argument is stored as "null" and reads
        // back as false.
        getSecuredPreferences(context).put(NFC_SESSION_ENABLED, String.valueOf(nfcSessionEnabled));
    }

    public static Boolean getNfcSessionEnabled(Context context) {
        return Boolean.valueOf(getSecuredPreferences(context).getString(NFC_SESSION_ENABLED, String.valueOf(false)));
    }

    public static void setBluetoothSessionEnabled(Context context, Boolean bluetoothSessionEnabled) {
        getSecuredPreferences(context).put(BLUETOOTH_SESSION_ENABLED, String.valueOf(bluetoothSessionEnabled));
    }

    public static Boolean getBluetoothSessionEnabled(Context context) {
        return Boolean.valueOf(getSecuredPreferences(context)
                .getString(BLUETOOTH_SESSION_ENABLED, String.valueOf(false)));
    }

	public static String getCameraFlashSettings(Context context) {
		// The flash settings JSON is returned unparsed, and is null when never saved.
		return getSecuredPreferences(context).getString(FLASH_SETTINGS, null);
	}

	public static void setCameraFlashSettings(Context context, String flashJson) {
		getSecuredPreferences(context).put(FLASH_SETTINGS, flashJson);
	}

	// Stores the last permit update per operator, replacing any previous entry for the current operator
	public static void setLastPermitUpdate (Context context, String update) {

		// The outer try catches everything, including JSON errors from malformed entries. On any
		// failure nothing is written, so the previously stored array stays as it was.
		try {

			// The operator id is read once, so the new entry and the match below use the same
			// value.
			String currentOperator = getOperatorId(context);

            JSONArray datetimes;

			// An empty string means the array was never written or the store was cleared. In that
			// case the code starts from an empty array rather than parsing.
			if (getLastPermitUpdateJSON(context).isEmpty()) { // If there is no JSONArray yet, create it
				datetimes = new JSONArray();
				
			} else {
				try {
					// If the stored text is not a JSON array, it is replaced by an empty one.
					// Entries for every other operator are then lost when this write completes.
					datetimes = new JSONArray(getLastPermitUpdateJSON(context));						
				} catch(JSONException jsone) {
					PLog.e(TAG, "Exception thrown because datetimes wasn't a JSONArray, setting to empty JSONArray");
					datetimes = new JSONArray();
				}				
			}
			

            // Each array element has the shape {"operator_id": id, "last_update": update}, and
            // getLastPermitUpdate reads that shape back.
            JSONObject dateTime = new JSONObject();

			dateTime.put("operator_id", currentOperator);
            dateTime.put("last_update", update);

            // Set previous data remover index to -1, not found yet
            int removeIndex = -1;

            // Stops at the first match, so at most one old entry is dropped per call. An element
            // without operator_id makes getString throw, and nothing is saved.
            for(int i = 0; i < datetimes.length(); i++) {
                JSONObject previousDateTime = datetimes.getJSONObject(i);
                if (previousDateTime.getString("operator_id").equals(currentOperator)) { // Found previous entry, remove it
                    removeIndex = i;
                    break;
                }
            }

            if (removeIndex != -1) { // If we have to remove previous entry, do so
                // Builds a new array that skips removeIndex. Example: [{op 7},{op 9}] with current
                // operator 7 becomes [{op 9}], and then the new entry for 7 is appended.
                JSONArray cleanJSON = new JSONArray();

                // Copy all data except previous entry
                for(int i = 0; i < datetimes.length(); i++) {
                    if (i != removeIndex) cleanJSON.put(datetimes.get(i));
                }
                datetimes = cleanJSON;
			}
            // The new entry always goes last. The most recently updated operator ends up at the
            // end, and other entries keep their relative order.
            datetimes.put(dateTime); // Append new operator entry

			// The whole array is re-serialized and overwrites the previous text in one put.
			getSecuredPreferences(context).put(LAST_PERMIT_UPDATE, datetimes.toString());

		} catch(Exception e) {
			// Failures are logged at debug level and swallowed, so callers cannot tell that the
			// update was not stored.
			PLog.d(TAG, "Caught exception in ApplicationSettings.setLastPermitUpdate, not an issue - " + e.getMessage());
		}
	}
		
	// Return last permit update for current operator
	public static String getLastPermitUpdate(Context context) {
		
		try {
            // Is "" when nothing was ever stored. new JSONArray("") then throws, so that case goes
            // through the catch, is logged, and returns "".
            String datetimesJSON = getLastPermitUpdateJSON(context);
			String currentOperator = getOperatorId(context);

			JSONArray datetimes = new JSONArray(datetimesJSON); // We want this data to throw exceptions if it won't convert

			for(int i = 0; i < datetimes.length(); i++) {
				JSONObject dateTime = datetimes.getJSONObject(i);
				// The first entry whose operator_id matches wins. An element missing either key
				// throws and gives "".
				if (dateTime.getString("operator_id").equals(currentOperator)) {
					return dateTime.getString("last_update");
				}
			}
			// Returns "" when no entry exists for the current operator, the same result as for a
			// parse failure.
			return "";
		} catch(Exception e) {
			PLog.logException(TAG, e);
			return "";
		}
    }

    public static String getLastPermitUpdateJSON(Context context) {
        // Returns the raw stored array text, with "" as the default. setLastPermitUpdate relies on
        // that empty default to decide whether to parse.
        return getSecuredPreferences(context).getString(LAST_PERMIT_UPDATE, "");
	}

	public static void setPermittingEnabled(Context context, Boolean permitting) {
		getSecuredPreferences(context).put(ENABLE_PERMITTING, String.valueOf(permitting));
	}

	public static Boolean getPermittingEnabled(Context context) {
		// Permitting defaults to false. The global permitting check and permit marking below
		// default to true instead.
		return Boolean.valueOf(getSecuredPreferences(context).getString(ENABLE_PERMITTING, String.valueOf(false)));
	}

	public static void setGlobalPermittingCheck(Context context, Boolean globalPermittingCheck){
		getSecuredPreferences(context).put(ENABLE_GLOBAL_PERMITTING_CHECK, String.valueOf(globalPermittingCheck));
	}

	public static Boolean getGlobalPermittingCheck(Context context){
		return Boolean.valueOf(getSecuredPreferences(context).getString(ENABLE_GLOBAL_PERMITTING_CHECK, String.valueOf(true)));
	}

	public static void setPermitMarking(Context context, Boolean permitMarking){
		getSecuredPreferences(context).put(ENABLE_PERMIT_MARKING, String.valueOf(permitMarking));
	}

	public static Boolean getPermitMarking(Context context){
		return Boolean.valueOf(getSecuredPreferences(context).getString(ENABLE_PERMIT_MARKING, String.valueOf(true)));
	}

	public static Boolean getShowReissueOverlay(Context context) {
		// The reissue overlay defaults to shown, while SHOW_OVERLAY defaults to false.
		return Boolean.valueOf(getSecuredPreferences(context).getString(SHOW_REISSUE_OVERLAY, String.valueOf(true)));
	}

	public static void setShowReissueOverlay(Context context, Boolean showReissueOverlay) {
		getSecuredPreferences(context).put(SHOW_REISSUE_OVERLAY, String.valueOf(showReissueOverlay));
	}


	public static String getOfficerReportsEnabled(Context context) {
		// Returns the stored text with "0" as the default, not a Boolean. Callers decide which
		// texts mean enabled.
		return getSecuredPreferences(context).getString(OFFICER_REPORTS_ENABLED, "0");
	}

	public static void setOfficerReportsEnabled(Context context, String enabled) {
		getSecuredPreferences(context).put(OFFICER_REPORTS_ENABLED, enabled);
	}

    public static Boolean getRequireOfficerSignature(Context context) {
        // Defaults to false, so no officer signature is required until this flag is set to true.
        return Boolean.valueOf(getSecuredPreferences(context)
                .getString(REQUIRE_OFFICER_SIGNATURE, String.valueOf(false)));
    }

    public static void setRequireOfficerSignature(Context context, Boolean requireOfficerSignature) {
        getSecuredPreferences(context).put(REQUIRE_OFFICER_SIGNATURE,
                String.valueOf(requireOfficerSignature));
    }

	public static void setMonitoringScrollPositions(Context context, String monitoringScrollPosition) {
		// String.valueOf stores a null argument as "null". getMonitoringScrollPositions cannot
		// parse that as an object and returns an empty one.
		getSecuredPreferences(context).put(MONITORING_SCROLL_POSITION, String.valueOf(monitoringScrollPosition));
	}

	public static JSONObject getMonitoringScrollPositions(Context context) {
		try {
			// Defaults to "{}", so an absent entry parses to an empty object without reaching the
			// catch.
			String data = getSecuredPreferences(context).getString(MONITORING_SCROLL_POSITION, "{}");
			return new JSONObject(data);
		} catch (Exception e) {
			// Text that is not a JSON object is logged and replaced by a new empty object. Changes
			// to the returned object are not saved unless the caller writes them back.
			PLog.e(TAG, e);
			return new JSONObject();
		}
    }

	public static String getExternalCallback(Context context) {
		// Returns "" when no callback is stored. A null passed to setExternalCallback comes back
		// as the text "null".
		return getSecuredPreferences(context).getString(EXTERNAL_APP_CALLBACK, "");
	}

	public static void setExternalCallback(Context context, String externalCallback) {
		getSecuredPreferences(context).put(EXTERNAL_APP_CALLBACK, String.valueOf(externalCallback));
	}

	public static void setDeepLinkPrinterDcDialogShowing(Context context, boolean shown) {
		getSecuredPreferences(context).put(DEEP_LINK_PRINTER_DC_DIALOG_SHOWING, String.valueOf(shown));
	}

	public static boolean getDeepLinkPrinterDcDialogShowing(Context context) {
		// Boolean.parseBoolean gives true only for a case-insensitive "true", and false when the
		// key is absent.
		return Boolean.parseBoolean(getSecuredPreferences(context).getString(DEEP_LINK_PRINTER_DC_DIALOG_SHOWING, "false"));
	}

	public static String getZoneListFilter(Context context) {
		// The zone filter text is stored as given, with "" as the default.
		return getSecuredPreferences(context).getString(ZONE_LIST_FILTER, "");
	}

	public static void setZoneListFilter(Context context, String zoneFilter) {
		getSecuredPreferences(context).put(ZONE_LIST_FILTER, zoneFilter);
	}

	public static void setLastPrinterBatteryCheck(Context context, long printCheckTime) {
		// The check time is written as decimal text and read back as a long.
		getSecuredPreferences(context).put(LAST_PRINTER_BATTERY_CHECK, String.valueOf(printCheckTime));
	}

	public static long getLastPrinterBatteryCheck(Context context) {
		// Defaults to "0" when no check has been recorded.
		String lastCheck = getSecuredPreferences(context).getString(LAST_PRINTER_BATTERY_CHECK, "0");
		try {
			// Text that does not parse as a long falls to the catch and returns 0, the same as
			// never having checked.
			return Long.valueOf(lastCheck);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static JSONArray getVoidTypes(Context context) {
		try {
			// Defaults to "[]", so an absent entry parses to an empty array.
			String types = getSecuredPreferences(context).getString(VOID_TYPES, "[]");
			return new JSONArray(types);
		} catch (Exception e) {
			// Malformed text, or the "null" that setVoidTypes writes for a null argument, is
			// logged and gives an empty array.
			PLog.e(TAG, e);
			return new JSONArray();
		}
	}

	public static void setVoidTypes(Context context, String types) {
		getSecuredPreferences(context).put(VOID_TYPES, String.valueOf(types));
	}

	/**
	 * These constants are declared after the methods that use them. That is legal for static
	 * constants, and the order has no effect.
	 */
	private static final String LAST_PRINTER_BATTERY_CHECK = "LAST_PRINTER_BATTERY_CHECK";
	private static final String ZONE_LIST_FILTER = "ZONE_LIST_FILTER";
	protected static final String VOID_TYPES = "VOID_TYPES";
	protected static final String SUBDOMAIN = "SUBDOMAIN";

	private static final String DATA_DOG_API_KEY = "DATA_DOG_API_KEY" ;

	public static String getDataDogApiKey(Context context){
		// Stored like every other entry and returned as "" when absent.
		return getSecuredPreferences(context).getString(DATA_DOG_API_KEY, "");
	}

	public static void setDataDogApiKey(Context context, String apiKey){
		getSecuredPreferences(context).put(DATA_DOG_API_KEY, apiKey);
	}

	public static String getOperatorName(Context context){
		// Defaults to "", whereas getOperatorPrintName defaults to null, so callers need different
		// empty checks for the two names.
		return getSecuredPreferences(context).getString(OPERATOR_NAME, "");
	}

	public static void setOperatorName(Context context, String operatorName){
		getSecuredPreferences(context).put(OPERATOR_NAME, operatorName);
	}
	//endregion
}
