/*
 * Turns settings stored as JSON text (states, zones, outstanding tickets, user-defined field
 * labels, vehicle makes, ticket image paths and the operator's receipt settings) into domain
 * objects or single values, and wraps several database lookups. Each database helper opens its own
 * PPDatabaseManager and closes it in a finally block, so no connection outlives a call. The
 * parsers log errors through PLog and do not rethrow them; the caller gets an empty or partial
 * list, null or a default instead. Single-item lookups such as getStateName and getZone parse the
 * whole setting again on every call. saveImagesForUpload appends entries to one stored JSON array,
 * and getImagesForTicketId filters that array by ticket id.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.ChalkingInfo;
import com.veldavik.opsmobile.core.common.DynamicAdjustment;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.LPRViolation;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.Ticket;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder of static helpers only; most methods take a Context so they can read
 * ApplicationSettings or open the database.
 */
public class TicketUtils {

	private static final String	TAG	= "TicketUtils";

	/**
	 * used to parse out app settings containing stringified JSON.  just makes
	 * parsing States easier to read.
	 */
	public static ArrayList<State> getStateList(Context context) {
		// Returned as it stands, so if parsing fails partway the caller still gets every state
		// read before the failing entry.
		ArrayList<State> stateList = new ArrayList<State>();
		try {
			JSONArray states = new JSONArray(ApplicationSettings.getStates(context));
			for (int i = 0; i < states.length(); i++) {
				JSONObject stateJSON = states.getJSONObject(i);
				int stateId = stateJSON.getInt("id");
				String name = stateJSON.getString("name");
				String abbr = stateJSON.getString("abbr");
				ArrayList<PlateType> plateTypeList = new ArrayList<PlateType>();

				// This inner try means a malformed plate type ends the plate types for this state
				// only; the state is still added with the plate types gathered so far.
				try {

					// A state without a "plate_types" key gets an empty plate type list rather
					// than null.
					if (stateJSON.has("plate_types")) {

						JSONArray plateTypes = stateJSON.getJSONArray("plate_types");

						for (int j = 0; j < plateTypes.length(); j++) {

							JSONObject plateTypeJSON = plateTypes.getJSONObject(j);

							int id = plateTypeJSON.getInt("id");
							int stateNameId = plateTypeJSON.getInt("statename_id");
							int order = plateTypeJSON.getInt("order");
							String plateTypeName = plateTypeJSON.getString("name");
							String code = plateTypeJSON.getString("code");

							PlateType plateType = new PlateType(id,
									stateNameId,
									order,
									plateTypeName,
									code);

							plateTypeList.add(plateType);

						}
					}
				} catch (JSONException e) {
					PLog.e(TAG, "Exception Creating Plate Types ", e);
				}

				State state = new State(stateId,
						name,
						abbr,
						plateTypeList);

				stateList.add(state);
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}
		return stateList;
	}

	/**
	 * used to parse out app settings containing stringified JSON.  just makes
	 * parsing Zones easier to read.
	 */
	public static ArrayList<Zone> getZoneList(Context context, boolean includeHidden) {
		ArrayList<Zone> zoneList = new ArrayList<>();
		try {
			String appSetting = ApplicationSettings.getOperatorLocations(context);
			// An empty or null setting returns a fresh empty list with only a warning, before
			// JSONArray parsing is tried.
			if (TextUtils.isEmpty(appSetting))
			{
				PLog.w(TAG, "App setting for operator locations is empty");
				return new ArrayList<>();
			}
			JSONArray jsonArr = new JSONArray(appSetting);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject zoneJson = jsonArr.getJSONObject(i);
				int zoneid = zoneJson.getInt("zoneid");
				int zonetypeid = zoneJson.getInt("zonetype_id");
				String zonename = zoneJson.getString("zonename");
				String zonenumber = zoneJson.getString("zonenumber");
				// These keys are optional: a missing mapped zone becomes 0, and missing visibility
				// flags become 1, so such zones count as visible.
				int mappedtozoneid = zoneJson.optInt("mapped_to_zone_id", 0);
				int visibleopsmanmobile = zoneJson.optInt("visible_opsmanmobile", 1);
				int issuanceVisible = zoneJson.optInt("issuance_visible", 1);

				// The filters run before the required keys below are read, so a hidden or
				// unsupported zone that lacks forcelogofftime and the other keys is skipped
				// instead of aborting the whole list.
				if (issuanceVisible == 0 && !includeHidden) continue;
				// Zones whose type Zone.isTypeSupported rejects are dropped even when
				// includeHidden is true.
				if (!Zone.isTypeSupported(zonetypeid)) continue;

				int forceLogoffTime = zoneJson.getInt("forcelogofftime");
				int enablecashcheckin = zoneJson.getInt("enablecashcheckin");
				int monitorspacebasedactiveonly = zoneJson.getInt("monitorspacebasedactiveonly");
				int defaultviolationtypeid = zoneJson.getInt("default_violationtype_id");

				boolean hasAlphaSpaces = zoneJson.getBoolean("has_alpha_spaces");
				// The fifth constructor argument is always the constant 0; it is not read from the
				// JSON.
				Zone zone = new Zone(zoneid,
						zonenumber,
						zonetypeid,
						enablecashcheckin,
						0,
						zonename,
						forceLogoffTime,
						monitorspacebasedactiveonly,
						defaultviolationtypeid,
						mappedtozoneid,
						hasAlphaSpaces,
						visibleopsmanmobile,
						issuanceVisible);
				zoneList.add(zone);
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}
		return zoneList;
	}

	public static ArrayList<Ticket> getOutStandingTickets(Context context) {
		ArrayList<Ticket> tickets = new ArrayList<>();
		String appSettingsJson = ApplicationSettings.getOutstandingTickets(context);
		// A null setting gives an empty list; JSON parsing runs only when a value is stored.
		if (appSettingsJson != null) {
			try {
				JSONArray jsonArr = new JSONArray(appSettingsJson);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject ticketJSON = jsonArr.getJSONObject(i);
					int id = ticketJSON.getInt("id");
					String lpn = ticketJSON.getString("lpn");
					String vin = ticketJSON.getString("vin");
					int state_id = ticketJSON.getInt("state_id");
					String spacenumber = ticketJSON.getString("spacenumber");
					int zone_id = ticketJSON.getInt("zone_id");
					String zoneType = ticketJSON.getString("zone");
					int violationId = ticketJSON.getInt("violationtype_id");
					int make_id = ticketJSON.getInt("make_id");
					// A JSON null reads back from getString as the text "null", and getInt would
					// throw on it, so such a model id is turned into 0 first.
					int model_id = ticketJSON.getString("model_id").equals("null") ? 0 : ticketJSON.getInt("model_id");
					int color_id = ticketJSON.getInt("color_id");
					String vmake = ticketJSON.getString("vmake");
					String vmodel = ticketJSON.getString("vmodel");
					String vcolor = ticketJSON.getString("vcolor");
					String officerNotes = ticketJSON.getString("officer_notes");

					// Notes stored as JSON null become an empty string rather than the text
					// "null".
					officerNotes = officerNotes.equals("null") ? "" : officerNotes;
					String info = "";
					String location = null;
					// Location is optional and stays null when the key is absent.
					if (ticketJSON.has("location")) {
						location = ticketJSON.getString("location");
					}
					int operatorId = ticketJSON.getInt("operator_id");
					String userdef1 = ticketJSON.getString("userdef1");
					String userdef2 = ticketJSON.getString("userdef2");
					String userdef3 = ticketJSON.getString("userdef3");
					String userdef4 = ticketJSON.getString("userdef4");
					String userdef5 = ticketJSON.getString("userdef5");
					// Plate type id and name use the same "null" check, giving 0 and ""
					// respectively.
					int plateTypeId = ticketJSON.getString("plate_type_id").equals("null") ? 0 : ticketJSON.getInt("plate_type_id");
					String plateTypeName = ticketJSON.getString("plate_type_name").equals("null")
							? ""
							: ticketJSON.getString("plate_type_name");
					String ticketNumber = ticketJSON.getString("violation_number");
					int isViolation= ticketJSON.getInt("isviolation");
					String dateStarMillis = ticketJSON.getString("date_utc");
					// The single-letter H, m and s fields accept both padded and unpadded values,
					// and the UTC zone makes the parsed instant independent of the device's time
					// zone. A new formatter is built for each ticket.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));

					// violation_type is a required nested object. All its fields are read as
					// strings, so a missing key throws and ends the whole ticket loop.
					JSONObject violType = ticketJSON.getJSONObject("violation_type");
					ViolationType violationType = ViolationType.createViolationType(
							violType.getString("id"),
							violType.getString("feeincents"),
							violType.getString("dueindays"),
							violType.getString("name"),
							violType.getString("conveniencefeeincents"),
							violType.getString("deleted"),
							violType.getString("order"),
							violType.getString("feescheduleitems"),
							violType.getString("chalkingdefault"),
							violType.getString("statutecode"),
							violType.getString("lastsecondsessioncheck"),
							violType.getString("doesprint"),
							violType.getString("cale_discount_eligible")
					);
					// A ParseException here is caught below and ends the loop; earlier tickets are
					// kept.
					Date date = format.parse(dateStarMillis);
					PLog.i("Outstanding Ticket # " + id + " | Date: " + date.toString());

					// The date goes in as epoch milliseconds converted to a string. The literal ""
					// and 0 arguments fill constructor fields that this setting does not carry.
					Ticket ticket = new Ticket(id,
							lpn,
							state_id,
							spacenumber,
							zone_id,
							violationId,
							make_id,
							model_id,
							color_id,
							vmake,
							vmodel,
							vcolor,
							officerNotes,
							"",
							"",
							isViolation,
							0,
							info,
							date.getTime() + "",
							vin,
							location,
							operatorId,
							plateTypeId,
							plateTypeName,
							userdef1,
							userdef2,
							userdef3,
							userdef4,
							userdef5,
							"", "", "",
							"", "", 0, 0, 0, zoneType,
					"", 0, 0, "", 0);

					// The ticket number and violation type are not constructor arguments, so they
					// are set afterwards, and every ticket from this setting is flagged as synced.
					ticket.setTicketNumber(ticketNumber);
					ticket.setViolationType(violationType);
					ticket.isSynced = true;
					tickets.add(ticket);
				}
			} catch (Exception e) {
				PLog.logException(TAG, e);
			}
		}
		return tickets;
	}

