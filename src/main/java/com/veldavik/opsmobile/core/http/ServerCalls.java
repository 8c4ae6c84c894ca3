/*
 * Builds and sends the app's form-encoded POST requests to five back-end services: operator, park
 * monitor, ticketing, permits and alerts. When an instance is created it reads the app's server
 * mode once, and initUrls fills a base URL for each service plus a channel-name prefix. Each
 * request method appends an endpoint-name constant to one of those bases, fills a RequestParams,
 * and passes the URL, params, the shared responseHandler and a caller tag to PassportRestClient.
 * Most methods first call responseHandler.setCall with a CallType, so the handler holds whichever
 * call type was set last on this instance. The nested constant classes name server modes, status
 * codes and JSON keys for code that reads the replies.
 */
package com.veldavik.opsmobile.core.http;

import com.veldavik.opsmobile.core.IJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.common.ChalkingMark;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.utils.PlayStoreUtils;
import com.veldavik.opsmobile.core.utils.localconfig.DebugConfig;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Every request method returns void, so any outcome has to come back through the responseHandler
 * given to PassportRestClient. One instance shares a single handler across all of its requests.
 */
public class ServerCalls {

    public static final String TAG = "Ticketing";
    /**
     * Multipart content type used only by uploadDB for the raw database bytes.
     */
    private static String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    /**
     * Android market URI that opens the store page for the app's package id.
     */
    public static String MARKET_DOWNLOAD_URL = "market://details?id=com.veldavik.opsmobile";

    /**
     * Endpoint names, appended directly to a base URL that already ends in a slash. Constant names
     * do not always match their paths: OUTSTANDING_TICKETS is getopenviolations, UPDATE_PERMITS is
     * getpermitupdates and PARKING_FREQUENCY is getlpnfrequency. Look them up by value when
     * matching a request to a server route.
     */
    public static final String ADD_LPN = "addlicenseplate";
    public static final String ADD_VIOLATION_NOTE = "addviolationnote";
    public static final String APP_RELEASE = "apprelease";
    public static final String CHECKIN = "checkin";
    public static final String CHECKIN_LPN = "checkinlpn";
    public static final String CHECKOUT = "checkout";
    public static final String CREATE_TICKET_IDS = "createticketids";
    public static final String DELETE_LPR_VIOLATION = "deletelprviolation";
    public static final String GET_DYNAMIC_ADJUSTMENT = "getdynamicadjustment";
    public static final String GET_EXTERNAL_INFORMATION = "getexternalinformation";
    public static final String GET_LAST_SAVED_SPACE_ADDRESS = "getlastsavedspaceaddress";
    public static final String GET_LPR_VIOLATION = "getlprviolation";
    public static final String GET_LPR_VIOLATION_IMAGES = "getlprviolationimages";
    public static final String GET_USERDEF_AUTOPOPULATE = "getuserdefautopopulate";
    public static final String GET_USER_SIGNATURE_URL = "getofficersignatureurl";
    public static final String GET_VEHICLE_INFO = "getvehicleinfo";
    public static final String GET_WHITELIST = "getwhitelist";
    /**
     * Sent by login as the "interface" field to identify the calling client type.
     */
    public static final String INTERFACE = "app";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    /**
     * This endpoint-name constant is "licenseplatenumber", but the request methods here send
     * plates under JSONKeys.LPN, which is "lpn". The two are not interchangeable.
     */
    public static final String LPN = "licenseplatenumber";
    public static final String LPN_LOOK_UP = "lpnlookup";
    public static final String MARK_PERMIT = "markpermit";
    public static final String MARK_VEHICLE = "markvehicle";
    public static final String MARK_VEHICLE_SIGHTING = "markvehiclesighting";
    public static final String OPERATOR_ZONE = "operator_zones";
    public static final String OUTSTANDING_TICKETS = "getopenviolations";
    public static final String PARKING_FREQUENCY = "getlpnfrequency";
    public static final String PRE_ISSUANCE_CHECK = "preissuancecheck";
    public static final String SCOFFLAW_CHECK = "checkscofflaw";
    public static final String SEND_PANIC_ALERT = "sendpanicalert";
    public static final String SPACES = "getspaces";
    public static final String UNMARK_PERMIT = "unmarkpermit";
    public static final String UPDATE_PERMITS = "getpermitupdates";
    public static final String UPDATE_TICKET = "updateticket";
    public static final String UPLOAD_USER_SIGNATURE = "uploadofficersignature";
    public static final String VEHICLES = "getvehicles";

    /**
     * Per-instance base URLs, filled by initUrls in both constructors. Each one ends with "/" (in
     * DEVELOPMENT, as long as the configured host adds nothing after it), so an endpoint name can
     * be appended straight on. They stay empty only if initUrls throws.
     */
    private String OPERATOR_API_URL = "";
    private String PARK_MONITOR_API_URL = "";
    private String TICKETING_API_URL = "";
    private String PERMIT_API_URL = "";
    private String ALERTS_API_URL = "";
    /**
     * Prefix that getPubnubChannelName joins to a merchant id. It carries the _STAGING suffix only
     * in STAGING mode.
     */
    private String PUBNUB_CHANNEL_NAME_STRING = "";
    /**
     * The one handler every request on this instance reports to. Most methods call setCall on it,
     * and updateTicketWithDataStore also calls setDataStore on it. Because the call type is stored
     * here and not per request, issuing two requests in a row leaves only the second CallType on
     * the handler.
     */
    protected PJsonHttpResponseHandler responseHandler;

    /**
     * Leaves responseHandler null. Every request method passes it to PassportRestClient, and most
     * call setCall on it, so it must be assigned before any request is made. initUrls still runs
     * and throws for an unknown server mode.
     */
    public ServerCalls() {
        initUrls(TicketingApp.getInstance().getServerMode());
    }

    /**
     * Stores the handler before resolving URLs. An unknown server mode makes initUrls throw, so
     * construction fails with no usable instance.
     */
    public ServerCalls(PJsonHttpResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        initUrls(TicketingApp.getInstance().getServerMode());
    }

    /**
     * Wraps a plain IJsonHttpResponseHandler in a CommonJsonHttpResponseHandler, giving it the
     * PJsonHttpResponseHandler type this class needs.
     */
    public static ServerCalls makeCommonInstance(IJsonHttpResponseHandler handler) {
        return new ServerCalls(new CommonJsonHttpResponseHandler(handler));
    }

    /**
     * Labels set on the handler through setCall before a request is posted, so the handler can
     * tell which kind of reply it is processing.
     */
    public enum CallType {
        PRE_ISSUANCE_CHECK, GETSPACES, GETVEHICLES, REFRESH, CHECK_IN, CHECK_OUT,
        ADD_LPN, OPEN_TICKET_IDS, UPDATE_TICKET, UPLOAD_COORDS, UPLOAD_EVENT_COORDS, GET_VEHICLE_INFO,
        GET_EXTERNAL_INFORMATION, GET_OUTSTANDING_TICKETS, UPLOAD_EVENT_IMAGE, CREATE_EVENT_TIDS,
        UPDATE_EVENT_TIDS, GET_RESERVATION_DETAILS, CHECKIN_RESERVATION, CHECKIN_LPN,
        PARKING_FREQUENCY, SCOFFLAW_CHECK, MARK_VEHICLE, MARK_VEHICLE_SIGHTING, LOGOUT,
        GET_USERDEF_AUTOPOPULATE, MARK_PERMIT, UNMARK_PERMIT, GET_LPR_VIOLATION_IMAGES,
        GET_LPR_VIOLATION, DELETE_LPR_VIOLATION
    }

