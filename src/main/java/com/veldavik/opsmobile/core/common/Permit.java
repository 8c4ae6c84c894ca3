/*
 * Permit models a vehicle permit stored in the "permits" table, with start and end dates held as
 * "yyyy-MM-dd HH:mm:ss" strings in UTC. Expiry is recomputed from the end date on each call rather
 * than counted down. getExpirationTime yields the seconds left including the grace period, and
 * updateExpirationTime and inEffectiveWindow build on it. isExpired compares the raw end date with
 * the current time and ignores grace. The column constants name the table's fields, and COLUMNS
 * lists them in one fixed order.
 */
package com.veldavik.opsmobile.core.common;

import com.veldavik.opsmobile.core.utils.PLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Permit extends Vehicle {

	private String start_date = null;
	private String display = null;
	private String end_date = null;
	private String search = null;
	private int permit_id = -1;
	private String operator_id = null;
	/**
	 * Kept in milliseconds, although the constructor and setGraceTime take hours.
	 */
	private long grace_time_in_millis = 0;
	private boolean expired = false;

	private String TAG = "Permit";

	public static final String TABLE_NAME = "permits";

	public static final String ID = "_id";
	public static final String VEHICLE_ID = "vehicle_id";
	public static final String LPN = "licenseplatenumber";
	public static final String DISPLAY = "display";
	public static final String START_DATE = "startdate";
	public static final String END_DATE = "enddate";
	public static final String SEARCH = "search";
	public static final String ZONE_ID = "zoneid";
	public static final String PERMIT_ID = "permit_id";
	public static final String OPERATOR_ID = "operator_id";
	public static final String GRACE_TIME = "grace_time";

	public static final String INDEX_NAME = "idxsearch";
	public static final String UNIQUE_INDEX_NAME = "idxunique";

	/**
	 * Lists every column constant in a fixed order, so readers of query results can rely on that
	 * order.
	 */
	public static final String[] COLUMNS = new String[] { ID, VEHICLE_ID, LPN, DISPLAY, START_DATE, END_DATE, SEARCH, ZONE_ID, PERMIT_ID, OPERATOR_ID, GRACE_TIME };

	/**
	 * One formatter per permit, reused by both date getters, each of which sets it to UTC before
	 * parsing.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public Permit() {
		// Vehicle's fields get fixed defaults, and the inherited local id starts at -1, so this
		// object is an empty shell until its setters are called.
		super(-1, "", "0", "", "", "", "", false, 0, false, "");
		this.id = -1;
		this.start_date = null;
		this.display = null;
		this.end_date = null;
		this.search = null;
		this.permit_id = -1;
		this.operator_id = null;
		this.grace_time_in_millis = 0;
		this.expired = false;
	}

	/**
	 * The grace argument is in hours and is converted to milliseconds by setGraceTime.
	 */
	public Permit(int id, int vehicleId, String lpn, String display, String start_date, String end_date, int zoneId, String search, int permit_id, String operator_id, long grace_time_in_hours) {
		super(vehicleId, lpn, "0", "", "", "", "", false, zoneId, false, "");
		this.id = id;
		this.display = display;
		this.start_date = start_date;
		this.end_date = end_date;
		this.search = search;
		this.permit_id = permit_id;
		this.operator_id = operator_id;
		this.setGraceTime(grace_time_in_hours);
	}

	public boolean isPermit()
	{
		return true;
	}
		
	public String getStartDate()
	{
		return start_date;
	}
	
	public String getEndDate()
	{
		return end_date;
	}
	
	public void setStartDate(String date)
	{
		start_date = date;
	}
	
	public String getSearchString()
	{
		return search;
	}
	
	public void setSearchString(String search)
	{
		this.search = search;
	}
	
	public String getDisplayString()
	{
		return display;
	}
	
	public void setDisplayString(String display)
	{
		this.display = display;
	}
	
	public void setEndDate(String date)
	{
		end_date = date;
	}
	
	/**
	 * Returns the server permit id, not the inherited local id, which getLocalId returns.
	 */
	public int getId()
	{
		return permit_id;
	}
	
	public void setId(int permitId)
	{
		permit_id = permitId;
	}
	
	public String getOperatorId()
	{
		return operator_id;
	}
	
	public void setOperatorId(String operatorId)
	{
		this.operator_id = operatorId;
	}
	
	public String toString()
	{
		return display;
	}
	
	/**
	 * Left empty because the remaining time is derived from end_date on every call, so there is
	 * nothing to count down.
	 */
	@Override
	public void reduceExpirationTimeByInterval(int millis) {		
	}
	
	@Override
	public String expandedString()
	{
		String toRet = this.toString();
		String start = "";
		if(this.start_date != null && !"".equals(this.start_date))
		{
			start = "\nEFF: " + localPrettyDate(this.start_date);
		}
		
		if(this.end_date != null && !"".equals(this.end_date))
		{
			start += "\n";
			start += "EXP: " + localPrettyDate(this.end_date);
		}
		
		toRet += start;
		return toRet;
	}
	
	/**
	 * Parses the stored value as UTC and re-formats it as MM/dd/yy in the device's default time
	 * zone, so the shown day can shift across midnight. On any parse failure the input string is
	 * returned unchanged.
	 */
	private String localPrettyDate(String date)
	{
		String toRet = "";
		Date toFormat;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			toFormat = sdf.parse(date);
			SimpleDateFormat localSdf = new SimpleDateFormat("MM/dd/yy");
			localSdf.setTimeZone(TimeZone.getDefault());
			toRet = localSdf.format(toFormat);
		}
		catch(Exception e)
		{
			
			PLog.logException(TAG, e);
			toRet = date;
		}
		
		return toRet;
	}
	
	private Date getStartDateObj()
	{
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateObj = null;
		try {
			dateObj = dateFormat.parse(start_date);
		} catch (ParseException | NullPointerException e) {
			PLog.i("Error parsing permit start date.  Returning null");
			return null;
		}
		return dateObj;
	}
	
	private Date getEndDateObj()
	{
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateObj = null;
		try {
			dateObj = dateFormat.parse(end_date);
		} catch (ParseException | NullPointerException e) {
			PLog.i("Error parsing permit end date. Returning null");
			return null;
		}
		return dateObj;
	}
	
	@Override
	public long getExpirationTime() {
		Date dateObj = getEndDateObj();
		if(dateObj != null)
		{
			Date now = new Date();		
			// The result is in seconds: an end time 2 hours ahead with 1 hour of grace gives
			// (7,200,000 + 3,600,000) / 1000 = 10800. Once past end plus grace, the value is zero
			// or negative.
			long ret = (dateObj.getTime() - now.getTime() + grace_time_in_millis) / 1000;
			return ret;
		}
		// A missing or unparsable end date returns 1, which counts as still valid for the callers
		// that test for a value greater than zero.
		return 1;
	}

	public boolean inEffectiveWindow() {
		long endTime = getExpirationTime();
		boolean ret = false;
		Date now = new Date();
		
		Date dateObj = getStartDateObj();
		// A permit with no parsable start date is never in effect, even when its end date is far
		// away.
		if(endTime > 0 && dateObj != null && now.getTime() >= dateObj.getTime())
		{
			ret = true;
		}
		return ret;
	}
	
	
	@Override
	public boolean updateExpirationTime() {
		long endTime = getExpirationTime();
		boolean ret = false;
		// True while any time remains. With no end date it is always true, because
		// getExpirationTime returns 1.
		if(endTime > 0)
		{
			ret = true;
		}
		return ret;
	}

	@Override
	public String getStateAbbr() {
		// The search string is returned in the state-abbreviation slot.
		return search;
	}
	
	public int getLocalId()
	{
		return this.id;
	}
	
	public void setLocalId(int id)
	{
		this.id = id;
	}

	public long getGraceTimeInHour() {
		// Integer division truncates, so 5,400,000 ms (1.5 h) reports 1.
		return this.grace_time_in_millis / (1000 * 60 * 60 );
	}
	
	public void setGraceTime(long grace_time_in_hours)
	{
		// The multiplication is done in long because the parameter is long, so large hour counts
		// do not wrap at the int limit.
		this.grace_time_in_millis = grace_time_in_hours * 60 * 60 * 1000;
	}

	@Override
	public boolean isExpired() {
		Date dateObj = getEndDateObj();
		Calendar now = Calendar.getInstance();
		
		// Grace time is not applied here, so a permit can report expired while getExpirationTime
		// is still positive. A missing end date reports not expired.
		if (dateObj != null && dateObj.getTime() < now.getTimeInMillis()) {
		    expired = true;
		} else {
			expired = false;
		}
		return expired;
	}
}