	/**
	 * Returns the label of the first entry whose "key" equals key, or "" when nothing matches or
	 * the setting cannot be parsed.
	 */
	public static String getUserDefLabel(int key, Context context) {
		String result = "";
		try {
			JSONArray userDefs = new JSONArray(ApplicationSettings.getUserDef(context));
			if (userDefs.length() > 0) {
				for (int i = 0; i < userDefs.length(); i++) {
					JSONObject userDef = userDefs.getJSONObject(i);
					int userDefKey = userDef.getInt("key");
					if (userDefKey == key) {
						result = userDef.getString("label");
						break;
					}
				}
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}
		return result;
	}

	/**
	 * Parses the whole state setting on each call and returns State.toString() of the first state
	 * with this id, or null when none matches.
	 */
	public static String getStateName(final Context context, final int stateId) {
		String name = null;
		ArrayList<State> states = TicketUtils.getStateList(context);
		for (int i = 0; i < states.size(); i++) {
			State state = states.get(i);
			if (stateId == state.getId()) {
				name = state.toString();
				break;
			}
		}
		return name;
	}

	/**
	 * Same scan as getStateName, but returns the abbreviation; the result is null when the id is
	 * unknown.
	 */
	public static String getStateAbbr(final Context context, final int stateId) {
		String abbr = null;
		ArrayList<State> states = TicketUtils.getStateList(context);
		for (int i = 0; i < states.size(); i++) {
			State state = states.get(i);
			if (stateId == state.getId()) {
				abbr = state.getAbbr();
				break;
			}
		}
		return abbr;
	}

	/**
	 * Passes includeHidden true so zones hidden from issuance can still be found by id; a zone
	 * with an unsupported type is still absent, and the result is then null.
	 */
	public static Zone getZone(final Context mContext, int id) {
		Zone zone = null;
		ArrayList<Zone> zones = TicketUtils.getZoneList(mContext, true);
		for (int i = 0; i < zones.size(); i++) {
			Zone currZone = zones.get(i);

			if (id == currZone.getId()) {
				zone = currZone;
				break;
			}
		}
		return zone;
	}

	/**
	 * On success the argument is replaced by the database result. If opening or querying fails,
	 * the list passed in is returned unchanged, so it acts as a fallback. The manager is closed in
	 * finally in both cases.
	 */
	public static ArrayList<ViolationType> getViolationTypeList(Context context, ArrayList<ViolationType> violationTypes)
	{
		PPDatabaseManager dbMgr = null;
		try {
			dbMgr = new PPDatabaseManager(context);
			violationTypes = dbMgr.getViolationTypes(true);
		} catch (Exception e)
		{
			PLog.logException(TAG, e);
		} finally
		{
			if (dbMgr != null)
			{
				dbMgr.close();
			}
		}
        return violationTypes;
    }

    /**
     * Ids are kept as strings and parsed for each comparison. A non-numeric id throws
     * NumberFormatException to the caller, because nothing here catches it. The result is null
     * when no id matches.
     */
    public static ViolationType getViolationType(int id, ArrayList<ViolationType> types) {
        ViolationType result = null;
        for (int i = 0; i < types.size(); i++) {
            ViolationType type = types.get(i);
            if (Integer.parseInt(type.getId()) == id) {
                result = type;
                break;

            }
        }
        return result;
    }

	/**
	 * For each image, appends an object {id, images: URI text, datecreated} to the stored array,
	 * then writes the whole array back. An empty list writes nothing and still returns true; false
	 * means an exception, such as a null list or an unparsable stored value.
	 */
	public static boolean saveImagesForUpload(Context context, int ticketId, ArrayList<ImageHolder> imageHolders) {
		String ticketImagePaths = ApplicationSettings.getTicketImagePaths(context);
		PLog.i(TAG, "Saving images for upload");
		try {
			if (imageHolders.size() > 0) {
				JSONArray ticketImages;

				// With no stored value yet, a new array is started, so earlier entries for other
				// tickets are kept whenever a value exists.
				if (ticketImagePaths != null) {
					ticketImages = new JSONArray(ticketImagePaths);
				} else {
					ticketImages = new JSONArray();
				}

				for (int i = 0; i < imageHolders.size(); i++) {
					JSONObject imageJson = new JSONObject();
					imageJson.put("id", ticketId);
					imageJson.put("images", imageHolders.get(i).getUri().toString());
					imageJson.put("datecreated", ViewUtils.getCurrentTimeDBFormat());
					ticketImages.put(imageJson);
				}

				PLog.i(TAG, "Saving Ticketing Image URIs to ApplicationSettings.");
				ApplicationSettings.setTicketImagePaths(context, ticketImages.toString());
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
			return false;
		}

		return true;
	}

	/**
	 * Collects the "images" URI of every stored entry with this ticket id, in stored order.
	 * Duplicates are kept, and a malformed entry stops the scan with the paths found so far.
	 */
	public static ArrayList<String> getImagesForTicketId(Context context, int ticketId) {
		String ticketImagePaths = ApplicationSettings.getTicketImagePaths(context);
		ArrayList<String> imagePaths = new ArrayList<String>();
		if (ticketImagePaths != null) {
			try {
				JSONArray ticketImages = new JSONArray(ticketImagePaths);
				JSONObject imageJSON;
				for (int i = 0; i < ticketImages.length(); i++) {
					imageJSON = ticketImages.getJSONObject(i);
					int currTicketId = imageJSON.getInt("id");
					if (currTicketId == ticketId) {
						imagePaths.add(imageJSON.getString("images"));
					}
				}
			} catch (Exception e) {
				PLog.logException(TAG, e);
			}
		}
		return imagePaths;
	}

    /**
     * Make ids are compared as text, so makeId 12 matches an entry whose id is "12" or the number
     * 12. The result is 0 when no entry matches or parsing fails.
     */
    public static int getVehicleTypeFromMakeId(Context mContext, int makeId) {
        int vehicleType = 0;
        try {
            JSONArray makeList = new JSONArray(ApplicationSettings.getMake(mContext));
            for (int i = 0; i < makeList.length(); i++) {
                JSONObject makeJson = makeList.getJSONObject(i);
                String currMakeId = makeJson.getString("id");
                int currVehType = makeJson.getInt("vehicle_type");
                if (currMakeId.equals("" + makeId)) {
                    vehicleType = currVehType;
                    break;
                }

            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
        return vehicleType;
    }

	/**
	 * Id 0 is passed for the new record. A save failure is only logged, and the caller is not
	 * told.
	 */
	public static void saveChalkingInfo(Context context, int operatorId, int zoneId, String lpn, String stringDate, int violationId, String spaceNumber) {
		PPDatabaseManager dbManager = null;
		try {
			dbManager = new PPDatabaseManager(context);
			dbManager.saveChalkingInfo(new ChalkingInfo(0, operatorId, zoneId, lpn, stringDate, violationId, spaceNumber));
		} catch (Exception e) {
			PLog.logException(TAG, e);
		} finally {
			if (dbManager != null) {
				dbManager.close();
			}
		}
	}

	/**
	 * The result is null when the lookup throws, and also whenever the database manager itself
	 * returns null.
	 */
	public static ChalkingInfo getChalkingInfo(Context context, int zoneId) {
		ChalkingInfo info = null;
		PPDatabaseManager dbManager = null;
		try {
			dbManager = new PPDatabaseManager(context);
			info = dbManager.getChalkingInfo(zoneId);
		} catch (Exception e) {
			PLog.logException(TAG, e);
		} finally {
			if (dbManager != null) {
				dbManager.close();
			}
		}
		return info;

	}

	/**
	 * Key names inside the ticketing_receipt object. The getters below use literal strings equal
	 * to some of these constants.
	 */
	public static final String TICKETING_RECEIPT_FOOTER = "footer";
	public static final String TICKETING_RECEIPT_HEADER = "header";
	public static final String TICKETING_RECEIPT_PRINT_HEADER = "print_header";
	public static final String TICKETING_RECEIPT_PRINT_FOOTER = "print_footer";
	public static final String TICKETING_RECEIPT_ADVANCE_TO_QUEUE_COUNT = "advance_to_queue_count";
	public static final String TICKETING_RECEIPT_FEED_AFTER_LAST_QUEUE_MARK = "feed_after_last_queue_mark";
	public static final String TICKETING_RECEIPT_TEAR_OFF_ADJUSTMENT = "tear_off_adjustment";
	public static final String TICKETING_RECEIPT_PRINT_ZPL_IMAGE = "print_zpl_image";
	public static final String TICKETING_RECEIPT_PAPER_WIDTH = "paper_width";
	public static final String TICKETING_RECEIPT_TOTAL_LENGTH = "total_length";
	public static final String TICKETING_RECEIPT_PRINT_MAKE = "print_make_on_violation";
	public static final String TICKETING_RECEIPT_PRINT_MODEL = "print_model_on_violation";
	public static final String TICKETING_RECEIPT_PRINT_VIN = "print_vin";
	public static final String TICKETING_RECEIPT_PRINT_OFFICER = "print_officer";
	public static final String TICKETING_RECEIPT_PRINT_SPACES = "print_spaces";
	public static final String TICKETING_RECEIPT_PRINT_NOTES = "print_notes";
	public static final String TICKETING_RECEIPT_BARCODE_TYPE = "barcode_type";
	public static final String TICKETING_RECEIPT_BARCODE = "barcode";
	public static final String TICKETING_RECEIPT_DEBUG = "debug";
	public static final String TICKETING_RECEIPT_CHARACTERS_PER_LINE = "characters_per_line";
	public static final String TICKETING_RECEIPT_PRINT_THICK_HORIZONTAL_BARS = "print_thick_horizontal_bars";
	public static final String TICKETING_RECEIPT_PRINT_SPACE_NUMBER = "print_space_number";
	public static final String TICKETING_RECEIPT_PRINT_IMAGE_AVAILABLE_ONLINE = "print_image_available_online";
	public static final String TICKETING_RECEIPT_BLACK_MARK = "black_mark";
	public static final String TICKETING_RECEIPT_POST_BLACK_MARK_SPACE = "post_black_mark_space";
	public static final String TICKETING_RECEIPT_DISABLE_PRINTER_HEARTBEAT = "disable_printer_heartbeat";
	public static final String TICKETING_RECEIPT_LARGE_PRINT_VIOLATION_TYPE = "large_print_violation_type";
	public static final String TICKETING_RECEIPT_PRINT_HOTRIZONTAL_BARS = "print_horizontal_bars";
	public static final String TICKETING_RECEIPT_CONNECTED_THREAD_FREQUENCY_IN_SECONDS_NEW = "connected_thread_frequency_in_seconds_new";
	public static final String TICKETING_RECEIPT_MARK_ON_BACK = "mark_on_back";

	/**
	 * ticketing_receipt is itself stored as JSON text inside the operator settings, so it is
	 * parsed a second time. The result is null when the key is absent, empty, the text "null" or
	 * unparsable, and each receipt getter below treats null as "use the default".
	 */
	public static JSONObject getTicketingReceiptOperatorSetting(Context context) {

		JSONObject ticketingReceiptSetting = null;
		String operatorSettings = ApplicationSettings.getOperatorSettings(context);
		if (operatorSettings != null) {
			try {
				JSONObject operatorSettingsJSON = new JSONObject(operatorSettings);
				if (operatorSettingsJSON.has("ticketing_receipt")) {
					String string = operatorSettingsJSON.getString("ticketing_receipt");
					if (string != null && !string.isEmpty() && !string.equals("null")) {
						ticketingReceiptSetting = new JSONObject(string);
					}
				}
			} catch (Exception e) {
				PLog.logException(TAG, e);
			}
		}
		return ticketingReceiptSetting;
	}

	/**
	 * The numeric id is passed to the database lookup as its decimal string, for example 5 becomes
	 * "5".
	 */
	public static DynamicAdjustment getDynamicAdjustment(Context context, int adjustmentId) {
		PPDatabaseManager dbManager = null;
		DynamicAdjustment dynamicAdjustment = null;
		try {
			dbManager = new PPDatabaseManager(context);
			dynamicAdjustment = dbManager.getDynamicAdjustment(String.valueOf(adjustmentId));
		} catch (Exception e) {
			PLog.logException(TAG, e);
		} finally {
			if (dbManager != null) {
				dbManager.close();
			}
		}
		return dynamicAdjustment;

	}

	/**
	 * Missing or malformed white-label data is replaced by an empty JSON object, so the lookup
	 * still runs, with defaultValue supplied for keys that are not found.
	 */
	private static String getWhiteListString(Context context, String key, String defaultValue) {
		JSONObject whiteLabelData;
		try {
			whiteLabelData = new JSONObject(ApplicationSettings.getWhiteLabelStrings(context));
		} catch (JSONException | NullPointerException e) {
			PLog.e(TAG, e);
			whiteLabelData = new JSONObject();
		}
		WhiteLabelStringUtils whiteLabelStringUtils = new WhiteLabelStringUtils(whiteLabelData);
		return whiteLabelStringUtils.getWhiteLabelOrDefaultString(key, defaultValue);
	}

	/**
	 * When the operator asks for it, the image count is formatted into the string resource, for
	 * example 3 fills the placeholder with "3"; otherwise the white-label text, or the built-in
	 * text, is used.
	 */
	public static String getImageSectionString(Context context, int numberOfImages) {

		if (OperatorSetting.shouldPrintImageCountOnTicket(context)) {
			return String.format(context.getString(R.string.num_images_on_file), Integer.toString(numberOfImages));
		} else {
			return getWhiteListString(context, "hd_image_avail_online", context.getString(R.string.hd_image_avail_online));
		}
	}

	public static boolean isBlackMarkTicket(Context context) {
		JSONObject ticketingReceiptSetting = TicketUtils.getTicketingReceiptOperatorSetting(context);
		// optBoolean gives false when the key is missing or not a boolean, so a ticket is a
		// black-mark ticket only when the setting is explicitly true.
		return ticketingReceiptSetting != null && ticketingReceiptSetting.optBoolean("black_mark");
	}

	public static int getHeaderSpace(Context context) {
		JSONObject ticketingReceiptSetting = TicketUtils.getTicketingReceiptOperatorSetting(context);
		// The header space is 0 when there are no settings or no key; optInt also yields 0 for a
		// value it cannot read as a number.
		if (ticketingReceiptSetting != null && ticketingReceiptSetting.has("header")) {
			return ticketingReceiptSetting.optInt("header");
		}
		return 0;
	}

	public static int getPostBMSpace(Context context) {
		JSONObject ticketingReceiptSetting = TicketUtils.getTicketingReceiptOperatorSetting(context);
		// Same rule as getHeaderSpace: the value defaults to 0.
		if (ticketingReceiptSetting != null && ticketingReceiptSetting.has("post_black_mark_space")) {
			return ticketingReceiptSetting.optInt("post_black_mark_space");
		}
		return 0;
	}

	public static boolean getPrinterHeartbeatDisabled(Context context) {
		JSONObject ticketingReceiptSetting = TicketUtils.getTicketingReceiptOperatorSetting(context);
		// The heartbeat counts as disabled only when the key is present and true.
		if (ticketingReceiptSetting != null && ticketingReceiptSetting.has("disable_printer_heartbeat")) {
			return ticketingReceiptSetting.optBoolean("disable_printer_heartbeat");
		}
		return false;
	}

	public static ArrayList<LPRViolation> getLPRViolations(Context context) {
		// Delegates with a null plate, which is passed on unchanged to the database query.
		return getLPRViolations(context, null);
	}

	/**
	 * The operator id comes from the settings. The rows are copied into a list created here, so a
	 * failure returns an empty list, never null.
	 */
	public static ArrayList<LPRViolation> getLPRViolations(Context context, String lpn) {
		ArrayList<LPRViolation> violations = new ArrayList<>();
		PPDatabaseManager dbManager = null;
		try {
			dbManager = new PPDatabaseManager(context);
			String opId = ApplicationSettings.getOperatorId(context);
			violations.addAll(dbManager.getLPRViolation(opId, lpn));
		} catch (Exception e) {
			PLog.logException(TAG, e);
		} finally {
			if (dbManager != null) {
				dbManager.close();
			}
		}
		return violations;
	}

	public static int getLPRViolationCount(Context context) {
		// The count loads the full violation list just to take its size.
		return getLPRViolations(context).size();
	}

	public static boolean getPrintHorizontalBars(Context context) {
		JSONObject ticketingReceiptSetting = TicketUtils.getTicketingReceiptOperatorSetting(context);
		// Unlike the other receipt getters, this one defaults to true when there are no settings
		// or no key.
		if (ticketingReceiptSetting != null && ticketingReceiptSetting.has("print_horizontal_bars")) {
			return ticketingReceiptSetting.optBoolean("print_horizontal_bars");
		}
		return true;
	}

	/**
	 * check to make sure min images has been met
	 */
	public static boolean doesTicketHaveMinPictures(Context context, ArrayList<ImageHolder> images) {
		// if minimum pics for issuance is 0, operator does not have this requirement
		int minPics = 0;

		minPics = OperatorSetting.getMinPicsForIssuance(context);
		if (minPics == 0) {
			return true;
		}

		// For example, a minimum of 3 with 2 images returns false, while 3 or more images return
		// true.
		if (images.size() < OperatorSetting.getMinPicsForIssuance(context)) {
			return false;
		}
		return true;
	}

	/**
	 * warn operator that more images should be added if min images not met
	 */
	public static void addMoreImagesToast(Context context) {
		// The message shows the operator's required image count, read again from the setting.
		ViewUtils.Toast(context, String.format(context.getString(R.string.min_images_not_met),
				Integer.toString(OperatorSetting.getMinPicsForIssuance(context))), Toast.LENGTH_LONG);
	}


	/**
	 * Joins the base URL and a fragment query: base "host" with ids "7" and "3" gives
	 * "host/#results?violationid=7&operatorid=3". A URL already ending in "/" gets no second
	 * slash, and the ids are appended without encoding. A null url throws on endsWith.
	 */
	public static String makeCitationUrl(
			final String url,
			final String violationId,
			final String operatorId)
	{
		final StringBuilder citationFinal = new StringBuilder();
		citationFinal.append(url);

		if (!url.endsWith("/")) {
			citationFinal.append("/");
		}

		citationFinal
				.append("#results?violationid=").append(violationId)
				.append("&operatorid=").append(operatorId);

		return citationFinal.toString();
	}
}