    /**
     * Integer codes compared in initUrls. They are not in region order: STAGING is 2 and
     * DEVELOPMENT is 3, between the US and CA production codes. Any value outside 1 to 5 makes
     * initUrls throw.
     */
    public class ServerModes {

        public static final int PRODUCTION_US = 1;
        public static final int STAGING = 2;
        public static final int DEVELOPMENT = 3;
        public static final int PRODUCTION_CA = 4;
        public static final int PRODUCTION_UK = 5;
    }

    /**
     * Numeric status codes for interpreting replies. None of them is referenced in this class.
     */
    public class StatusCodes {

        public static final int SUCCESS = 200;
        public static final int NOT_FOUND = 404;
        public static final int SPACE_ERROR = 102;
        public static final int UNAUTHORIZED = 401;
    }

    /**
     * Literal values that may appear inside JSON replies, as opposed to the key names in JSONKeys.
     */
    public class JSONValues {

        public static final String EVENTS = "events";
        public static final String ACTIVE = "active";
        public static final String PRIVILEGES = "privileges";
        public static final String VIOLATIONS = "violations";
    }

    /**
     * Key names for request fields and reply JSON. Several constants share a string: ACTIVE and
     * ACTIVE_PERMITS are both "active", ID and PERMIT_ID are both "id", LPN is "lpn" while
     * LICENSE_PLATE_NUMBER is "licenseplatenumber". Changing one constant's value therefore does
     * not change the others, even where they name the same wire key.
     */
    public class JSONKeys {

