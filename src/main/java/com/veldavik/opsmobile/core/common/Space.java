/*
 * Space represents a parking space, built from positional values or from a server JSON object. It
 * tracks active status, the seconds left (expirationTime), occupancy and a matched plate. The
 * caller counts the remaining time down with reduceExpirationTimeByInterval. toString and
 * expandedString turn the state into list text, and the time getters re-format the stored MySQL
 * datetime strings through ViewUtils.
 */
package com.veldavik.opsmobile.core.common;

import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Space {
	/**
	 * Default matched plate when none is known. NO_MATCH is the value toString checks to show an
	 * occupied space with an unknown plate.
	 */
	public static String NA = "NA";
	public static String NO_MATCH = "NONE";
	private int id;
	private String number;
	private String internalspaceid = "";
	private int zoneId;
	private String activelpn;
	public String exitTime;
	public String lastExitTime;
	public String entryTime;
	private String matchedPlate;

	public static final int FREE = 0;
	public static final String FREE_DISP = " Free";
	public static final int OCCUPIED = 1;
	public static final String OCCUPIED_DISP = " Occupied";
	public static final int UNKNOWN = -1;
	public static final String UNKNOWN_DISP = " Unknown";

	/**
	 * Takes FREE (0), OCCUPIED (1) or UNKNOWN (-1).
	 */
	private int occupancy = UNKNOWN;

	public static final String ACTIVE = "active";
	public static final String ACTIVE_DISP = "Active";
	public static final String INACTIVE = "inactive";
	public static final String INACTIVE_DISP = "Inactive";
	
	public boolean isActive;
	public boolean isExpanded = false;
	public boolean isChecked = false;

	/**
	 * Seconds remaining. It is set only for active spaces and never goes below 0 when reduced.
	 */
	private int expirationTime = 0;
	public static final String TAG = "Space";

	public Space(int id, String number, String status, String expirationTime, String activelpn, int zoneId, String exitTime, String entryTime, String lastExitTime,
			int occupancy, String plate) {

		this.id = id;
		this.number = number;
		this.zoneId = zoneId;
		// Don't set activelpn if "false"
		if (!("false").equals(activelpn)) {
			this.activelpn = activelpn;
		}
		// A null status throws here. A status that is neither "active" nor "inactive" leaves
		// isActive false and expirationTime 0. Only active spaces parse expirationTime, and a
		// non-numeric value throws NumberFormatException.
		if (status.equals(INACTIVE)) {
			isActive = false;
		} else if (status.equals(ACTIVE)) {
			isActive = true;
			this.expirationTime = Integer.parseInt(expirationTime);
		}
		setZoneId(zoneId);
		this.exitTime = exitTime;
		this.entryTime = entryTime;
		this.lastExitTime = lastExitTime;
		this.occupancy = occupancy;
		this.matchedPlate = plate;
	}

	public Space(int id, String number, String status, String expirationTime, String activelpn, int zoneId, String exitTime, String entryTime, String lastExitTime) {
		// Used when the source has no occupancy or plate data: occupancy becomes UNKNOWN and the
		// plate becomes NA.
		this(id, number, status, expirationTime, activelpn, zoneId, exitTime, entryTime, lastExitTime, UNKNOWN, NA);
	}

	/**
	 * The keys id, zone_id, expirationtimeinsecs, status, activelpn and number are required, and a
	 * missing one throws JSONException. The time keys and internalspaceid default to an empty
	 * string.
	 */
	public Space(JSONObject obj) throws JSONException {
		int id = obj.getInt("id");
		int zoneId = obj.getInt("zone_id");
		String expirationtime = obj.getString("expirationtimeinsecs");
		String status = obj.getString("status");
		String activelpn = obj.getString("activelpn");
		String number = obj.getString("number");
		String internalspaceid = obj.has("internalspaceid") ? obj.getString("internalspaceid") : "";
		String exittime = obj.has("exittime") ? obj.getString("exittime") : "";
		String lastexittime = obj.has("lastexittime") ? obj.getString("lastexittime") : "";
		String entrytime = obj.has("entrytime") ? obj.getString("entrytime") : "";

		this.id = id;
		this.number = number;
		this.zoneId = zoneId;
		this.setInternalspaceid(internalspaceid);

		// Don't set activelpn if "false"
		if (!("false").equals(activelpn)) {
			this.activelpn = activelpn;
		}

		if (status.equals(INACTIVE)) {
			isActive = false;
		} else if (status.equals(ACTIVE)) {
			isActive = true;
			this.expirationTime = Integer.parseInt(expirationtime);
		}

		setZoneId(zoneId);
		this.exitTime = exittime;
		this.entryTime = entrytime;
		this.lastExitTime = lastexittime;

		if (obj.has("occupied")) {
			// The occupancy flag is read as a string and parsed, so a non-numeric value throws
			// NumberFormatException.
			occupancy = Integer.parseInt(obj.getString("occupied"));
		} else {
			occupancy = UNKNOWN;
		}

		if (obj.has("matched_plate")) {
			matchedPlate = obj.getString("matched_plate");
		} else {
			matchedPlate = NA;
		}
	}

	public String getNumber() {
		return number;
	}

	public String toString() {
		String toRet;

		toRet = number + ". ";

		if (!"".equals(this.internalspaceid)) {
			// When an internal id is present it is added after the number, for example "12 - A4.
			// ".
			toRet = number + " - " + internalspaceid + ". ";
		}

		// An occupied space with no matched plate shows only " Unknown Occupied" and skips the
		// active and inactive text. Otherwise an active space gives, for example, "12. Active
		// (timer)\n    ABC123 Occupied".
		if (getOccupancy() == 1 && getMatchedPlate().equals(Space.NO_MATCH)) {
			toRet += UNKNOWN_DISP + OCCUPIED_DISP;
		} else {
			if (isActive) {
				String timer = ViewUtils.formatSecondString(expirationTime, false);
				// A blank formatted timer (less than a minute left) is shown as "< MIN".
				if (timer.equals("") || timer.equals(" ")) {
					timer = "< MIN";
				}

				toRet += ACTIVE_DISP + " (" + timer + ")";
				if (activelpn != null && !("false").equals(activelpn)) {
					toRet += "\n    " + activelpn;
				}
			} else {
				toRet += INACTIVE_DISP;
			}

			if (getOccupancy() == OCCUPIED) {
				toRet += OCCUPIED_DISP;
			} else if (getOccupancy() == FREE) {
				toRet += FREE_DISP;
			}
		}
		return toRet;
	}

	public String expandedString() {
		String toRet = this.toString();
		String start = "";
		if (isActive) {
			if (!"".equals(this.entryTime) && this.entryTime != null) {
				start = "\nENTRY: " + getEntryTime();
			}
			if (!"".equals(this.exitTime) && this.exitTime != null) {
				start += "\n";
				start += "EXP: " + getExittime();
			}
		} else if (!"".equals(this.lastExitTime)) {
			if (this.lastExitTime != null && !"null".equals(this.lastExitTime)) {
				start = "\nLast Exit: " + getLastExitTime();
			}
		}
		toRet += start;
		return toRet;
	}

	public int getExpirationTime() {
		return expirationTime;
	}

	public int getSpaceId() {
		return this.id;
	}

	public void setExpirationTime(String expirationTime) {
		// An empty string means no time left and becomes 0. Any other non-numeric text throws
		// NumberFormatException.
		if (expirationTime.length() == 0) {
			this.expirationTime = 0;
		} else {
			this.expirationTime = Integer.parseInt(expirationTime);
		}
	}

	public void reduceExpirationTimeByInterval(int interval) {
		// Interval is in millis need to convert to secs
		int intervalInSec = interval / 1000;
		if (expirationTime < intervalInSec) {
			expirationTime = 0;
		} else {
			expirationTime -= intervalInSec;
		}
	}

	public String getActivelpn() {
		return activelpn;
	}

	public void setActivelpn(String activelpn) {
		// Don't set activelpn if "false"
		if (!("false").equals(activelpn)) {
			this.activelpn = activelpn;
		}
	}

	public int getZoneId() {
		return zoneId;
	}

	public void setZoneId(int zoneId) {
		this.zoneId = zoneId;
	}

	public String getExittime() {
		return ViewUtils.getDateFromMysqlDateTime(this.exitTime);
	}

	public void setExittime(String exittime) {
		this.exitTime = exittime;
	}

	public void setLastExitTime(String lastExitTime) {
		this.lastExitTime = lastExitTime;
	}

	public String getEntryTime() {
		return ViewUtils.getDateFromMysqlDateTime(this.entryTime);
	}

	public String getLastExitTime() {
		// Both null and the literal "null" text give an empty string instead of a formatted date.
		if (this.lastExitTime != null && !"null".equals(this.lastExitTime)) {
			return ViewUtils.getDateFromMysqlDateTime(this.lastExitTime);
		}
		PLog.i(TAG, "Class variable lastExitTime is null");
		return "";
	}

	public void setEntryTime(String entrytime) {
		this.entryTime = entrytime;
	}

	public int getOccupancy() {
		return occupancy;
	}

	public String getMatchedPlate() {
		return this.matchedPlate;
	}

	public void setOccupancy(int occupancy) {
		this.occupancy = occupancy;
	}

	public String getInternalspaceid() {
		return internalspaceid;
	}

	public void setInternalspaceid(String internalspaceid) {
		this.internalspaceid = internalspaceid;
	}

}