        public static final String ACCURACY = "accuracy";
        public static final String ACTIVE = "active";
        public static final String ACTIVELPN = "activelpn";
        public static final String ACTIVE_PERMITS = "active";
        public static final String ALLOWED = "allowed";
        public static final String ALLOW_PERMIT_PARKING = "allowpermitparking";
        public static final String ALLOW_VIOLATION = "allow_violation";
        public static final String ALLOW_VOID_PRIVILEGE = "app_void_ticket";
        public static final String BLUETOOTH_SESSION_ENABLED = "bluetooth_session_enabled";
        public static final String CALL_FOR_AUTOPOPULATE = "call_for_autopopulate";
        public static final String CHALKING = "chalking";
        public static final String CODE = "code";
        public static final String COLOR = "color";
        public static final String COLORS = "colors";
        public static final String COMMON_NOTES = "commonnotes";
        public static final String COORDS = "coords";
        public static final String COORD_ID = "coord_id";
        public static final String CUSTOM_TICKET_NUMBERING = "custom_ticket_numbering";
        public static final String DATA = "data";
        public static final String DATE = "date";
        public static final String DATECREATED = "datecreated";
        public static final String DATE_FORMAT = "date_format";
        public static final String DEFAULT_STATE_ID = "default_state_id";
        public static final String DEFAULT_VIOLATIONTYPE_ID = "default_violationtype_id";
        public static final String DELETED_LPR_VIOLATION = "deleted";
        public static final String DISPLAY_NAME = "displayname";
        public static final String DYNAMIC_ADJUSTMENT_AMOUNT = "amount";
        public static final String DYNAMIC_ADJUSTMENT_NOTE = "note";
        public static final String ENABLE_CASH_CHECKIN = "enablecashcheckin";
        public static final String ENABLE_CHALKING_STEM_POSITION = "enable_chalking_stem_position";
        public static final String ENABLE_FUZZY_MATCHING = "enable_fuzzy_matching_opsmanmobile";
        public static final String ENABLE_GLOBAL_PERMIT_MONITORING = "enable_global_permitting_check";
        public static final String ENABLE_PERMIT_MARKING = "enable_permit_marking";
        public static final String ENABLE_PERMIT_MONITORING = "enable_enforcement_opsmanmobile";
        public static final String ENABLE_WHITELIST_PHANTOM_TICKETS = "enable_whitelist_phantom_tickets";
        public static final String ENTRY_TIME = "entrytime";
        public static final String ERROR_CODE = "errorcode";
        public static final String EVENT_RECEIPT_MODE = "eventReceiptMode";
        public static final String EVENT_TYPES = "eventtypes";
        public static final String EVENT_TYPE_ID = "eventtype_id";
        public static final String EXIT_TIME = "exittime";
        public static final String EXPIRATION_TIME_IN_SECS = "expirationtimeinsecs";
        public static final String FARES = "fares";
        public static final String FEE_IN_CENTS = "feeincents";
        public static final String FILE_HASH = "hash";
        public static final String FORCE_LOGOFF_TIME = "forcelogofftime";
        public static final String FREQUENCY = "frequency";
        public static final String FULL_NAME = "full_name";
        public static final String FUZZY_CHARACTER_MAPPINGS = "fuzzy_character_mappings_opsmanmobile";
        public static final String GLOBAL_MONITORING = "globalmonitoring";
        public static final String HARD_TIMEOUT_ENABLED = "hard_timeout_message_opsmanmobile";
        public static final String HAS_ALPHA_SPACES = "has_alpha_spaces";
        public static final String HIT = "hit";
        public static final String ID = "id";
        public static final String IMAGES = "images";
        public static final String INFO = "info";
        public static final String INSTRUCTIONS = "instructions";
        public static final String INTERNAL_CITATION_NUMBER = "internalcitationumber";
        public static final String INTERNAL_NOTES = "internalnotes";
        public static final String INTERNAL_SPACE_ID = "internalspaceid";
        public static final String IS_DATE = "is_date";
        public static final String IS_DROPDOWN = "is_dropdown";
        public static final String IS_INT = "is_int";
        public static final String IS_STREET = "is_street";
        public static final String IS_VIOLATION = "is_violation";
        public static final String KEY = "key";
        public static final String LABEL = "label";
        public static final String LABELS = "labels";
        public static final String LAST_EXIT_TIME = "lastexittime";
        public static final String LAST_SAVED_SPACE_ADDRESS = "lastsavedspaceaddress";
        public static final String LATITUDE = "latitude";
        public static final String LICENSE_PLATE_NUMBER = "licenseplatenumber";
        public static final String LOCALE = "locale";
        public static final String LOCATIONS_SPACES = "locations_spaces";
        public static final String LONGITUDE = "longitude";
        public static final String LPN = "lpn";
        public static final String LPN_LOOKUP_ENABLED = "lpn_lookup_enabled";
        public static final String LPR_ID = "lpr_id";
        public static final String LPR_VIOLATION_ID = "lpr_violation_id";
        public static final String MAKE = "make";
        public static final String MAKE_ID = "make_id";
        public static final String MAPPED_TO_ZONE_ID = "mapped_to_zone_id";
        public static final String MATCHED_PLATE = "matched_plate";
        public static final String MERCHANT_PASSWORD = "merchantpassword";
        public static final String MERCHANT_USERNAME = "merchantusername";
        public static final String MESSAGE = "message";
        public static final String METHOD = "method";
        public static final String MINVERSION = "minversion";
        public static final String MODELS = "models";
        public static final String MONITOR_SPACEBASED_ACTIVITY = "monitorspacebasedactiveonly";
        public static final String NAME = "name";
        public static final String NEW_LPR_VIOLATION = "new";
        public static final String NFC_SESSION_ENABLED = "nfc_session_enabled";
        public static final String NUMBER = "number";
        public static final String OBJECT_ID = "object_id";
        public static final String OCCUPIED = "occupied";
        public static final String OFFICER_CODE = "officer_code";
        public static final String OFFICER_REPORT_SETTINGS = "officer_report_settings";
        public static final String OFFICER_SIGNATURE_HASH = "signaturehash";
        public static final String OPERATOR_ID = "operator_id";
        public static final String OPERATOR_NAME = "operatorname";
        public static final String OPERATOR_SETTINGS = "operator_settings";
        public static final String ORDER = "order";
        public static final String PAGE = "page";
        public static final String PARKER_ENTRY_ID = "parkerentryid";
        public static final String PARKING_DURATION_IN_SECS = "parkingdurationinsecs";
        public static final String PARKING_ENABLED = "parking_enabled";
        public static final String PERMITS = "permits";
        public static final String PERMITS_LAST_UPDATED = "lastupdated";
        public static final String PERMITS_TOTAL = "totalupdates";
        public static final String PERMIT_DISPLAY = "display";
        public static final String PERMIT_END_DATE = "end_date";
        public static final String PERMIT_GRACE_TIME = "grace_time";
        public static final String PERMIT_ID = "id";
        public static final String PERMIT_ID_STRING = "permit_id";
        public static final String PERMIT_SEARCH = "search";
        public static final String PERMIT_START_DATE = "start_date";
        public static final String PERMIT_VEHICLE_ID = "vehicle_id";
        public static final String PERMIT_VEHICLE_LPN = "licenseplatenumber";
        public static final String PERMIT_ZONE_ID = "zone_id";
        public static final String PERSIST = "persist";
        public static final String PLATE_TYPES = "plate_types";
        public static final String PLATE_TYPE_ID = "plate_type_id";
        public static final String POPULATE_STREET_FROM_CHALKING = "populate_street_from_chalking";
        public static final String PRINT = "print";
        public static final String PRINT_CHALKING_INFO = "print_chalking_info";
        public static final String PUBNUB_CHANNEL_NAME = "pubnubchannelname";
        public static final String PUBNUB_LPR_VIOLATION = "lpr_violation";
        public static final String PUBNUB_PERMIT_CODE = "code";
        public static final String PUBNUB_PERMIT_DATA = "data";
        public static final String PUBNUB_PERMIT_ID = "permitid";
        public static final String PUBNUB_PERMIT_VEHICLE_ZONE_DATA = "vehicle_zone_permit_data";
        public static final String PUBNUB_PUBLISH_KEY = "pubnubpublishkey";
        public static final String PUBNUB_SUBSCRIBE_KEY = "pubnubsubscribekey";
        public static final String RATE_NAME = "ratename";
        public static final String REASON = "reason";
        public static final String REQUIRED = "required";
        public static final String REQUIRE_OFFICER_SIGNATURE = "require_officer_signature";
        public static final String SCOFFLAW = "scofflaw";
        public static final String SCOFFLAW_BOOT_AND_TOW = "scofflaw_boot_and_tow";
        public static final String SEARCHABLE = "searchable";
        public static final String SESSION_OM_KEY = "omsessiondata";
        /**
         * Abbreviated keys. getVehicleInfo(operator form) sends shortkeys=1. SHORT_VALUE and
         * SHORT_VEHICLE_ID are both "v", so their meaning depends on where the key is read.
         */
        public static final String SHORT_AUTOPOPULATE_VALUES = "apv";
        public static final String SHORT_ENTRY_TIME = "et";
        public static final String SHORT_EXIT_TIME = "xt";
        public static final String SHORT_EXPIRATION_TIME_IN_SECS = "ex";
        public static final String SHORT_KEY = "k";
        public static final String SHORT_LICENSE_PLATE_NUMBER = "n";
        public static final String SHORT_PARKER_ENTRY_ID = "pe";
        public static final String SHORT_RATE_NAME = "r";
        public static final String SHORT_SCOFFLAW_HIT = "h";
        public static final String SHORT_STATEABB = "s";
        public static final String SHORT_VALUE = "v";
        public static final String SHORT_VEHICLE_ID = "v";
        public static final String SHORT_ZONE_ID = "zi";
        public static final String SHOW_LPR_SIDE_MENU_ITEM = "show_lpr_side_menu_item";
        public static final String SPACENUMBER = "spacenumber";
        public static final String SPACES = "spaces";
        public static final String SPACE_ID = "spaceid";
        public static final String STATEABB = "stateabbreviation";
        public static final String STATENAME_ID = "statename_id";
        public static final String STATES = "states";
        public static final String STATE_ABBR = "abbr";
        public static final String STATE_ABBREVIATION = "stateabbreviation";
        public static final String STATE_ID = "state_id";
        public static final String STATE_NAME = "name";
        public static final String STATUS = "status";
        public static final String STORE_VERSION = "store_version";
        public static final String STREETS = "streets";
        public static final String STRICT = "strict";
        public static final String SUMMARY = "summary";
        public static final String TABS = "tabs";
        public static final String TAG = "tag";
        public static final String TICKET_FORMAT = "ticket_format";
        public static final String TICKET_ID = "ticket_id";
        public static final String TIME = "time";
        public static final String TIME_LIMITS = "time_limits";
        public static final String TITLE = "title";
        public static final String TRANSIT_ENABLED = "transit_enabled";
        public static final String URL = "url";
        public static final String USERDEF = "userdef";
        public static final String USERDEF_DEFAULT_CURRENT_YEAR = "default_current_year";
        public static final String USERDEF_EDITABLE = "editable";
        public static final String USER_ID = "user_id";
        public static final String VALUES = "values";
        public static final String VEHICLES = "vehicles";
        public static final String VEHICLE_ID = "vehicleid";
        public static final String VEHICLE_INFO = "vehicle_info";
        public static final String VEHICLE_TYPE = "vehicle_type";
        public static final String VEHICLE_TYPES = "vehicle_types";
        public static final String VIOLATIONS_NUMBER = "violations_number";
        public static final String VIOLATIONS_WEB_URL = "violations_web_url";
        public static final String VIOLATION_TYPES = "violation_types";
        public static final String VIOLATION_WHITELIST_NOTE = "note";
        public static final String VISIBLE_ISSUANCE = "issuance_visible";
        public static final String VISIBLE_ON_OPSMANMOBILE = "visible_on_opsman_mobile";
        public static final String VISIBLE_OPSMANMOBILE = "visible_opsmanmobile";
        public static final String VOID_TYPES = "void_types_omm";
        public static final String WHITELABEL_STRINGS_DATA = "whitelabel_strings_data";
        public static final String WHITELIST_STATE_ABBR = "state_abbr";
        public static final String WIDGET_NAME = "widgetname";
        public static final String WRITTEN_LPR_VIOLATION = "written";
        public static final String ZONEID = "zoneid";
        public static final String ZONES = "zones";
        public static final String ZONETYPE_ID = "zonetype_id";
        public static final String ZONE_ID = "zone_id";
        public static final String ZONE_NAME = "zonename";
        public static final String ZONE_NUMBER = "zonenumber";
    }

    /**
     * Selects all five base URLs and the channel prefix in one switch, so every field is set
     * together for a given mode. Example: mode 2 (STAGING) gives TICKETING_API_URL = the staging
     * host's violations_index.php/ and a prefix ending in _STAGING.
     */
    private void initUrls(int serverMode) {
        switch (serverMode) {
            // The three production regions differ only in host; the path and channel prefix are
            // the same.
            case ServerModes.PRODUCTION_US:
                OPERATOR_API_URL = "https://api-us.example/apps/v7/server/opmgmt/api/index.php/";
                PARK_MONITOR_API_URL = "https://api-us.example/apps/v7/server/opmgmt/api/parkmonitor_index.php/";
                TICKETING_API_URL = "https://api-us.example/apps/v7/server/opmgmt/api/violations_index.php/";
                PERMIT_API_URL = "https://api-us.example/apps/v7/server/opmgmt/api/permits_index.php/";
                ALERTS_API_URL = "https://api-us.example/apps/v7/server/opmgmt/api/alerts_index.php/";
                PUBNUB_CHANNEL_NAME_STRING = "PRO_ZONE_STATUS_CHN";
                break;
            case ServerModes.PRODUCTION_CA:
                OPERATOR_API_URL = "https://api-ca.example/apps/v7/server/opmgmt/api/index.php/";
                PARK_MONITOR_API_URL = "https://api-ca.example/apps/v7/server/opmgmt/api/parkmonitor_index.php/";
                TICKETING_API_URL = "https://api-ca.example/apps/v7/server/opmgmt/api/violations_index.php/";
                PERMIT_API_URL = "https://api-ca.example/apps/v7/server/opmgmt/api/permits_index.php/";
                ALERTS_API_URL = "https://api-ca.example/apps/v7/server/opmgmt/api/alerts_index.php/";
                PUBNUB_CHANNEL_NAME_STRING = "PRO_ZONE_STATUS_CHN";
                break;
            case ServerModes.PRODUCTION_UK:
                OPERATOR_API_URL = "https://api-eu.example/apps/v7/server/opmgmt/api/index.php/";
                PARK_MONITOR_API_URL = "https://api-eu.example/apps/v7/server/opmgmt/api/parkmonitor_index.php/";
                TICKETING_API_URL = "https://api-eu.example/apps/v7/server/opmgmt/api/violations_index.php/";
                PERMIT_API_URL = "https://api-eu.example/apps/v7/server/opmgmt/api/permits_index.php/";
                ALERTS_API_URL = "https://api-eu.example/apps/v7/server/opmgmt/api/alerts_index.php/";
                PUBNUB_CHANNEL_NAME_STRING = "PRO_ZONE_STATUS_CHN";
                break;
            case ServerModes.STAGING:
                OPERATOR_API_URL = "https://mobile.staging.example/server/opmgmt/api/index.php/";
                PARK_MONITOR_API_URL = "https://mobile.staging.example/server/opmgmt/api/parkmonitor_index.php/";
                TICKETING_API_URL = "https://mobile.staging.example/server/opmgmt/api/violations_index.php/";
                PERMIT_API_URL = "https://mobile.staging.example/server/opmgmt/api/permits_index.php/";
                ALERTS_API_URL = "https://mobile.staging.example/server/opmgmt/api/alerts_index.php/";
                PUBNUB_CHANNEL_NAME_STRING = "PRO_ZONE_STATUS_CHN_STAGING";
                break;
            // The host comes from DebugConfig and is used with nothing added in front, so it must
            // already include its scheme. Paths here leave out the /apps/v7/server segment used by
            // the production hosts.
            case ServerModes.DEVELOPMENT:
                String hostName = DebugConfig.getInstance().getHostName();
                OPERATOR_API_URL = hostName + "/opmgmt/api/index.php/";
                PARK_MONITOR_API_URL = hostName + "/opmgmt/api/parkmonitor_index.php/";
                TICKETING_API_URL = hostName + "/opmgmt/api/violations_index.php/";
                PERMIT_API_URL = hostName + "/opmgmt/api/permits_index.php/";
                ALERTS_API_URL = hostName + "/opmgmt/api/alerts_index.php/";
                PUBNUB_CHANNEL_NAME_STRING = "PRO_ZONE_STATUS_CHN";
                break;
            // Any mode other than the five ServerModes values stops construction with an unchecked
            // exception.
            default:
                throw new RuntimeException("serverMode not defined");
        }
    }

    /**
     * Plain concatenation with no separator. With the production prefix, merchant "42" gives
     * "PRO_ZONE_STATUS_CHN42", and a null merchantId appends the text "null".
     */
    public String getPubnubChannelName(String merchantId) {
        return PUBNUB_CHANNEL_NAME_STRING + merchantId;
    }

    /**
     * Get the list of spaces for a zone.
     *
     * @param operatorId
     * @param operatorUserId
     * @param zoneId
     * @param tag
     */
    public void refreshSpaces(String operatorId, String operatorUserId, String zoneId, String tag) {
        // Same request as getSpaces. Only the call type differs, so the handler can treat a
        // refresh apart from a first load. The null space number means no spaceid field is sent.
        responseHandler.setCall(CallType.REFRESH);
        getSpaceInfo(operatorId, operatorUserId, zoneId, tag, null);
    }

    /**
     * Get the list of spaces for a zone.
     *
     * @param operatorId
     * @param operatorUserId
     * @param zoneId
     * @param tag
     * @param spaceNumber
     */
    public void getSpaces(String operatorId, String operatorUserId, String zoneId, String tag, String spaceNumber) {
        // When spaceNumber is non-empty, the request is narrowed to that single space through the
        // spaceid field.
        responseHandler.setCall(CallType.GETSPACES);
        getSpaceInfo(operatorId, operatorUserId, zoneId, tag, spaceNumber);
    }

    /**
     * Get 'n' ticket IDs from server
     *
     * @param numberOfIds
     * @param operatorId
     * @param operatorUserId
     * @param tag
     */
    public void createTicketIds(String numberOfIds, String operatorId, String operatorUserId, String tag) {
        // numberOfIds is sent as a string under "number". How many ids come back is decided by the
        // server's reply.
        responseHandler.setCall(CallType.OPEN_TICKET_IDS);
        // Ticket ids come from the ticketing service, not the operator service.
        String apiUrl = TICKETING_API_URL + CREATE_TICKET_IDS;
        RequestParams params = new RequestParams();
        params.put(JSONKeys.NUMBER, numberOfIds);
        params.put("operatorid", operatorId);
        params.put("operatoruserid", operatorUserId);
        PassportRestClient.post(apiUrl, params, responseHandler, tag);
    }

    /**
     * Sets no call type, so the handler sees whichever CallType was set last on this instance.
     */
    public void getZones(String operatorId, String tag) {
        String apiUrl = OPERATOR_API_URL + OPERATOR_ZONE;
        RequestParams params = new RequestParams();
        params.put(JSONKeys.OPERATOR_ID, operatorId);
        PassportRestClient.post(apiUrl, params, responseHandler, tag);
    }

    /*
     * Get the list of spaces for a zone.
	 */
    public void getSpaceInfo(String operatorId, String operatorUserId, String zoneId, String tag, String spaceNumber) {
        // Sets no call type itself. Callers either go through refreshSpaces or getSpaces, or set
        // one beforehand.
        String apiUrl = OPERATOR_API_URL + SPACES;
        RequestParams params = new RequestParams();
        // The field spellings are exactly what this endpoint receives: "operatorid" and
        // "operatoruser_id", while other endpoints use "operator_id" or "operatoruserid". Keep
        // each method's spellings as they are.
        params.put("operatorid", operatorId);
        params.put("operatoruser_id", operatorUserId);
        params.put(JSONKeys.ZONEID, zoneId);
        params.put("log", "1");
        // Sends the current epoch time in milliseconds with each call.
        params.put("called_millisecond", new Date().getTime());
        // A null or empty space number leaves the field out entirely instead of sending an empty
        // value.
        if (null != spaceNumber && !spaceNumber.isEmpty()) {
            params.put(JSONKeys.SPACE_ID, spaceNumber);
        }
        PassportRestClient.post(apiUrl, params, responseHandler, tag);
    }

    /*
     * Get the list of vehicles for a zone.
	 */
    public void getVehicles(String operatorId, String operatorUserId,
                            String zoneId, String tag, String lpn) {
        // Tags the handler, then reuses the untagged vehicle request below.
        responseHandler.setCall(CallType.GETVEHICLES);
        getVehicleInfo(operatorId, operatorUserId, zoneId, tag, lpn);
    }

    /*
    * Get the list of vehicles for a zone, without setting the responseHandler call type.
	 */
    public void getVehicleInfo(String operatorId, String operatorUserId, String zoneId, String tag, String lpn) {
        // Operator-service overload of getVehicleInfo. It is told apart from the ticketing
        // overload only by its five String parameters, so calling the wrong arity reaches a
        // different endpoint.
        String requestURL = OPERATOR_API_URL
                + VEHICLES;
        RequestParams params = new RequestParams();
        params.put("operatorid", operatorId);
        params.put("operatoruser_id", operatorUserId);
        params.put(JSONKeys.ZONEID, zoneId);
        // Asks the server for the abbreviated reply keys (the SHORT_ constants in JSONKeys).
        params.put("shortkeys", "1");
        params.put("log", "1");
        params.put("called_millisecond", new Date().getTime());

        // As with spaces, a null or empty plate leaves out the lpn filter and asks for the whole
        // zone.
        if (null != lpn && !lpn.isEmpty()) {
            params.put(JSONKeys.LPN, lpn);
        }
        PassportRestClient.post(requestURL, params, responseHandler, tag);
    }

    /*
     * logs in the user.
	 */
    public void login(String username, String password, String domainname, String versionCode,
                      String lastLogin, String tag, String allowLocation, String locale) {
        // Sends credentials, device details and client flags in a single request. No call type is
        // set, so the handler keeps whatever was set last.
        String requestURL = OPERATOR_API_URL
                + LOGIN;
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        params.put("domainname", domainname);
        params.put("interface", INTERFACE);
        params.put("versioncode", versionCode);
        // Device description built by PlayStoreUtils, sent so the server can record the client
        // device.
        params.put("device", PlayStoreUtils.getDeviceInfo());
        // Fixed flags: gzip=1, and checkzonehasalphaspaces=1 further down, are sent on every login
        // regardless of the arguments.
        params.put("gzip", "1");
        params.put("lastlogin", lastLogin);
        params.put("gpsenabled", allowLocation);
        params.put("checkzonehasalphaspaces", "1");
        params.put(JSONKeys.LOCALE, locale);
        PassportRestClient.post(requestURL, params, responseHandler, tag);
    }

    /**
     * The session data is both the only form field and the request tag passed to
     * PassportRestClient.
     */
    public void logout(String omSessionData) {
        String requestUrl = OPERATOR_API_URL + LOGOUT;
        RequestParams params = new RequestParams();
        params.put(JSONKeys.SESSION_OM_KEY, omSessionData);
        // The call type is set after params are built but before the post, which is the ordering
        // that matters.
        responseHandler.setCall(CallType.LOGOUT);
        PassportRestClient.post(requestUrl, params, responseHandler, omSessionData);
    }

    /**
     * Plate, state, VIN and plate type together identify the vehicle whose open violations are
     * requested.
     */
    public void searchOutstandingTickets(String lpn, String operatorId, String userId, int stateId, String vin, String plateType, String tag) {
        responseHandler.setCall(CallType.GET_OUTSTANDING_TICKETS);
        String apiUrl = TICKETING_API_URL + OUTSTANDING_TICKETS;
        RequestParams params = new RequestParams();
        params.put(JSONKeys.LPN, lpn);
        // int fields are turned into strings by appending "", so state 0 is sent as "0" and not
        // left out.
        params.put(JSONKeys.STATE_ID, stateId + "");
        params.put(JSONKeys.OPERATOR_ID, operatorId);
        params.put("operatoruserid", userId);
        params.put(JSONKeys.PLATE_TYPE_ID, plateType);
        params.put("vin", vin);
        PassportRestClient.post(apiUrl, params, responseHandler, tag);
    }

    /**
     * Takes the same identifying fields as searchOutstandingTickets, but posts to checkscofflaw
     * with its own call type, so the two replies are handled differently.
     */
    public void checkForScoffLaw(String lpn, String operatorId, String userId, int stateId, String vin, String plateTypeId, String tag) {
        responseHandler.setCall(CallType.SCOFFLAW_CHECK);
        String apiUrl = TICKETING_API_URL + SCOFFLAW_CHECK;
        RequestParams params = new RequestParams();

        params.put(JSONKeys.LPN, lpn);
        params.put(JSONKeys.STATE_ID, stateId + "");
        params.put(JSONKeys.OPERATOR_ID, operatorId);
        params.put("operatoruserid", userId);
        params.put("vin", vin);
        params.put(JSONKeys.PLATE_TYPE_ID, plateTypeId);
        PassportRestClient.post(apiUrl, params, responseHandler, tag);
    }

    /**
     * Uses the park-monitor service. Note the key spellings "stateid" and "operatorid" here,
     * compared with "state_id" on the ticketing endpoints.
     */
    public void getParkingFrequencyForLpn(String lpn, String operatorId, int stateId, String plateTypeId, String tag) {
        responseHandler.setCall(CallType.PARKING_FREQUENCY);
        String baseUrl = PARK_MONITOR_API_URL + PARKING_FREQUENCY;
        RequestParams params = new RequestParams();
        params.put(JSONKeys.LPN, lpn);
        params.put("stateid", stateId + "");
        params.put("operatorid", operatorId);
        params.put(JSONKeys.PLATE_TYPE_ID, plateTypeId);
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * A single space id is sent under the plural "spaces" key, as in checkOut.
     */
    public void checkIn(String operatorUserId, String spaceId, String zoneId, String tag) {
        String baseUrl = PARK_MONITOR_API_URL + CHECKIN;
        RequestParams params = new RequestParams();
        params.put("operatoruserid", operatorUserId);
        params.put(JSONKeys.SPACES, spaceId);
        params.put(JSONKeys.ZONEID, zoneId);
        responseHandler.setCall(CallType.CHECK_IN);
        PassportRestClient.post(baseUrl, params, responseHandler,
                tag);
    }

    /**
     * The boolean is encoded as "1" or "0" under monitorspacebasedactiveonly.
     */
    public void checkOut(String operatorUserId, String spaceId, boolean monitorSpacebased, String tag) {
        String baseUrl = PARK_MONITOR_API_URL + CHECKOUT;
        RequestParams params = new RequestParams();
        params.put("operatoruserid", operatorUserId);
        params.put(JSONKeys.SPACES, spaceId);
        params.put(JSONKeys.MONITOR_SPACEBASED_ACTIVITY, (monitorSpacebased) ? "1" : "0");
        responseHandler.setCall(CallType.CHECK_OUT);
        PassportRestClient.post(baseUrl, params, responseHandler,
                tag);
    }

    /**
     * Unlike checkIn, the space is sent under "spaceid" and the plate under "lpn".
     */
    public void addLicensePlate(String operatorUserId, String spaceId, String zoneId, String licenseplate, String tag) {
        String baseUrl = PARK_MONITOR_API_URL + ADD_LPN;
        RequestParams params = new RequestParams();
        params.put("operatoruserid", operatorUserId);
        params.put(JSONKeys.SPACE_ID, spaceId);
        params.put(JSONKeys.ZONEID, zoneId);
        params.put(JSONKeys.LPN, licenseplate);
        responseHandler.setCall(CallType.ADD_LPN);
        PassportRestClient.post(baseUrl, params, responseHandler,
                tag);
    }

    /*
     * Sets the data store on the response handler, then updates the ticket.
	 */
    public void updateTicketWithDataStore(String dataStore, int ticketId, String operatorId,
                                          String operatorUserId, int violationId, int zoneId,
                                          String spaceNumber, String licenseplate, int makeId,
                                          int modelId, String notes, String internalNotes,
                                          int colorId, String isViolation, int licensePlateState,
                                          String creationDateString, String isVoided, String voidedMessage,
                                          String vin, String location, int plateTypeId, String userdef1_textbox_oms,
                                          String userdef2_textbox_oms, String userdef3_textbox_oms, String userdef4_dropdown_oms, String userdef5_dropdown_oms,
                                          String userdef6_dropdown_oms, String userdef7_date_oms, String userdef8_date_oms, String userdef9_checkmark_oms,
                                          String userdef10_checkmark_oms, int chalkingMarkId, int firstChalkingMarkId, int lprViolationId,
                                          int dynamicAdjustmentAmount, String dynamicAdjustmentNote, int voidTypeId, String tag) {
        // The data store is put on the shared handler before updateTicket sets the call type and
        // posts, so it is already in place when the request goes out.
        responseHandler.setDataStore(dataStore);
        updateTicket(ticketId, operatorId, operatorUserId, violationId, zoneId,
                spaceNumber, licenseplate, makeId, modelId, notes, internalNotes,
                colorId, isViolation, licensePlateState,
                creationDateString, isVoided, voidedMessage,
                vin, location, plateTypeId, userdef1_textbox_oms,
                userdef2_textbox_oms, userdef3_textbox_oms, userdef4_dropdown_oms, userdef5_dropdown_oms,
                userdef6_dropdown_oms, userdef7_date_oms, userdef8_date_oms, userdef9_checkmark_oms,
                userdef10_checkmark_oms, chalkingMarkId, firstChalkingMarkId, lprViolationId,
                dynamicAdjustmentAmount, dynamicAdjustmentNote, voidTypeId, tag);
    }

    /**
     * Posts the full ticket state in one request. Zero ids for color, make, model and plate type
     * are sent as empty strings, and a zero void type omits its field. Chalking, first-chalking
     * and LPR violation ids are always sent, including 0.
     */
    public void updateTicket(int ticketId, String operatorId, String operatorUserId, int violationId, int zoneId, String spaceNumber, String licenseplate, int makeId, int modelId,
                             String notes, String internalNotes, int colorId, String isViolation, int licensePlateState, String creationDateString, String isVoided,
                             String voidedMessage, String vin, String location, int plateTypeId, String userdef1_textbox_oms, String userdef2_textbox_oms, String userdef3_textbox_oms,
                             String userdef4_dropdown_oms, String userdef5_dropdown_oms, String userdef6_dropdown_oms, String userdef7_date_oms, String userdef8_date_oms, String userdef9_checkmark_oms,
                             String userdef10_checkmark_oms, int chalkingMarkId, int firstChalkingMarkId, int lprViolationId, int dynamicAdjustmentAmount,
                             String dynamicAdjustmentNote, int voidTypeId, String tag) {
        responseHandler.setCall(CallType.UPDATE_TICKET);
        String baseUrl = TICKETING_API_URL + UPDATE_TICKET;
        RequestParams params = new RequestParams();
        // Numeric ids become strings through + "". For example, ticketId 1234 is sent as "1234".
        params.put(JSONKeys.TICKET_ID, ticketId + "");
        params.put(JSONKeys.OPERATOR_ID, operatorId);
        params.put("operatoruserid", operatorUserId);
        params.put("violationtype_id", violationId + "");
        params.put(JSONKeys.ZONE_ID, zoneId + "");
        // spaceNumber is already a String; appending "" keeps its value unchanged.
        params.put("space_number", spaceNumber + "");
        params.put(JSONKeys.STATE_ID, licensePlateState + "");
        params.put("dynamic_adjust_note", dynamicAdjustmentNote);
        // Integer.toString gives the same text as + "", so an amount of 500 is sent as "500".
        params.put("dynamic_adjust_amount", Integer.toString(dynamicAdjustmentAmount));
        params.put(JSONKeys.LPN, licenseplate);
        params.put("voided", isVoided);
        params.put("voided_message", voidedMessage);
        params.put("vin", vin);
        params.put("location", location);
        // void_type_id is sent only when non-zero. If it is 0, the field is absent, not empty.
        if (voidTypeId != 0) {
            params.put("void_type_id", voidTypeId);
        }
        // Zero means no selection. Example: colorId 0 sends color_id="", colorId 7 sends "7".
        // Make, model and plate type below follow the same rule.
        if (colorId == 0) {
            params.put("color_id", "");
        } else {
            params.put("color_id", colorId + "");
        }
        if (makeId == 0) {
            params.put(JSONKeys.MAKE_ID, "");
        } else {
            params.put(JSONKeys.MAKE_ID, makeId + "");
        }
        if (modelId == 0) {
            params.put("model_id", "");
        } else {
            params.put("model_id", modelId + "");
        }
        if (plateTypeId == 0) {
            params.put(JSONKeys.PLATE_TYPE_ID, "");
        } else {
            params.put(JSONKeys.PLATE_TYPE_ID, plateTypeId + "");
        }
        params.put("notes", notes);
        params.put("internal_notes", internalNotes);
        params.put("isviolation", isViolation);
        params.put("creationdate", creationDateString);
        // These ints are put without conversion, so RequestParams receives them as numbers.
        params.put("chalking_mark_id", chalkingMarkId);
        params.put("first_chalking_mark_id", firstChalkingMarkId);
        params.put(JSONKeys.LPR_VIOLATION_ID, lprViolationId);
        // User-defined fields map positionally to userdef1 through userdef10. Swapping arguments
        // changes which slot the server stores them in.
        params.put("userdef1", userdef1_textbox_oms);
        params.put("userdef2", userdef2_textbox_oms);
        params.put("userdef3", userdef3_textbox_oms);
        params.put("userdef4", userdef4_dropdown_oms);
        params.put("userdef5", userdef5_dropdown_oms);
        params.put("userdef6", userdef6_dropdown_oms);
        params.put("userdef7", userdef7_date_oms);
        params.put("userdef8", userdef8_date_oms);
        params.put("userdef9", userdef9_checkmark_oms);
        params.put("userdef10", userdef10_checkmark_oms);

        PassportRestClient.post(baseUrl, params, responseHandler,
                tag);
    }

    /**
     * Ticketing-service overload with eight String parameters. It sets GET_VEHICLE_INFO, and its
     * stateId is already a string.
     */
    public void getVehicleInfo(String operatorId, String license_plate_number, String stateId, String vin, String plate_type, String zone_id, String enable_permitting, String tag) {
        responseHandler.setCall(CallType.GET_VEHICLE_INFO);
        String baseUrl = TICKETING_API_URL + GET_VEHICLE_INFO;
        RequestParams params = new RequestParams();
        params.put("operatorid", operatorId);
        params.put(JSONKeys.LPN, license_plate_number);
        params.put("vin", vin);
        params.put(JSONKeys.STATE_ID, stateId);
        params.put(JSONKeys.PLATE_TYPE_ID, plate_type);
        params.put(JSONKeys.ZONE_ID, zone_id);
        // The permitting flag is passed through as given, with no conversion.
        params.put("enable_permitting", enable_permitting);
        PassportRestClient.post(baseUrl, params,
                responseHandler, tag);
    }

    /**
     * Sends the state under the key "state", not "state_id" as getVehicleInfo does.
     */
    public void getExternalInformation(String operatorId, String license_plate_number, String stateId, String vin, String tag) {
        responseHandler.setCall(CallType.GET_EXTERNAL_INFORMATION);
        String baseUrl = TICKETING_API_URL + GET_EXTERNAL_INFORMATION;
        RequestParams params = new RequestParams();
        params.put("operatorid", operatorId);
        params.put(JSONKeys.LPN, license_plate_number);
        params.put("vin", vin);
        params.put("state", stateId);
        PassportRestClient.post(baseUrl, params,
                responseHandler, tag);
    }

    /**
     * The URL is fixed and does not depend on server mode. The tag is empty and no call type is
     * set, so the handler keeps the last CallType.
     */
    public void sendLogs(String data) {
        String apiUrl = "https://logs.example/apps/sandbox/sendlogs.php";
        RequestParams params = new RequestParams();
        params.put("message", data);
        params.put("id", "1");
        PassportRestClient.post(apiUrl, params, responseHandler, "");
    }

    /**
     * Posts to a fixed URL whatever the server mode. DBPath is used both as the multipart file
     * name and as a separate "filename" field.
     */
    public void uploadDB(byte[] bytes, String DBPath) {
        String apiUrl = "https://logs.example/apps/server/opmgmt/api/ticketingdatalogger/ticketdbupload.php";
        RequestParams params = new RequestParams();
        // Attaches the bytes as a file part with the application/octet-stream content type.
        params.put("uploadedfile", bytes, DBPath, CONTENT_TYPE_OCTET_STREAM);
        params.put("filename", DBPath);
        PassportRestClient.post(apiUrl, params, responseHandler, "");
    }

    /**
     * Checks a vehicle into a zone by plate instead of by space. The plate's state is sent under
     * "lpnstateid".
     */
    public void checkInLPN(String operatorUserId, String licenseplateNumber, String lpnState, String zoneId, String tag) {
        String baseUrl = PARK_MONITOR_API_URL + CHECKIN_LPN;
        responseHandler.setCall(CallType.CHECKIN_LPN);
        RequestParams params = new RequestParams();
        params.put("operatoruserid", operatorUserId);
        params.put(JSONKeys.ZONEID, zoneId);
        params.put(JSONKeys.LPN, licenseplateNumber);
        params.put("lpnstateid", lpnState);
        PassportRestClient.post(baseUrl, params,
                responseHandler, tag);
    }

    /**
     * Looks up an lpn.
     *
     * @param operatorUserId
     * @param licenseplateNumber
     * @param tag
     */
    public void lpnLookUp(String operatorUserId, String licenseplateNumber, String tag) {
        // No call type is set. The operator id field is spelled in camel case ("operatorUserId"),
        // unlike every other method here.
        String baseUrl = PARK_MONITOR_API_URL + LPN_LOOK_UP;
        RequestParams params = new RequestParams();
        params.put("operatorUserId", operatorUserId);
        params.put("lpn", licenseplateNumber);
        PassportRestClient.post(baseUrl, params,
                responseHandler, tag);
    }

    /**
     * Sends "operatorid" and "operatoruserid" alongside zone and space number. No call type is
     * set.
     */
    public void getLastSavedSpaceAddress(String operatorUserId, String operatorId, String zoneId, String spaceNumber, String tag) {
        String baseUrl = TICKETING_API_URL + GET_LAST_SAVED_SPACE_ADDRESS;
        RequestParams params = new RequestParams();
        params.put("operatoruserid", operatorUserId);
        params.put("operatorid", operatorId);
        params.put(JSONKeys.ZONEID, zoneId);
        params.put(JSONKeys.SPACENUMBER, spaceNumber);
        PassportRestClient.post(baseUrl, params,
                responseHandler, tag);
    }

    /**
     * Copies the chalking mark's fields into the request. Each getter followed by intValue() must
     * return a non-null object, otherwise building the params throws before anything is sent.
     */
    public void markVehicle(ChalkingMark chalkingMark, String operatorId, String operatorUserId, String tag) {
        responseHandler.setCall(CallType.MARK_VEHICLE);
        String baseUrl = TICKETING_API_URL + MARK_VEHICLE;
        RequestParams params = new RequestParams();
        params.put("operatoruser_id", operatorUserId);
        params.put(JSONKeys.OPERATOR_ID, operatorId);
        params.put("address_direction", chalkingMark.getAddressDirection());
        params.put("address_number", chalkingMark.getAddressNumber());
        params.put("address_street_id", chalkingMark.getAddressStreetId().intValue());
        params.put(JSONKeys.LPN, chalkingMark.getLPN());
        params.put("lpn_state_id", chalkingMark.getLPNStateId().intValue());
        params.put("time_limit_id", chalkingMark.getTimeLimitId().intValue());
        params.put("street_street_id", chalkingMark.getStreetStreetId().intValue());
        params.put("street_cross_street_1_id", chalkingMark.getStreetCrossStreet1Id().intValue());
        params.put("street_cross_street_2_id", chalkingMark.getStreetCrossStreet2Id().intValue());
        params.put(JSONKeys.ZONE_ID, chalkingMark.getZoneId().intValue());
        params.put("stem_position", chalkingMark.getStemPosition().intValue());
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * The caller builds params completely. This method only picks the URL and call type.
     */
    public void markvehiclesighting(RequestParams params, String tag) {
        responseHandler.setCall(CallType.MARK_VEHICLE_SIGHTING);
        String baseUrl = TICKETING_API_URL + MARK_VEHICLE_SIGHTING;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * As with markvehiclesighting, the params come from the caller unchanged.
     */
    public void preissuancecheck(RequestParams params, String tag) {
        responseHandler.setCall(CallType.PRE_ISSUANCE_CHECK);
        String baseUrl = TICKETING_API_URL + PRE_ISSUANCE_CHECK;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * Sends only the fixed apptype; the reply is interpreted by the handler. No call type is set.
     */
    public void checkAppRelease(String tag) {
        String baseUrl = OPERATOR_API_URL + APP_RELEASE;
        RequestParams params = new RequestParams();
        params.put("apptype", "opsmanmobile");
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * Caller-built params are posted as given. No call type is set.
     */
    public void addViolationNote(RequestParams params, String tag) {
        String baseUrl = TICKETING_API_URL + ADD_VIOLATION_NOTE;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * The only method that uses PassportRestClient.postWithoutChloe instead of post.
     */
    public void getPermitUpdates(RequestParams params, String tag) {
        String baseUrl = PERMIT_API_URL + UPDATE_PERMITS;
        PassportRestClient.postWithoutChloe(baseUrl, params, responseHandler, tag);
    }

    /**
     * userDef_num is sent as an int under userdef_key, identifying which user-defined field the
     * value belongs to.
     */
    public void getUserDefAutopopulate(String tag, String operatorId, int userDef_num, String userdef_value1, String zoneId, String spaceNumber, String violationTypeId) {
        String baseUrl = OPERATOR_API_URL + GET_USERDEF_AUTOPOPULATE;
        RequestParams params = new RequestParams();
        params.put("operatorid", operatorId);
        params.put("userdef_key", userDef_num);
        params.put("userdef_value", userdef_value1);
        params.put(JSONKeys.ZONE_ID, zoneId);
        params.put("space_number", spaceNumber);
        // A null violation type leaves the field out, while an empty string is still sent.
        if (null != violationTypeId) {
            params.put("violation_type_id", violationTypeId);
        }
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * Copies each map entry into the request as-is. An empty map posts a request with no form
     * fields.
     */
    public void markPermit(String tag, Map<String, String> paramsMap) {
        responseHandler.setCall(CallType.MARK_PERMIT);
        String baseUrl = PERMIT_API_URL + MARK_PERMIT;
        RequestParams params = new RequestParams();
        // Looks up each key's value with get while iterating the key set, so a null value is
        // passed to RequestParams as null.
        Set<String> enums = paramsMap.keySet();
        for (String tempEnum : enums) {
            params.put(tempEnum, paramsMap.get(tempEnum));
        }
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * Builds the request exactly as markPermit does but posts to unmarkpermit with its own call
     * type.
     */
    public void unmarkPermit(String tag, Map<String, String> paramsMap) {
        responseHandler.setCall(CallType.UNMARK_PERMIT);
        String baseUrl = PERMIT_API_URL + UNMARK_PERMIT;
        RequestParams params = new RequestParams();
        Set<String> enums = paramsMap.keySet();
        for (String tempEnum : enums) {
            params.put(tempEnum, paramsMap.get(tempEnum));
        }
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * Posts caller-built params to the ticketing service. No call type is set.
     */
    public void getWhitelist(RequestParams params, String tag) {
        String baseUrl = TICKETING_API_URL + GET_WHITELIST;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * Posts caller-built params to the ticketing service. No call type is set.
     */
    public void getDynamicAdjustment(RequestParams params, String tag) {
        String baseUrl = TICKETING_API_URL + GET_DYNAMIC_ADJUSTMENT;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * The caller supplies the params, including any file part. No call type is set.
     */
    public void uploadUserSignature(RequestParams params, String tag) {
        String baseUrl = TICKETING_API_URL + UPLOAD_USER_SIGNATURE;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    public void getUserSignatureURL(RequestParams params, String tag) {
        String baseUrl = TICKETING_API_URL + GET_USER_SIGNATURE_URL;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * The next three methods each set their own LPR call type before posting caller-built params.
     */
    public void getLprViolationImages(RequestParams params, String tag) {
        responseHandler.setCall(CallType.GET_LPR_VIOLATION_IMAGES);
        String baseUrl = TICKETING_API_URL + GET_LPR_VIOLATION_IMAGES;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    public void getLprViolation(RequestParams params, String tag) {
        responseHandler.setCall(CallType.GET_LPR_VIOLATION);
        String baseUrl = TICKETING_API_URL + GET_LPR_VIOLATION;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }


    /**
     * Uses the deletelprviolation endpoint with the DELETE_LPR_VIOLATION call type.
     */
    public void deleteLprViolation(RequestParams params, String tag) {
        responseHandler.setCall(CallType.DELETE_LPR_VIOLATION);
        String baseUrl = TICKETING_API_URL + DELETE_LPR_VIOLATION;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }

    /**
     * The only call to the alerts service. No call type is set, so the handler keeps the last
     * CallType set on this instance.
     */
    public void sendPanicAlert(RequestParams params, String tag) {
        String baseUrl = ALERTS_API_URL + SEND_PANIC_ALERT;
        PassportRestClient.post(baseUrl, params, responseHandler, tag);
    }
}
