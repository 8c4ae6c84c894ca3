/*
 * Keeps the app's on-device SQLite store for tickets, open ticket numbers, violation types,
 * chalking info, permits and LPR violations, and builds and migrates its schema. The constructor
 * opens the database through the inner CustomSQLiteOpenHelper, whose onCreate or onUpgrade runs
 * first, and every method then works on the one shared db handle. A ticket moves from the
 * open-ticket pool into the ticket table with is_synced 0. getTicket hands out one unsynced row
 * for upload, and updateTicketSuccess or updateTicketError sets the flag to 1 so that row is not
 * picked again; voiding, user-defined edits and re-upload marks set it back to 0. Permits and
 * violation types are bulk loaded in transactions with compiled statements and read back through
 * cursor-to-object helpers that depend on column order or column names.
 */
package com.veldavik.opsmobile.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.veldavik.opsmobile.core.common.ChalkingInfo;
import com.veldavik.opsmobile.core.common.DynamicAdjustment;
import com.veldavik.opsmobile.core.common.InactivePermit;
import com.veldavik.opsmobile.core.common.LPRViolation;
import com.veldavik.opsmobile.core.common.Permit;
import com.veldavik.opsmobile.core.common.Ticket;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPDatabaseManager
{
	
	/**
	 * Tag passed with every log call in this class, including the calls made from the inner
	 * helper's create and upgrade code.
	 */
	public static final String TAG = "PPDatabaseManager";
	
	/**
	 * Single writable handle opened in the constructor and shared by every method. It stays
	 * unassigned until getWritableDatabase returns, so code that runs during creation or upgrade
	 * must use the handle the helper passes in instead.
	 */
	private SQLiteDatabase db;
	private Context context;
	
	private static final String DATABASE_NAME = "ticketHistory.db";
	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes onUpgrade run on existing
	 * installs with the stored version as oldVersion. Every increase therefore needs a matching
	 * case ahead of the final break in onUpgrade, and the same change in the create statements
	 * used for fresh installs.
	 */
	private static final int DATABASE_VERSION = 36;

	// Ticket Table Info
	private static final String TABLE_TICKET = "ticket";
	/**
	 * Pool of ticket ids and numbers not yet used. saveTicket removes the row whose id it inserts
	 * into the ticket table.
	 */
	private static final String TABLE_OPENTICKETS = "opentickets";
	private static final String TABLE_OPEN_EVENT_TRANSACTIONS = "openeventtransaction";
	private static final String TABLE_EVENT_TRANSACTION = "eventtransactions";
	
	/**
	 * Row key of most tables. The ticket's _id is supplied by the caller rather than generated,
	 * and the same value keys its row in the open-ticket pool.
	 */
	private static final String ID = "_id";
	private static final String LPN = "lpn";
	private static final String STATE_ID = "state_id";
	private static final String SPACE = "space";
	private static final String ZONE_ID = "zone_id";
	private static final String FUZZY_MATCHING_ENABLED = "fuzzy_matching_enabled";
	private static final String VIOLATION_ID = "violation_id";
	private static final String MAKE_ID = "make_id";
	private static final String MODEL_ID = "model_id";
	private static final String COLOR_ID = "color_id";
	private static final String MAKE = "make";
	private static final String MODEL = "model";
	private static final String COLOR = "color";
	private static final String NOTES = "notes";
	private static final String INTERNAL_NOTES = "internal_notes";
	private static final String IMAGE_FILE = "image_file";
	private static final String DATE = "date";
	private static final String IS_VIOLATION = "is_violation";
	/**
	 * 0 means the ticket still waits for upload, and that is the set getTicket selects when no id
	 * is given. 1 is written after an upload attempt, whether it succeeded or was rejected.
	 */
	private static final String IS_SYNCED = "is_synced";
	private static final String ERROR_MESSAGE = "error_message";
	/**
	 * Set to 1 together with is_synced by updateTicketError, so a rejected ticket stays
	 * distinguishable from an uploaded one.
	 */
	private static final String HAS_ERROR = "has_error";
	private static final String VOID = "is_void";
	private static final String VOID_MESSAGE = "void_message";
	/**
	 * voidTicket and getTicket use the literal "void_type_id" instead of this constant, so the two
	 * texts must stay identical.
	 */
	private static final String VOID_TYPE_ID = "void_type_id";
	private static final String VIN = "vin";
	private static final String LOCATION = "location";
	private static final String OPERATOR_ID = "operator_id";
	private static final String PLATE_TYPE_ID = "plate_type_id";
	private static final String USER_DEF_1 = "userdef1";
	private static final String USER_DEF_2 = "userdef2";
	private static final String USER_DEF_3 = "userdef3";
	private static final String USER_DEF_4 = "userdef4";
	private static final String USER_DEF_5 = "userdef5";
	private static final String USER_DEF_6 = "userdef6";
	private static final String USER_DEF_7 = "userdef7";
	private static final String USER_DEF_8 = "userdef8";
	private static final String USER_DEF_9 = "userdef9";
	private static final String USER_DEF_10 = "userdef10";
	private static final String NUMBER = "number";
	private static final String CHALKING_MARK_ID = "chalking_mark_id";
	private static final String FIRST_CHALKING_MARK_ID = "first_chalking_mark_id";
	/**
	 * Ticket column that links a ticket to an LPR violation. It is distinct from
	 * LPR_VIOLATION_ID_KEY, which is the key column of the lpr_violation table itself.
	 */
	private static final String LPR_VIOLATION_ID = "lpr_violation_id";
	private static final String DYNAMIC_ADJUST_AMOUNT = "dynamic_adjust_amount";
	private static final String DYNAMIC_ADJUST_NOTE = "dynamic_adjust_note";
	private static final String PLATE_TYPE_NAME = "plate_type_name";
	private static final String IMAGE_COUNT = "image_count";
	/**
	 * Column of chalking_info. Databases that predate it get it from the version 34 upgrade step.
	 */
	private static final String CHALKING_FIRST_MARKED = "chalking_first_marked";

	// GPS Coordinates Table Info
	private static final String TABLE_GPS_COORDINATES = "gpscoordinates";
	
	// EventTransactions Table Info
	private static final String AMOUNT = "amount";
	private static final String TYPE = "type";
	private static final String EVENT_ID = "event_id";
	private static final String CARDHOLDERNAME = "cardholdername";
	private static final String MASKEDCARDNUMBER = "maskedcardnumber";
	private static final String EXPDATE = "expdate";
	private static final String AUTHORIZATIONNUMBER = "authorizationnumber";

	// Officer Reports Table Info
	private static final String TABLE_OFFICER_REPORTS = "officer_reports";
	
	// Violation Type Table Info
	private static final String TABLE_VIOLATION_TYPES = "violation_types";
	
	// Chalking Info Table
	private static final String TABLE_CHALKING_INFO = "chalking_info";
	
	// Permits
	private static final String TABLE_PERMITS = "permits";

    // Vehicle LPN Table Info
    private static final String TABLE_VEHICLE_LPN = "lpnsearches";

    // Vehicle LPNs corresponding to a specific permit
    private static final String PERMIT_VEHICLE_ID = "vehicle_id";
    /**
     * Same text as PermitTable.LPN. It is used by the upgrade step that adds the plate column to
     * an older permits table.
     */
    private static final String PERMIT_VEHICLE_LPN = "licenseplatenumber";

    // LPR (License Plate Recognition) Violation Table
    private static final String TABLE_LPR_VIOLATION = "lpr_violation";
    /**
     * Primary key column of lpr_violation, which takes caller-given ids. It is named id, unlike
     * the _id key of most other tables.
     */
    private static final String LPR_VIOLATION_ID_KEY = "id";
    private static final String LPR_VIOLATION_ZONE_NAME = "zone_name";
    private static final String LPR_FIRST_MARKED = "first_marked";

	// GPS Coordinates upload flag
	private static final String UPLOADING = "uploading";

	private static final String FIRST_MARKED = "first_marked";


	/**
	 * getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade when
	 * the stored version is lower, all before it returns. The helper object is not kept, so the
	 * connection lives on only through db and is released by close.
	 */
	public PPDatabaseManager(Context context) {
		CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(context);
		db = helper.getWritableDatabase();
		this.context = context;
	}


	/**
	 * Exposes the shared handle. Closing or reconfiguring it through the caller affects every
	 * method in this class, and none of them reopens it.
	 */
	public SQLiteDatabase getDb()
	{
		return db;
	}
	
	/**
	 * The isOpen check lets close be called more than once without error.
	 */
	public void close()
	{
		if (db.isOpen())
		{
			db.close();
		}
	}
	
	/**
	 * Empties nine tables but keeps their schema. Rows in chalking_info and lpr_violation stay;
	 * clearLPRViolations removes the latter. The deletes run outside any transaction, so each one
	 * takes effect as it runs.
	 */
	public void clearData()
	{
		db.delete(TABLE_OPENTICKETS, null, null);
		db.delete(TABLE_TICKET, null, null);
		db.delete(TABLE_GPS_COORDINATES, null, null);
		db.delete(TABLE_EVENT_TRANSACTION, null, null);
		db.delete(TABLE_OPEN_EVENT_TRANSACTIONS, null, null);
		db.delete(TABLE_OFFICER_REPORTS, null, null);
		db.delete(TABLE_VIOLATION_TYPES, null, null);
		db.delete(TABLE_PERMITS, null, null);
        db.delete(TABLE_VEHICLE_LPN, null, null);
	}
	
	/**
	 * insertViolationTypes uses a plain INSERT, which fails for any id already stored. Emptying
	 * the table first lets a full list be loaded again.
	 */
	public void clearViolationTypes()
	{
		db.delete(TABLE_VIOLATION_TYPES, null, null);
	}
	
	
	/**
	 * Stores one ticket id and number claimed for an operator. On a duplicate ticketId, db.insert
	 * returns -1 instead of throwing. The existing row then stays unchanged, and the log line
	 * after it is still written.
	 */
	public void addOpenTickets(int ticketId, String number, String operatorId) {
		ContentValues cv = new ContentValues();
		cv.put(ID, ticketId);
		cv.put(NUMBER, number);
		cv.put(OPERATOR_ID, operatorId);
		
		try
		{
			db.insert(TABLE_OPENTICKETS, null, cv);
			
			PLog.i(TAG, "Added open ticket id " + ticketId + " successfully to the local database");
		}
		catch (Exception e)
		{
			PLog.logException(TAG, e);
		}
	}
	
	/**
	 * Returns one unused ticket as "id:number", chosen from rows owned by this operator or by
	 * operator 0. For example, id 42 with number A100 gives "42:A100". With no match, or when the
	 * query throws, the result is "-1:-1". With no ORDER BY, SQLite decides which of several
	 * matching rows comes back.
	 */
	public String getOpenTicket(String operatorId) {
		int result = -1;
		String number = "-1";
		
		Cursor c = null;
        try {
        	c = db.query(TABLE_OPENTICKETS,
        			new String[] { ID, NUMBER },
        			OPERATOR_ID + " = " + operatorId + " OR " + OPERATOR_ID + " = 0",
        			null, null, null, null,
        			"1");
        	
            if (c != null && c.moveToFirst()) {
            	result = c.getInt(0);
            	number = c.getString(1);
            	
            	PLog.i(TAG, "Fetched an open ticket with the id of " + result);
            	
            	// The cursor is closed here because the early return skips the close further down.
            	c.close();
            	
            	return result + ":" + number;
            }
            
            if (c != null)
            	c.close();
            
        } catch (Exception e)
        {
        	PLog.logException(TAG, e);
        }
        
        return "-1:-1";
	}
	
	/**
	 * Counts only rows whose operator_id equals operatorId, so unlike getOpenTicket it leaves out
	 * rows held by operator 0. Returns -1 if the query throws.
	 */
	public int countOpenTickets(String operatorId) {
		int result = -1;
		
    	Cursor c = null;
        try {
        	c = db.query(TABLE_OPENTICKETS,
        			new String[] { ID },
        			OPERATOR_ID + " = " + operatorId,
        			null, null, null, null,
        			null);
        	
        	result = c.getCount();
        	c.close();
        	
        	PLog.i(TAG, "Count of open tickets is " + result);
        	
        } catch (Exception e)
        {
        	PLog.logException(TAG, e);
        }
        
        return result;
	}
	
	
	/**
	 * Marks the ticket uploaded so that getTicket without an id skips it. Returns the number of
	 * rows changed: 1 for an existing id, and 0 for an unknown id or an exception.
	 */
	public int updateTicketSuccess(int ticketId) {
		try {
			ContentValues values = new ContentValues();
			values.put(IS_SYNCED, 1);
			
			return db.update(TABLE_TICKET, values, "_id=" + ticketId, null);
			
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}
		
		return 0;
	}
	
	/**
	 * Writes only the user-defined fields whose argument is non-empty, so passing "" keeps the
	 * stored value. It always resets is_synced to 0, so the edited ticket is offered for upload
	 * again. A null argument throws at isEmpty; the catch logs it and no column changes.
	 */
	public void updateTicketUserdefs(int ticketId, String userDef1, String userDef2, String userDef3, String userDef4, String userDef5, String userDef6, String userDef7, String userDef8, String userDef9, String userDef10) {
		try {
			ContentValues values = new ContentValues();
			
			if (!userDef1.isEmpty())
				values.put(USER_DEF_1, userDef1);
	
			if (!userDef2.isEmpty())
				values.put(USER_DEF_2, userDef2);
	
			if (!userDef3.isEmpty())
				values.put(USER_DEF_3, userDef3);
			
			if (!userDef4.isEmpty())
				values.put(USER_DEF_4, userDef4);
			
			if (!userDef5.isEmpty())
				values.put(USER_DEF_5, userDef5);

            if (!userDef6.isEmpty())
                values.put(USER_DEF_6, userDef6);

            if (!userDef7.isEmpty())
                values.put(USER_DEF_7, userDef7);

            if (!userDef8.isEmpty())
                values.put(USER_DEF_8, userDef8);

            if (!userDef9.isEmpty())
                values.put(USER_DEF_9, userDef9);

            if (!userDef10.isEmpty())
                values.put(USER_DEF_10, userDef10);
				
			values.put(IS_SYNCED, 0);
			
			db.update(TABLE_TICKET, values, "_id=" + ticketId, null);
			
		} catch (Exception e) {
			PLog.e(TAG, e);
		}
	}
	
	/**
	 * Sets is_synced and has_error in one update, so a rejected ticket is no longer picked by
	 * getTicket but stays marked as failed. Returns rows changed, or 0 on an exception.
	 */
	public int updateTicketError(int ticketId, int errorCode) {
		try {
			
			ContentValues values = new ContentValues();

			values.put(IS_SYNCED, 1);
			values.put(HAS_ERROR, 1);
			
			return db.update(TABLE_TICKET, values, "_id=" + ticketId, null);
			
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}
		
		return 0;
	}
	
	/**
	 * Moves a ticket from the open pool into the ticket table in one transaction. The insert and
	 * the delete of the opentickets row with the same id commit together, and only when the insert
	 * succeeds. If the insert returns -1, for instance because the id is already stored,
	 * setTransactionSuccessful is skipped. endTransaction then rolls back, and the open-ticket row
	 * stays in the pool.
	 */
	public boolean saveTicket(
			int id,
			String lpn,
			String vin,
			int state,
			String space,
			int zone,
			int violationId,
			int makeId,
			int modelId,
			int colorId,
			String make,
			String model,
			String color,
			String notes,
			String internalNotes,
			String imageFile,
			int isViolation,
			String location,
			String operatorId,
			String plateTypeId,
			String plateTypeName,
			String userDef1, 
			String userDef2,
			String userDef3,
			String userDef4,
			String userDef5,
            String userDef6,
            String userDef7,
            String userDef8,
            String userDef9,
            String userDef10,
			int chalkingMarkId,
			int firstChalkingMarkId,
			int lprViolationId,
			int dynamicAdjustAmount,
			String dynamicAdjustNote,
			String date,
			int imageCount,
            String number,
			String operatorUserId
	) {
		ContentValues values = new ContentValues();

		values.put(ID, id);
		values.put(LPN, lpn);
		values.put(VIN, vin);
		values.put(STATE_ID, state);
		values.put(SPACE, space);
		values.put(ZONE_ID, zone);
		values.put(VIOLATION_ID, violationId);
		values.put(MAKE_ID, makeId);
		values.put(MODEL_ID, modelId);
		values.put(COLOR_ID, colorId);
		values.put(MAKE, make);
		values.put(MODEL, model);
		values.put(COLOR, color);
		values.put(NOTES, notes);
		values.put(INTERNAL_NOTES, internalNotes);
		values.put(IS_VIOLATION, isViolation);
		// New tickets start unsynced and not void, which puts them straight into the set getTicket
		// hands out for upload.
		values.put(IS_SYNCED, 0);
		values.put(VOID, 0);
		values.put(DATE, date);
		values.put(IMAGE_FILE, imageFile);
		values.put(LOCATION, location);
		values.put(OPERATOR_ID, operatorId);
		values.put(PLATE_TYPE_NAME, plateTypeName);
		values.put(PLATE_TYPE_ID, plateTypeId);
		values.put(USER_DEF_1, userDef1);
		values.put(USER_DEF_2, userDef2);
		values.put(USER_DEF_3, userDef3);
		values.put(USER_DEF_4, userDef4);
		values.put(USER_DEF_5, userDef5);
        values.put(USER_DEF_6, userDef6);
        values.put(USER_DEF_7, userDef7);
        values.put(USER_DEF_8, userDef8);
        values.put(USER_DEF_9, userDef9);
        values.put(USER_DEF_10, userDef10);
		values.put(CHALKING_MARK_ID, chalkingMarkId);
		values.put(FIRST_CHALKING_MARK_ID, firstChalkingMarkId);
		values.put(LPR_VIOLATION_ID, lprViolationId);
		values.put(DYNAMIC_ADJUST_AMOUNT, dynamicAdjustAmount);
		values.put(DYNAMIC_ADJUST_NOTE, dynamicAdjustNote);
		values.put(IMAGE_COUNT, imageCount);
        values.put(NUMBER, number);
		// This literal must match the operatoruser_id column in the ticket create statement and in
		// the upgrade step that adds it, because getTicketList filters on it.
		values.put("operatoruser_id", operatorUserId);
		
		boolean success = true;
		
		try {
			db.beginTransaction();
			// insert reports a failure such as a key conflict by returning -1 rather than
			// throwing, so success has to come from its return value.
			success = db.insert(TABLE_TICKET, null, values) != -1;
			
			// Now remove the ticket from the tickets we have left to process
			db.delete(TABLE_OPENTICKETS, ID + "=" + id, null);
			
			if (success) {
				db.setTransactionSuccessful();
			}
			
		} catch (Exception e) {
			PLog.logException(TAG, e);
			success = false;
			
		} finally {
			db.endTransaction();
		}
		
		return success;
	}
	
	/**
	 * Marks the ticket void with the given message and type, and resets is_synced so the void is
	 * uploaded as well. The result only shows whether update threw; an id with no stored row still
	 * returns true.
	 */
	public boolean voidTicket(int ticketId, String voidMessage, int voidTypeId) {
		boolean success = true;
		
		ContentValues values = new ContentValues();

		values.put(ID, ticketId);
		values.put(IS_SYNCED, 0);
		values.put(VOID, 1);
		values.put(VOID_MESSAGE, voidMessage);
		// Same text as VOID_TYPE_ID, the column created in the ticket table.
		values.put("void_type_id", voidTypeId);
		
		try {
			db.update(TABLE_TICKET, values, "_id=" + ticketId, null);
			
		} catch (Exception e) {
			PLog.logException(TAG, e);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Clearing is_synced puts the ticket back into the set that getTicket selects when called
	 * without an id. As with voidTicket, false means only that an exception occurred.
	 */
	public boolean markTicketForReUpload(int ticketId)
	{
		boolean success = true;
		
		ContentValues values = new ContentValues();
		
		values.put(IS_SYNCED, 0);
		
		try {
			db.update(TABLE_TICKET, values, "_id=" + ticketId, null);
			
		} catch (Exception e) {
			PLog.logException(TAG, e);
			success = false;
		}
		
		return success;
	}

	/**
	 * Passing no id selects the next unsynced ticket visible to this operator.
	 */
	public Ticket getTicket(String operatorId)
	{
		return getTicket(operatorId, null);
	}
	
	/**
	 * Returns at most one ticket whose operator_id is 0 or equals operatorId. Without a ticketId,
	 * is_synced = 0 is added; for operator 7 the clause reads "(operator_id = 0 OR operator_id =
	 * 7) AND is_synced = 0". With a ticketId the sync filter is dropped and "AND _id = ticketId"
	 * is added instead, so an already uploaded ticket can still be fetched. Returns null when
	 * nothing matches or the query throws.
	 */
	public Ticket getTicket(String operatorId, String ticketId) {
		Ticket ticket = null;
		
		PLog.i(TAG, "Getting a ticket to upload");
    	
    	// The reads below address these columns by position, 0 to 41. A column added or moved here
    	// must be matched in every getInt and getString index and in the Ticket constructor's
    	// argument order.
    	String[] TICKET_COLUMNS = new String[] {
    			ID, LPN, STATE_ID, SPACE, ZONE_ID, VIOLATION_ID, MAKE_ID, MODEL_ID, COLOR_ID, MAKE, MODEL, COLOR,
    			NOTES, IMAGE_FILE, DATE, IS_VIOLATION, VOID, VOID_MESSAGE, VIN, LOCATION, OPERATOR_ID,
    			USER_DEF_1, USER_DEF_2, USER_DEF_3, USER_DEF_4, USER_DEF_5, PLATE_TYPE_ID, PLATE_TYPE_NAME, INTERNAL_NOTES,
    			CHALKING_MARK_ID, FIRST_CHALKING_MARK_ID, LPR_VIOLATION_ID, DYNAMIC_ADJUST_NOTE,
    			DYNAMIC_ADJUST_AMOUNT, IMAGE_COUNT, USER_DEF_6, USER_DEF_7, USER_DEF_8, USER_DEF_9, USER_DEF_10,
                NUMBER, "void_type_id"
		}; 
    	
    	String syncedClause = "";
    	
    	if (ticketId == null)
    	{
    		syncedClause = " AND " + IS_SYNCED + " = 0";
    	}
    	
		try {
			Cursor cursor = db.query(
					TABLE_TICKET,
					TICKET_COLUMNS, 
					"(" + OPERATOR_ID + " = 0 OR " + OPERATOR_ID + " = " + operatorId + ")" + syncedClause + ((ticketId == null) ? "" : " AND _id = " + ticketId), 
					null, null, null, null,
					"1"
			);
	
			// ensure there is a ticket to process
			if (cursor != null && cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				
				int id = cursor.getInt(0);
				String lpn = cursor.getString(1);
				int stateId = cursor.getInt(2);
				String space = cursor.getString(3);
				int zoneId = cursor.getInt(4);
				int violationId = cursor.getInt(5);
				int makeId = cursor.getInt(6);
				int modelId = cursor.getInt(7);
				int colorId = cursor.getInt(8);
				String make = cursor.getString(9);
				String model = cursor.getString(10);
				String color = cursor.getString(11);
				String notes = cursor.getString(12);
				String imageFile = cursor.getString(13);
				String date = cursor.getString(14);
				int isViolation = cursor.getInt(15);
				int isVoid = cursor.getInt(16);
				String voidMessage = cursor.getString(17);
				String vin = cursor.getString(18);
				String location = cursor.getString(19);
				// This is the operator stored on the row, which may be 0 rather than the caller's
				// operator, and it is read as an int.
				int operatorId2 = cursor.getInt(20);
				String userDef1 = cursor.getString(21);
				String userDef2 = cursor.getString(22);
				String userDef3 = cursor.getString(23);
				String userDef4 = cursor.getString(24);
				String userDef5 = cursor.getString(25);
				int plateTypeId = cursor.getInt(26);
				String plateTypeName = cursor.getString(27);
				String internalNotes = cursor.getString(28);
				int chalkingMarkId = cursor.getInt(29);
				int firstChalkingMarkId = cursor.getInt(30);
				int lprViolationId = cursor.getInt(31);
				String dynamicAdjustNote = cursor.getString(32);
				int dynamicAdjustAmount = cursor.getInt(33);
				int imageCount = cursor.getInt(34);
                String userDef6 = cursor.getString(35);
                String userDef7 = cursor.getString(36);
                String userDef8 = cursor.getString(37);
                String userDef9 = cursor.getString(38);
                String userDef10 = cursor.getString(39);
                String number = cursor.getString(40);
                int voidTypeId = cursor.getInt(41);

				PLog.i(TAG,
						"Fetched a ticket - " + " ticketId = " + id + ", lpn = " + lpn + ", stateId = " + stateId + ", violationId = " + violationId + ", zoneId = " + zoneId + ", date = " + date + ", userdef = " + userDef1 + "|" + userDef2 + "|" + userDef3 + "|" + userDef4 + "|" + userDef5 + ", dynamicAdjustNote = " + dynamicAdjustNote + ", dynamicAdjustAmount = " + dynamicAdjustAmount);
				
				// This constructor form takes isVoid and voidMessage, then date, after
				// isViolation, and it also takes the chalking and LPR ids. getTicketList uses a
				// different argument order, so the two calls cannot be swapped.
				ticket = new Ticket(
						id,
						lpn,
						stateId,
						space,
						zoneId,
						violationId,
						makeId,
						modelId,
						colorId,
						make,
						model,
						color,
						notes,
						internalNotes,
						imageFile,
						isViolation,
						isVoid,
						voidMessage,
						date,
						vin,
						location,
						operatorId2,
						plateTypeId,
						plateTypeName,
						userDef1,
						userDef2,
						userDef3,
						userDef4,
						userDef5,
                        userDef6,
                        userDef7,
                        userDef8,
                        userDef9,
                        userDef10,
						chalkingMarkId,
						firstChalkingMarkId,
						lprViolationId,
						dynamicAdjustNote,
						dynamicAdjustAmount,
						imageCount,
                        number,
                        voidTypeId
				);
			}
			
			// close the cursor
			cursor.close();
			
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}
		
		return ticket;
	}
	
	/**
	 * Lists up to 500 tickets for one operator and operator user whose date column is greater than
	 * startDate, newest _id first. All three values are bound as ? arguments, with startDate bound
	 * as its decimal text. Rows with a NULL operatoruser_id never match. An empty result or an
	 * exception yields an empty list, never null.
	 */
	public ArrayList<Ticket> getTicketList(String operatorId, String operatorUserId, long startDate) {
		PLog.i(TAG, "Getting a list of all the tickets");
		
    	ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
    	
    	// Positions differ from getTicket. Here is_synced is at 16, and void_message and the
    	// chalking and LPR ids are not selected, so indexes 16 to 38 do not line up with
    	// getTicket's.
    	String[] TICKET_COLUMNS = new String[] {
    			ID, LPN, STATE_ID, SPACE, ZONE_ID, VIOLATION_ID, MAKE_ID, MODEL_ID, COLOR_ID, MAKE, MODEL, COLOR,
                NOTES, IMAGE_FILE, DATE, IS_VIOLATION, IS_SYNCED, VOID, VIN, LOCATION, OPERATOR_ID,
                USER_DEF_1, USER_DEF_2, USER_DEF_3, USER_DEF_4, USER_DEF_5, PLATE_TYPE_ID, PLATE_TYPE_NAME, INTERNAL_NOTES,
                DYNAMIC_ADJUST_NOTE, DYNAMIC_ADJUST_AMOUNT, IMAGE_COUNT, USER_DEF_6, USER_DEF_7, USER_DEF_8, USER_DEF_9,
                USER_DEF_10, NUMBER, "void_type_id"
		}; 
    	
    	try
    	{
	    	Cursor cursor = db.query(
			  TABLE_TICKET, 
			  TICKET_COLUMNS, 
			  OPERATOR_ID + " = ? AND " + DATE + " > ? AND " + "operatoruser_id" + " = ?", 
			  new String[] { operatorId, Long.toString(startDate), operatorUserId }, 
			  null, null,
			  ID + " DESC",
			  "500"
			);
	
	    	if (cursor != null)
	    	{
	    		// On an empty cursor, moveToFirst returns false and isAfterLast is already true,
	    		// so the loop body never runs.
	    		cursor.moveToFirst();
	    		
	    		while (!cursor.isAfterLast())
	    		{
	    			int id = cursor.getInt(0);
	    			String lpn = cursor.getString(1);
	    			int stateId = cursor.getInt(2);
	    			String space = cursor.getString(3);
	    			int zoneId = cursor.getInt(4);
	    			int violationId = cursor.getInt(5);
	    			int makeId = cursor.getInt(6);
	    			int modelId = cursor.getInt(7);
	    			int colorId = cursor.getInt(8);
	    			String make = cursor.getString(9);
	    			String model = cursor.getString(10);
	    			String color = cursor.getString(11);
	    			String notes = cursor.getString(12);
	    			String imageFile = cursor.getString(13);
	    			String date = cursor.getString(14);
	    			int isViolation = cursor.getInt(15);
	    			int isSynced = cursor.getInt(16);
	    			int isVoid = cursor.getInt(17);
	    			String vin = cursor.getString(18);
	    			String location = cursor.getString(19);
	    			int operatorId2 = cursor.getInt(20);
	    			String userDef1 = cursor.getString(21);
	    			String userDef2 = cursor.getString(22);
	    			String userDef3 = cursor.getString(23);
	    			String userDef4 = cursor.getString(24);
	    			String userDef5 = cursor.getString(25);
	    			int plateTypeId = cursor.getInt(26);
	    			String plateTypeName = cursor.getString(27);
	    			String internalNotes = cursor.getString(28);
	    			String dynamicAdjustNote = cursor.getString(29);
	    			int dynamicAdjustAmount = cursor.getInt(30);
	    			int imageCount = cursor.getInt(31);
                    String userDef6 = cursor.getString(32);
                    String userDef7 = cursor.getString(33);
                    String userDef8 = cursor.getString(34);
                    String userDef9 = cursor.getString(35);
                    String userDef10 = cursor.getString(36);
                    String number = cursor.getString(37);
                    int voidTypeId = cursor.getInt(38);
	    			
	    			Ticket ticket = new Ticket(
	    					id, 
	    					lpn, 
	    					stateId, 
	    					space, 
	    					zoneId,
		    				violationId,
		    				makeId,
		    				modelId,
		    				colorId,
		    				make,
		    				model,
		    				color,
		    				notes,
							internalNotes,
		    				imageFile,
		    				isViolation,
		    				date,
		    				isSynced,
		    				isVoid,
		    				vin,
		    				location,
		    				operatorId2,
		    				plateTypeId,
		    				plateTypeName,
		    				userDef1,
		    				userDef2,
		    				userDef3,
		    				userDef4,
		    				userDef5,
                            userDef6,
                            userDef7,
                            userDef8,
                            userDef9,
                            userDef10,
		    				dynamicAdjustNote,
		    				dynamicAdjustAmount,
		    				imageCount,
                            number,
                            voidTypeId
		    		);
	    			
	    			ticketList.add(ticket);
	    			cursor.moveToNext();
	    		}
	    		
	    		// close the cursor
	    		cursor.close();
	    	}
	    	
    	} catch (Exception e)
    	{
    		PLog.logException(TAG, e);
    	}
    	
    	return ticketList;
	}
	
	/**
	 * Looks up by the primary key id. Ids are unique, so any count other than 1 means no match and
	 * null is returned.
	 */
	public ViolationType getViolationType(String id) {
		ViolationType returnValue = null;
		
		Cursor c = db.query(TABLE_VIOLATION_TYPES, ViolationType.COLUMNS, "id = " + id, null, null, null, null, "1");
		
		if (c != null && c.getCount() == 1) {
			// move our cursor
			c.moveToFirst();
		
			// move our data into an object
			returnValue = cursorToViolationType(c);
		}
		
		// close our cursors
		c.close();
		
		return returnValue;
	}

	/**
	 * Returns the first row whose name matches exactly, or null. String.valueOf turns a null name
	 * into the text "null", which is then matched literally.
	 */
	public ViolationType getViolationTypeByName(String name, String operatorId) {
		ViolationType returnValue = null;
		Cursor c = db.query(TABLE_VIOLATION_TYPES, ViolationType.COLUMNS, "name = ?", new String[] { String.valueOf(name) }, null, null, null, "1");

		if (c != null && c.getCount() == 1) {
			// move our cursor
			c.moveToFirst();

			// move our data into an object
			returnValue = cursorToViolationType(c);
		}

		// close our cursors
		c.close();

		return returnValue;
	}
	
	/**
	 * Returns types sorted by order_int. With getAllTypes false, rows whose deleted value is not 0
	 * are left out. insertViolationTypes binds deleted as text, but the column's INTEGER affinity
	 * stores numeric text such as "0" as the number 0, so the filter still matches.
	 */
	public ArrayList<ViolationType> getViolationTypes(boolean getAllTypes) {
		ArrayList<ViolationType> returnData = new ArrayList<ViolationType>();
		
		String selectionString = getAllTypes ? null : "deleted = 0";
		
		Cursor c = db.query(TABLE_VIOLATION_TYPES, ViolationType.COLUMNS, selectionString, null, null, null, "order_int ASC", null);
		
		c.moveToFirst();
		
		while (!c.isAfterLast()) {
			returnData.add(cursorToViolationType(c));
			c.moveToNext();
		}
		
		// close our cursors
		c.close();
		
		return returnData;
	}
	
	/**
	 * Reads the first 13 projected columns as strings by position, so ViolationType.COLUMNS must
	 * list them in the order createViolationType expects. getString returns the text form of an
	 * INTEGER value and null for a NULL value.
	 */
	private ViolationType cursorToViolationType(Cursor c) {
		return ViolationType.createViolationType(
				c.getString(0),
				c.getString(1),
				c.getString(2),
				c.getString(3),
				c.getString(4),
				c.getString(5),
				c.getString(6),
				c.getString(7),
				c.getString(8),
				c.getString(9),
				c.getString(10),
				c.getString(11),
				c.getString(12)
		);
	}
	
	/**
	 * Inserts every JSON object in one transaction, rebinding one compiled statement per row. A
	 * row missing a required key throws from getString, is logged and skipped, and the other rows
	 * still commit. Ids already in the table make their rows fail the same way.
	 */
	public void insertViolationTypes(JSONArray violations) {
    	PLog.i(TAG, "Starting the violation type insert");
    	
    	try {
    		db.beginTransaction();
    		
    		// JSON keys and column names do not all match: "order" fills order_int, and
    		// "feescheduleitems" fills fee_schedule.
    		String sql = "INSERT INTO violation_types (id, feeincents, dueindays, name, conveniencefeeincents, deleted, order_int, fee_schedule, chalkingdefault, statutecode, lastsecondsessioncheck, doesprint,cale_discount_eligible) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    		SQLiteStatement stmt = db.compileStatement(sql);
    		
    		for (int i = 0; i < violations.length(); i++) {
    			
    			try {
					JSONObject violation = violations.getJSONObject(i);
					
					// pass the values along to the database and execute the statement
					stmt.bindString(1, violation.getString("id"));
					stmt.bindString(2, violation.getString("feeincents"));
					stmt.bindString(3, violation.getString("dueindays"));
					stmt.bindString(4, violation.getString("name"));
					stmt.bindString(5, violation.getString("conveniencefeeincents"));
					stmt.bindString(6, violation.getString("deleted"));
					stmt.bindString(7, violation.getString("order"));
					stmt.bindString(8, violation.getString("feescheduleitems"));
					stmt.bindString(9, violation.getString("chalkingdefault"));
					stmt.bindString(10, violation.getString("statutecode"));
					stmt.bindString(11, violation.getString("lastsecondsessioncheck"));
					// When the key is absent, doesprint falls back to "1", the same default the
					// column declares.
					stmt.bindString(12, violation.optString("doesprint", "1"));
                    // a missing or empty discount flag is stored as 0
				    stmt.bindString(13, !violation.optString("cale_discount_eligible").equals("") ? violation.getString("cale_discount_eligible") : "0");

					// run the statement
					stmt.execute();
				} catch (Exception e) {
					PLog.logException(TAG, e);
				}
    		}
    		
    		// Reached even when some rows failed, so a partial list is committed.
    		db.setTransactionSuccessful();
    		
        } catch (Exception e) {
            PLog.logException(TAG, e);
        } finally {
            db.endTransaction();
        }
    	
    	PLog.i(TAG, "Finished with the violation type insert");
    }

	/**
	 * Takes the database as a parameter because onUpgrade calls it before the outer db field is
	 * assigned. Only the column names of a whole-table query are used. The comparison is
	 * case-sensitive, so the name must be spelled exactly as in the create statement.
	 */
	public boolean doesColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        String[] columnString = cursor.getColumnNames();
        cursor.close();
        
        for (int i = 0; i < columnString.length; i++) {
        	if (columnName.equals(columnString[i]))
        		return true;
        }
        
        return false;
    }
	
	/**
	 * Adds a new row on every call. id is left out, so SQLite assigns the next rowid to the
	 * INTEGER PRIMARY KEY. Saving twice for the same ticket adds a second row rather than
	 * replacing the first.
	 */
	public void saveChalkingInfo(ChalkingInfo chalkingInfo)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("ticket_id", chalkingInfo.getTicketId());
		cv.put("chalking_mark_id", chalkingInfo.getChalkingMarkId());
		cv.put("chalking_match_date", chalkingInfo.getChalkingMatchDate());
		cv.put("chalking_match_time_limit", chalkingInfo.getChalkingMatchTimeLimit());
		cv.put("chalking_match_difference", chalkingInfo.getChalkingMatchDifference());
		cv.put(CHALKING_FIRST_MARKED, chalkingInfo.getChalkingFirstMarked());

		
		db.insert(TABLE_CHALKING_INFO, null, cv);
	}
	
	/**
	 * Returns the first row for the ticket, read by position through ChalkingInfo.COLUMNS, or null
	 * when there is none. With no ORDER BY, SQLite decides which of several rows counts as first.
	 */
	public ChalkingInfo getChalkingInfo(int ticketId)
	{
		ChalkingInfo returnChalkingInfo = null;
		
		Cursor cursor = db.query(TABLE_CHALKING_INFO, ChalkingInfo.COLUMNS, "ticket_id = " + ticketId, null, null, null, null);
		
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			
			returnChalkingInfo = new ChalkingInfo(
					cursor.getInt(0),
					cursor.getInt(1),
					cursor.getInt(2),
					cursor.getString(3),
					cursor.getString(4),
					cursor.getInt(5),
					cursor.getString(6)
			);
			
			// close the cursor
			cursor.close();
		}
		
		// Closes the cursor in the no-row case, where the branch above did not close it.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		
		return returnChalkingInfo;
	}
	
	/**
	 * Deletes every permit row but keeps the table and its indexes. Because the key uses
	 * AUTOINCREMENT, new rows continue the old _id sequence.
	 */
	public void dropAllPermits()
	{
		db.delete(TABLE_PERMITS, null, null);
	}
	
	/**
	 * Removes each inactive permit whose permit_id, vehicle_id and zoneid all match; operator_id
	 * is not part of the match. beginTransactionNonExclusive starts an IMMEDIATE transaction
	 * rather than an EXCLUSIVE one. A row that throws is logged and skipped, and a permit with no
	 * stored row is not an error. false comes back only if the transaction itself fails.
	 */
	public boolean deletePermits(List<InactivePermit> permitDeleteList)
	{
		PLog.i(TAG, "Starting the permits delete");
		
		boolean success = true;
		
		try {
    		db.beginTransactionNonExclusive();
    		
    		String sql = "DELETE FROM permits WHERE permit_id = ? AND vehicle_id = ? AND zoneid = ?";
    		
    		SQLiteStatement stmt = db.compileStatement(sql);
    		
    		for (int i = 0; i < permitDeleteList.size(); i++) {
    			
    			try {
    				InactivePermit permit = permitDeleteList.get(i);
    				
    				// pass the values along to the database and execute the statement
    				stmt.bindLong(1, permit.getPermitId());
    				stmt.bindLong(2, permit.getVehicleId());
    				stmt.bindLong(3, permit.getZoneId());
    				
    				// run the statement
					stmt.execute();
				} catch (Exception e) {
					PLog.logException(TAG, e);
				}
    		}
    		
    		db.setTransactionSuccessful();
    		
        } catch (Exception e) {
        	success = false;
        	
            PLog.logException(TAG, e);
        } finally {
            db.endTransaction();
        }
		
		PLog.i(TAG, "Finished with the permits delete");
		
		return success;
	}
	
	/**
	 * Upserts the list in one transaction. INSERT OR REPLACE relies on the unique index over
	 * vehicle_id, zoneid, permit_id and operator_id. A permit equal to a stored one on all four
	 * replaces that row, which then receives a new _id; any other combination adds a row. A row
	 * that throws is logged with its permit id and skipped.
	 */
	public boolean insertPermits(List<Permit> permitInsertList)
	{
		long startTime = System.nanoTime();
		
		PLog.i(TAG, "Starting the permit insert or replace");
		
		boolean success = true;
		
		db.beginTransactionNonExclusive();
		
		String sql = "INSERT OR REPLACE INTO permits (vehicle_id, licenseplatenumber, search, display, zoneid, startdate, enddate, permit_id, operator_id, grace_time ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		SQLiteStatement stmt = db.compileStatement(sql);
		
		try
		{
			for (int i = 0; i < permitInsertList.size(); i++)
			{	
				try
				{
					// pass the values along to the database and execute the statement
					stmt.bindLong(1, permitInsertList.get(i).getVehicleId());
					stmt.bindString(2, permitInsertList.get(i).getLPN());
					stmt.bindString(3, permitInsertList.get(i).getSearchString());
					stmt.bindString(4, permitInsertList.get(i).getDisplayString());
					stmt.bindLong(5, permitInsertList.get(i).getZoneId());
					stmt.bindString(6, permitInsertList.get(i).getStartDate());
					stmt.bindString(7, permitInsertList.get(i).getEndDate());
					stmt.bindLong(8, permitInsertList.get(i).getId());
					stmt.bindString(9, permitInsertList.get(i).getOperatorId());
					// Grace time is stored in hours. searchPermitQuery multiplies it by 60 * 60 to
					// subtract it as seconds.
					stmt.bindLong(10, permitInsertList.get(i).getGraceTimeInHour());

					// run the statement
					stmt.execute();
				}
				catch (Exception e)
				{
					PLog.i(TAG, "Exception during insert or replace permit " + e.toString() + " " + permitInsertList.get(i).getId());
					PLog.logException(TAG, e);
				}
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			PLog.logException(TAG, e);
			success = false;
		}
		finally
		{
			db.endTransaction();
		}
		
		long endTime = System.nanoTime();
        long duration = endTime - startTime;
		
		// The nanoTime difference divided by 1E09 gives seconds; for example, 2,500,000,000 ns is
		// logged as 2.5.
		PLog.i(TAG, "Finished with the permits insert or replace - took " + (float) (duration / 1E09) + " seconds");
		
		return success;
	}
	
	/**
	 * Builds the permit search SQL as text. Each space-separated word adds its own LIKE condition
	 * on the search column, so every word must appear, anywhere and in any order; "AB 12" gives
	 * one condition with %AB% and one with %12%. SQLite's LIKE ignores ASCII case. A doubled space
	 * yields an empty word whose '%%' pattern matches any non-null value.
	 */
	private String searchPermitQuery(String search, int zoneId, String operatorId) {
		
		String[] split = search.split(" ");
		
		String searchBuilder = "";
		
		for (int i = 0; i < split.length; i++) {
			// escape quotes so the search text stays inside the literal
			searchBuilder += " AND " + PermitTable.SEARCH + " LIKE '%" + split[i].replace("'", "''") + "%' ";
		}

		String query;

		// Zone 0 searches all zones; any other value limits the search to that zone.
		if (zoneId == 0) {
			PLog.i(TAG, "permit searching using global mode");
			// A permit counts once startdate is at or before now, and keeps counting until now
			// minus its grace hours passes enddate. With grace_time 2, a permit that ended 90
			// minutes ago still matches. DATETIME yields UTC text in 'YYYY-MM-DD HH:MM:SS' form,
			// so stored dates compare correctly only in that form. Results stop at 1000 rows.
			query = "SELECT * FROM permits WHERE enddate >= DATETIME(strftime('%s', 'now') - grace_time * 60 * 60, 'unixepoch') " + searchBuilder + "AND startdate <= DATETIME() AND operator_id = " + operatorId + " LIMIT 1000;";
		} else {
			PLog.i(TAG, "permit searching using zone mode");
			query = "SELECT * FROM permits WHERE zoneid = " + zoneId + " " + searchBuilder + "AND enddate >= DATETIME(strftime('%s', 'now') - grace_time * 60 * 60, 'unixepoch') AND startdate <= DATETIME() AND operator_id = " + operatorId + " LIMIT 1000;";
		}

		PLog.i(TAG, "permit query : " + query);

		return query;
	}
	
	/**
	 * Runs the SQL from searchPermitQuery and maps each row by column name. If an exception stops
	 * the loop, the rows already read are returned, which may be none. The time taken is logged
	 * either way.
	 */
	public ArrayList<Permit> searchPermits(String search, int zoneId, String operatorId) {
		
		long startTime = System.nanoTime();
		
		ArrayList<Permit> permitList = new ArrayList<Permit>();
    	
		try {
			String query = searchPermitQuery(search, zoneId, operatorId);
			
			Cursor cursor = db.rawQuery(query, null);
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Permit p = cursorToPermit(cursor);
				
				permitList.add(p);
				cursor.moveToNext();
			}
			
			// close the cursor
			cursor.close();
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}

		long endTime = System.nanoTime();
        long duration = endTime - startTime;
		
		PLog.i(TAG, "Finished with the permits search - took " + (float) (duration / 1E09) + " seconds");
		
		return permitList;
	}
	
	/**
	 * Returns up to limit permits for one zone and operator, with no date filter and no ordering.
	 * Zone 0 here matches only rows stored with zoneid 0, whereas searchPermits treats 0 as every
	 * zone.
	 */
	public ArrayList<Permit> getPermits(int limit, int zoneId, String operatorId) {
		ArrayList<Permit> permitList = new ArrayList<Permit>();
    	
		try {
			Cursor cursor = db.query(TABLE_PERMITS, Permit.COLUMNS, "zoneid = " + zoneId + " AND operator_id = " + operatorId, null, null, null, null, Integer.toString(limit));
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Permit p = cursorToPermit(cursor);
				
				permitList.add(p);
				cursor.moveToNext();
			}
			
			// close the cursor
			cursor.close();
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}
		
		return permitList;
	}
	
	/**
	 * Looks columns up by name, so it works both with the SELECT * of searchPermits and with the
	 * Permit.COLUMNS projection of getPermits, as long as each column read here is present. A
	 * missing column gives index -1, and the get call on it throws. _id becomes the local id and
	 * permit_id the permit's own id.
	 */
	private Permit cursorToPermit(Cursor cursor) {
		Permit permit = new Permit();
		
		permit.setZoneId(cursor.getInt(cursor.getColumnIndex(PermitTable.ZONEID)));
		permit.setLocalId(cursor.getInt(cursor.getColumnIndex(PermitTable.ID_COLUMN)));
		permit.setVehicleId(cursor.getInt(cursor.getColumnIndex(PermitTable.VEHICLE_ID)));
		permit.setLPN(cursor.getString(cursor.getColumnIndex(PermitTable.LPN)));
		permit.setSearchString(cursor.getString(cursor.getColumnIndex(PermitTable.SEARCH)));
		permit.setDisplayString(cursor.getString(cursor.getColumnIndex(PermitTable.DISPLAY)));
		permit.setStartDate(cursor.getString(cursor.getColumnIndex(PermitTable.START_DATE)));
		permit.setEndDate(cursor.getString(cursor.getColumnIndex(PermitTable.END_DATE)));
		permit.setId(cursor.getInt(cursor.getColumnIndex(PermitTable.ID)));
		permit.setOperatorId(cursor.getString(cursor.getColumnIndex(PermitTable.OPERATOR_ID)));

		permit.setGraceTime(cursor.getInt(cursor.getColumnIndex(PermitTable.GRACE_TIME)));

		return permit;
	}

    /**
     * Column names of the permits table, shared by its create statement, both index statements,
     * the search SQL and cursorToPermit, so a rename here reaches all of them. ID is permit_id,
     * not the _id row key.
     */
    private class PermitTable
    {
        /**
         * Same text as TABLE_PERMITS; both constants name the permits table in different parts of
         * this class.
         */
        public static final String TABLE_NAME = "permits";

        public static final String ID = "permit_id";

        public static final String ID_COLUMN = "_id";
        public static final String DISPLAY = "display";
        public static final String SEARCH = "search";
        public static final String ZONEID = "zoneid";
        public static final String START_DATE = "startdate";
        public static final String END_DATE = "enddate";
        public static final String VEHICLE_ID = "vehicle_id";
        public static final String LPN = "licenseplatenumber";
		public static final String GRACE_TIME = "grace_time";
		public static final String OPERATOR_ID = "operator_id";
    }


	/**
	 * Inserts with the caller's id as the key and leaves violation_id unset, so the row takes the
	 * default -1 that getLPRViolation selects when given no id. A duplicate id makes insert return
	 * -1, and the method then returns false.
	 */
	public boolean saveLPRViolation(LPRViolation lprViolation) {
		ContentValues cv = new ContentValues();

		cv.put(LPR_VIOLATION_ID_KEY, lprViolation.id);
		cv.put("operator_id", lprViolation.operatorId);
		cv.put("lpn", lprViolation.lpn);
		cv.put("state_id", lprViolation.stateId);
		cv.put(LPR_VIOLATION_ZONE_NAME, lprViolation.zoneName);
		cv.put("state_abbr", lprViolation.stateAbbr);
		cv.put("latitude", lprViolation.latitude);
		cv.put("longitude", lprViolation.longitude);
		cv.put("lpr_created", lprViolation.lprCreated);
		cv.put("created", lprViolation.created);
		cv.put("first_chalking_mark_id", lprViolation.firstChalkingId);
		cv.put("last_chalking_mark_id", lprViolation.lastChalkingId);
		cv.put(LPR_FIRST_MARKED, lprViolation.firstMarked);
		cv.put("elapsed_time", lprViolation.elapsedTime);

		try {
			long result = db.insert(TABLE_LPR_VIOLATION, null, cv);
			return result > 0;
		} catch (Exception e) {
			PLog.logException(TAG, e);
			return false;
		}
	}

	/**
	 * violationId is compared with the ticket table's _id. Note and amount are bound as arguments.
	 * true means only that no exception occurred, even if no ticket has that id.
	 */
	public boolean saveDynamicAdjustment(int violationId,  DynamicAdjustment dynamicAdjustment) {
		try {
			String sql = "UPDATE " + TABLE_TICKET + " SET " + DYNAMIC_ADJUST_NOTE + " = ?, " +
					DYNAMIC_ADJUST_AMOUNT + " = ? WHERE " + ID + " = " + Integer.toString(violationId);

			db.execSQL(sql, new Object[] { dynamicAdjustment.getNote(), dynamicAdjustment.getAmount() });
			return true;
		} catch (Exception e) {
			PLog.logException(TAG, e);

			return false;
		}
	}

	/**
	 * Parses the text to an int, which throws NumberFormatException for non-numeric input, and
	 * passes the number to getChalkingInfo. Returns the chalking info's match difference when a
	 * row exists and its time limit is not null, and 0 otherwise.
	 */
	public int getLPRViolationTimeLimit(String chalkingMarkId) {
		int chalkingMatchDifference = 0;
		ChalkingInfo chalkingInfo = getChalkingInfo(Integer.parseInt(chalkingMarkId));
		if (chalkingInfo != null && chalkingInfo.getChalkingMatchTimeLimit() != null) {
			chalkingMatchDifference = chalkingInfo.getChalkingMatchDifference();
		}

		return chalkingMatchDifference;
	}

	/**
	 * With an id, returns that violation for the operator. Without one, returns every violation of
	 * the operator still at violation_id -1, the default saveLPRViolation leaves. A row leaves
	 * that pending list once updateLPRViolation writes another violation_id. Rows are read by
	 * position across 16 columns of LPRViolation.COLUMNS.
	 */
	public ArrayList<LPRViolation> getLPRViolation(String operatorId, String id) {
		ArrayList<LPRViolation> lprViolationList = new ArrayList<>();
		try {
			String query = "operator_id = " + operatorId;

			if (id != null) {
				query += " AND " + LPR_VIOLATION_ID_KEY + " = " + id;
			} else {
				query += " AND " + VIOLATION_ID + " = -1";
			}

			Cursor cursor = db.query(TABLE_LPR_VIOLATION, LPRViolation.COLUMNS, query, null, null, null, null);

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				LPRViolation l = new LPRViolation(
						cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5),
						cursor.getString(6),
						cursor.getString(7),
						cursor.getString(8),
						cursor.getString(9),
						cursor.getString(10),
						cursor.getString(11),
						cursor.getString(12),
						cursor.getString(13),
						cursor.getString(14),
						cursor.getString(15)
				);

				lprViolationList.add(l);
				cursor.moveToNext();
			}

			// close the cursor
			cursor.close();
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}

		return lprViolationList;
	}

	/**
	 * Rewrites every stored field of the row keyed by the object's id, violation_id included.
	 * Returns true only when a row with that id exists.
	 */
	public boolean updateLPRViolation(LPRViolation lprViolation) {
		int id = lprViolation.id;

		ContentValues cv = new ContentValues();
		cv.put("operator_id", lprViolation.operatorId);
		cv.put("violation_id", lprViolation.violationId);
		cv.put("lpn", lprViolation.lpn);
		cv.put("state_id", lprViolation.stateId);
		cv.put(LPR_VIOLATION_ZONE_NAME, lprViolation.zoneName);
		cv.put("state_abbr", lprViolation.stateAbbr);
		cv.put("latitude", lprViolation.latitude);
		cv.put("longitude", lprViolation.longitude);
		cv.put("lpr_created", lprViolation.lprCreated);
		cv.put("created", lprViolation.created);
		cv.put("first_chalking_mark_id", lprViolation.firstChalkingId);
		cv.put("last_chalking_mark_id", lprViolation.lastChalkingId);
		cv.put(LPR_FIRST_MARKED, lprViolation.firstMarked);
		cv.put("elapsed_time", lprViolation.elapsedTime);

		try {
			int result = db.update(TABLE_LPR_VIOLATION, cv, "id = ?", new String[]{id + ""});

			return result > 0;
		} catch (Exception e) {
			PLog.logException(TAG, e);

			return false;
		}
	}

	/**
	 * true only when a row with that id was removed; an unknown id returns false.
	 */
	public boolean deleteLPRViolation(String id) {
		try {

			int result = 0;
			result = db.delete(TABLE_LPR_VIOLATION, LPR_VIOLATION_ID_KEY + " = ?", new String[]{id});

			return result > 0;
		} catch (Exception e) {
			PLog.logException(TAG, e);

			return false;
		}
	}

	/**
	 * Reports whether any row was deleted, so an already empty table returns false, just as an
	 * exception does.
	 */
	public boolean clearLPRViolations() {
		try {
			int result = 0;

			result = db.delete(TABLE_LPR_VIOLATION, null, null);

			return result > 0;
		} catch (Exception e) {
			PLog.logException(TAG, e);

			return false;
		}
	}

	/**
	 * Finds the ticket whose _id equals violationId and builds a DynamicAdjustment from the first
	 * two projected columns, an int and a string. Returns null when no ticket matches or the query
	 * throws. The finally block closes the cursor on the early return path too.
	 */
	public DynamicAdjustment getDynamicAdjustment(String violationId) {
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_TICKET, DynamicAdjustment.COLUMNS, ID + " = ?", new String[]{violationId}, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				int id = cursor.getInt(0);
				String note = cursor.getString(1);

				return new DynamicAdjustment(id, note);
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}
	
	/**
	 * Each call builds a new helper on the same file and version. Opening its database also runs
	 * any pending create or upgrade, and the caller owns and must close what it opens.
	 */
	public CustomSQLiteOpenHelper getDBOpenHelper(Context context)
	{
		return new CustomSQLiteOpenHelper(context);
	}
	
	/**
	 * Class to manage our database creation and upgrades.
	 *
	 */
    public class CustomSQLiteOpenHelper extends SQLiteOpenHelper {
    	
    	/**
    	 * DDL strings are built once in the constructor. onCreate runs them all, and several
    	 * onUpgrade steps reuse them, so a table created during an upgrade gets the current full
    	 * definition.
    	 */
    	private String mCreateTableTicketTable;
    	private String mCreateTableOpenTickets;
    	private String mCreateGpsTable;
    	private String mCreateOpenEventTransactions;
    	private String mCreateEventTransactions;
    	private String mCreateOfficerReportsTable;
    	private String mCreateViolationTypeTable;
    	private String mCreateChalkingInfoTable;
    	private String mCreatePermitsTable;
    	private String mCreatePermitsIndex;
        private String mCreateLPNSearchesTable;
    	private String mCreatePermitsUniqueIndex;
		private String mCreateLPRViolationTable;

    	/**
    	 * Kept for the permit steps of onUpgrade, which reset the stored last permit update value
    	 * through ApplicationSettings.
    	 */
    	private Context customSQLiteOpenHelperContext;
    	
    	public CustomSQLiteOpenHelper(Context context) {
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);

    		customSQLiteOpenHelperContext = context;
    		
        	// Holds the full current ticket schema used for fresh installs. A new column must be
        	// added both here and in a new onUpgrade step, or fresh and upgraded databases end up
        	// with different columns.
        	mCreateTableTicketTable = "CREATE TABLE "  + TABLE_TICKET + " ( "
			+ ID + " INTEGER PRIMARY KEY NOT NULL,"
			+ LPN + " TEXT, "
			+ VIN + " TEXT, "
			+ LOCATION + " TEXT, "
			+ STATE_ID + " INTEGER NOT NULL,"
			+ SPACE + " INTEGER NOT NULL,"
			+ ZONE_ID + " INTEGER NOT NULL,"
			+ VIOLATION_ID + " INTEGER NOT NULL,"
			+ MAKE_ID + " INTEGER,"
			+ MODEL_ID + " INTEGER,"
			+ COLOR_ID + " INTEGER,"
			+ MAKE + " TEXT,"
			+ MODEL + " TEXT,"
			+ COLOR + " TEXT,"
			+ NOTES + " TEXT,"
			+ INTERNAL_NOTES + " TEXT,"
			+ IMAGE_FILE + " TEXT,"
			+ IS_VIOLATION + " INTEGER NOT NULL,"
			+ IS_SYNCED + " INTEGER NOT NULL,"
			+ DATE + " TEXT NOT NULL,"
			+ ERROR_MESSAGE + " TEXT,"
			+ HAS_ERROR + " INTEGER,"
			+ VOID + " INTEGER DEFAULT 0,"
			+ OPERATOR_ID + " INTEGER DEFAULT 0, "
			+ PLATE_TYPE_ID + " INTEGER DEFAULT 0, "
			+ PLATE_TYPE_NAME + " TEXT DEFAULT \"\", "
			+ VOID_MESSAGE + " TEXT DEFAULT \"\", "
			+ USER_DEF_1 + " TEXT DEFAULT '', "
			+ USER_DEF_2 + " TEXT DEFAULT '', "
			+ USER_DEF_3 + " TEXT DEFAULT '', "
			+ USER_DEF_4 + " TEXT DEFAULT '', "
			+ USER_DEF_5 + " TEXT DEFAULT '', "
            + USER_DEF_6 + " TEXT DEFAULT '', "
            + USER_DEF_7 + " TEXT DEFAULT '', "
            + USER_DEF_8 + " TEXT DEFAULT '', "
            + USER_DEF_9 + " TEXT DEFAULT '', "
            + USER_DEF_10 + " TEXT DEFAULT '', "
			+ "operatoruser_id" + " TEXT, "
			+ CHALKING_MARK_ID + " INTEGER DEFAULT 0, "
			+ LPR_VIOLATION_ID + " INTEGER DEFAULT 0, "
			+ FIRST_CHALKING_MARK_ID + " INTEGER DEFAULT 0, "
			+ DYNAMIC_ADJUST_AMOUNT + " INTEGER DEFAULT 0, "
            + DYNAMIC_ADJUST_NOTE + " TEXT DEFAULT NULL, "
			+ NUMBER + " TEXT, "
			+ IMAGE_COUNT + " INTEGER DEFAULT 0, "
            + VOID_TYPE_ID + " INTEGER DEFAULT 0)";
        	
        	mCreateTableOpenTickets = "CREATE TABLE " + TABLE_OPENTICKETS + " ( "
			+ ID + " INTEGER PRIMARY KEY NOT NULL, "
			+ NUMBER + " TEXT, "
			+ OPERATOR_ID + " INTEGER DEFAULT 0) ";
        	
        	// The uploading column is part of fresh installs here; older databases receive it from
        	// the version 30 step.
        	mCreateGpsTable = "CREATE TABLE " + TABLE_GPS_COORDINATES + " ( "
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ "latitude" + " TEXT,"
			+ "longitude" + " TEXT,"
			+ "device_id" + " TEXT,"
			+ "gpsstatus" + " INTEGER,"
			+ "gpsquality" + " TEXT,"
			+ "datecreated" + " TEXT,"
        	+ UPLOADING + " INTEGER DEFAULT 0,"
			+ "userId" + " TEXT )";
        	
        	mCreateOpenEventTransactions = "CREATE TABLE " + TABLE_OPEN_EVENT_TRANSACTIONS + " ( "
			+ ID + " INTEGER PRIMARY KEY NOT NULL, "
			+ OPERATOR_ID + " INTEGER DEFAULT 0  ) ";
        	
        	mCreateEventTransactions = "CREATE TABLE " + TABLE_EVENT_TRANSACTION + " ( "
			+ ID + " INTEGER PRIMARY KEY NOT NULL,"
			+ AMOUNT + " INTEGER,"
			+ TYPE + " TEXT,"
			+ EVENT_ID + " INTEGER,"
			+ DATE + " TEXT NOT NULL,"
			+ CARDHOLDERNAME + " TEXT,"
			+ MASKEDCARDNUMBER + " TEXT,"
			+ EXPDATE + " TEXT,"
			+ AUTHORIZATIONNUMBER + " TEXT,"
			+ OPERATOR_ID + " INTEGER DEFAULT 0  ) ";
        	
        	mCreateOfficerReportsTable = "CREATE TABLE " + TABLE_OFFICER_REPORTS + " ( "
    		+ ID + " INTEGER PRIMARY KEY NOT NULL, "
    		+ OPERATOR_ID + " INTEGER DEFAULT 0, "
    		+ "userId" + " INTEGER, "
    		+ "report_action_id" + " INTEGER, "
    		+ "report_action_list_item_id" + " INTEGER, "
    		+ "report_action_description" + " TEXT, "
    		+ "report_created" + " TEXT, "
    		+ "report_lat" + " TEXT, "
    		+ "report_lng" + " TEXT, "
    		+ "report_note" + " BLOB, " 
    		+ "image_uris_json_array" + " TEXT, "
    		+ "sent_flag" + " INTEGER NOT NULL DEFAULT 0  ) ";
        	
        	// Reads go through ViolationType.COLUMNS, so column order here does not affect them.
        	// doesprint defaults to 1, matching the fallback insertViolationTypes uses when the
        	// key is absent.
        	mCreateViolationTypeTable = "CREATE TABLE " + TABLE_VIOLATION_TYPES + " ( "
    		+ "id" + " INTEGER PRIMARY KEY NOT NULL, "
    		+ "feeincents" + " INTEGER DEFAULT 0, "
    		+ "dueindays" + " TEXT , "
    		+ "name" + " TEXT, "
    		+ "conveniencefeeincents" +" INTEGER DEFAULT 0, "
    		+ "deleted" + " INTEGER DEFAULT 0, "
    		+ "order_int" + " INTEGER DEFAULT 0, "
    		+ "fee_schedule" + " TEXT, "
    		+ "chalkingdefault" + " INTEGER DEFAULT 0,"
    		+ "statutecode" + " TEXT,"
            + "doesprint" + " INTEGER DEFAULT 1,"
            + "lastsecondsessioncheck" + " INTEGER DEFAULT 0,"
            + "cale_discount_eligible" + " INTEGER DEFAULT 0)";
        	
        	// id is an INTEGER PRIMARY KEY, an alias for rowid, which is why saveChalkingInfo can
        	// leave it out.
        	mCreateChalkingInfoTable = "CREATE TABLE " + TABLE_CHALKING_INFO + " ( "
    		+ "id" + " INTEGER PRIMARY KEY NOT NULL, "
    		+ "ticket_id" + " INTEGER DEFAULT 0, "
    		+ "chalking_mark_id" + " INTEGER DEFAULT 0, "
    		+ "chalking_match_date" + " TEXT, "
    		+ "chalking_match_time_limit" + " TEXT, "
			+ CHALKING_FIRST_MARKED + " TEXT, "
    		+ "chalking_match_difference" + " INTEGER DEFAULT 0)";
        	
        	// Current permits shape, used for fresh installs and by the version 22 step that drops
        	// and recreates the table. It already includes operator_id and grace_time, which later
        	// ALTER steps then try to add again inside a try.
        	mCreatePermitsTable = "CREATE TABLE " + PermitTable.TABLE_NAME + " ( "
			+ PermitTable.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ PermitTable.VEHICLE_ID + " INTEGER DEFAULT -1, "
			+ PermitTable.LPN + " TEXT, "
			+ PermitTable.SEARCH + " TEXT, "
			+ PermitTable.DISPLAY + " TEXT, "
			+ PermitTable.ZONEID + " INTEGER, "
			+ PermitTable.START_DATE + " DATETIME, "
			+ PermitTable.END_DATE + " DATETIME, "
			+ PermitTable.ID + " INTEGER, "
			+ PermitTable.GRACE_TIME + " INTEGER NOT NULL DEFAULT 0, "
			+ PermitTable.OPERATOR_ID + " INTEGER)";
        	
        	// The index is named idxsearch; the version 15 step creates the same index with an
        	// inline copy of this statement.
        	mCreatePermitsIndex = "CREATE INDEX idx" + PermitTable.SEARCH + " ON " + PermitTable.TABLE_NAME + " (" + PermitTable.SEARCH + ")";

            mCreateLPNSearchesTable = "CREATE TABLE " + TABLE_VEHICLE_LPN + " ( "
                    + ID + " INTEGER PRIMARY KEY NOT NULL, "
                    + LPN + " TEXT NOT NULL, "
                    + "operatoruser_id" + " INTEGER DEFAULT 0, "
                    + DATE + " TEXT NOT NULL, "
                    + ZONE_ID + " INTEGER DEFAULT 0, "
					+ FUZZY_MATCHING_ENABLED + " INTEGER DEFAULT 0 )";
        	
        	// This index is what lets INSERT OR REPLACE in insertPermits replace a row that
        	// repeats vehicle_id, zoneid, permit_id and operator_id. Creating it fails if such
        	// duplicates are already stored.
        	mCreatePermitsUniqueIndex = "CREATE UNIQUE INDEX idxunique ON " + PermitTable.TABLE_NAME + " (" + PermitTable.VEHICLE_ID + ", " + PermitTable.ZONEID + ", " + PermitTable.ID + ", " + PermitTable.OPERATOR_ID + ")";

			// violation_id defaults to -1, the marker getLPRViolation uses for violations not yet
			// linked. first_marked is included, so tables created from this string already have
			// the column added by step 33.
			mCreateLPRViolationTable = "CREATE TABLE " + TABLE_LPR_VIOLATION + " ( "
					+ LPR_VIOLATION_ID_KEY + " INTEGER PRIMARY KEY NOT NULL, "
					+ VIOLATION_ID + " INTEGER DEFAULT -1, "
					+ OPERATOR_ID + " INTEGER, "
					+ LPN + " TEXT, "
					+ STATE_ID + " INTEGER, "
					+ LPR_VIOLATION_ZONE_NAME + " TEXT, "
					+ "state_abbr" + " TEXT, "
					+ "latitude" + " TEXT, "
					+ "longitude" + " TEXT, "
					+ "lpr_created" + " DATETIME, "
					+ FIRST_CHALKING_MARK_ID + " TEXT, "
					+ "last_chalking_mark_id" + " TEXT, "
					+ LPR_FIRST_MARKED + " TEXT, "
					+ DATE + " TEXT, "
					+ "elapsed_time" + " TEXT, "
					+ "created" + " DATETIME)";
        }

		/**
		 * Runs once for a new database, inside the transaction SQLiteOpenHelper opens, so a
		 * failing statement leaves no partial schema. The permits table is created before its two
		 * indexes, which need it to exist.
		 */
		@Override
        public void onCreate(SQLiteDatabase db) {
			
			PLog.i(TAG, "Creating database tables");
			
        	PLog.i(TAG, mCreateTableTicketTable);
        	db.execSQL(mCreateTableTicketTable);
        	
        	PLog.i(TAG, mCreateTableOpenTickets);
        	db.execSQL(mCreateTableOpenTickets);
        	
        	PLog.i(TAG, mCreateGpsTable);
        	db.execSQL(mCreateGpsTable);
        	
        	PLog.i(TAG, mCreateOpenEventTransactions);
        	db.execSQL(mCreateOpenEventTransactions);
        	
        	PLog.i(TAG, mCreateEventTransactions);
        	db.execSQL(mCreateEventTransactions);
        	
        	PLog.i(TAG, mCreateOfficerReportsTable);
        	db.execSQL(mCreateOfficerReportsTable);
        	
        	PLog.i(TAG, mCreateViolationTypeTable);
        	db.execSQL(mCreateViolationTypeTable);
        	
        	PLog.i(TAG, mCreateChalkingInfoTable);
        	db.execSQL(mCreateChalkingInfoTable);
        	
        	PLog.i(TAG, mCreatePermitsTable);
        	db.execSQL(mCreatePermitsTable);
        	
        	PLog.i(TAG, mCreatePermitsIndex);
        	db.execSQL(mCreatePermitsIndex);
        	
        	PLog.i(TAG, mCreateLPNSearchesTable);
        	db.execSQL(mCreateLPNSearchesTable);
        	
        	PLog.i(TAG, mCreatePermitsUniqueIndex);
        	db.execSQL(mCreatePermitsUniqueIndex);

			PLog.i(TAG, mCreateLPRViolationTable);
			db.execSQL(mCreateLPRViolationTable);
        }
        
	    /**
	     * Starts at the stored version and falls through every later case to the break after case
	     * 35; a device at version 5 runs steps 5 through 35 in order. SQLiteOpenHelper runs it in
	     * one transaction and records the new version only after it returns, so an uncaught
	     * exception keeps the old version and the upgrade runs again on the next open. Steps
	     * inside a try, or guarded by doesColumnExist, tolerate objects that already exist.
	     */
	    @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	// switch by the previous version to ensure we follow any upgrades in between...
	    	switch (oldVersion)
	    	{
	    		// allow the first version to fall into the next
	    		case 1:
	    			// The GPS table is created here without the uploading column; step 30 adds it.
	    			String upgrade1 = "CREATE TABLE gpscoordinates ( _id integer primary key autoincrement not null,latitude text,longitude text,device_id text,gpsstatus integer,gpsquality text,datecreated text,userId text )";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade1);
		    		db.execSQL(upgrade1);
	    			
	    		// allow the second version to fall into the next
	    		case 2:
	    			String upgrade2 = "CREATE TABLE openeventtransaction ( _id integer primary key not null ) ";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade2);
		    		db.execSQL(upgrade2);
	    			
	    			upgrade2 = "CREATE TABLE eventtransactions ( _id integer primary key not null,amount integer,type text,event_id integer,date text not null,cardholdername text,maskedcardnumber text,expdate text,authorizationnumber text ) ";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade2);
		    		db.execSQL(upgrade2);
	    			
	    		// allow the third version to fall into the next
	    		case 3:
	    			String upgrade3 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + VIN + " text DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade3);
		    		db.execSQL(upgrade3);
		    		
	    		// allow the fourth version to fall into the next
	    		case 4:
	    			String upgrade4 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + LOCATION + " text DEFAULT ''";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade4);
		    		db.execSQL(upgrade4);
		    		
	    		// allow the fifth version to fall into the next
	    		case 5:
	    			String upgrade5 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + OPERATOR_ID + " integer DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade5);
		    		db.execSQL(upgrade5);
		    		
		    		upgrade5 = "ALTER TABLE " + TABLE_OPENTICKETS + " ADD COLUMN " + OPERATOR_ID + " integer DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade5);
		    		db.execSQL(upgrade5);
		    		
		    		upgrade5 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + VOID_MESSAGE + " text DEFAULT \"\"";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade5);
		    		db.execSQL(upgrade5);
		    		
	    		// allow the sixth version to fall into the next
	    		case 6:
	    			String upgrade6 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_1 + " text DEFAULT ''";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade6);
		    		db.execSQL(upgrade6);
		    		
		    		upgrade6 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_2 + " text DEFAULT ''";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade6);
		    		db.execSQL(upgrade6);
		    		
		    		upgrade6 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_3 + " text DEFAULT ''";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade6);
		    		db.execSQL(upgrade6);
		    		
	    		// allow the seventh version to fall into the next
	    		case 7:
	    			String upgrade7 = "ALTER TABLE " + TABLE_OPEN_EVENT_TRANSACTIONS + " ADD COLUMN " + OPERATOR_ID + " integer DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade7);
		    		db.execSQL(upgrade7);
		    		
		    		upgrade7 = "ALTER TABLE " + TABLE_EVENT_TRANSACTION + " ADD COLUMN " + OPERATOR_ID + " integer DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade7);
		    		db.execSQL(upgrade7);
		    		
	    		// allow the eighth version to fall into the next
	    		case 8:
	    			// This reuses the current officer reports definition, which already has
	    			// image_uris_json_array and sent_flag, so step 16 checks for those columns
	    			// before adding them.
	    			String upgrade8 = mCreateOfficerReportsTable;
		    		PLog.i(TAG, "Upgrading Database: " + upgrade8);
		    		db.execSQL(upgrade8);
		    		
		    		upgrade8 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + PLATE_TYPE_ID + " integer DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade8);
		    		db.execSQL(upgrade8);
		    		
		    		upgrade8 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + PLATE_TYPE_NAME + " text DEFAULT ''";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade8);
		    		db.execSQL(upgrade8);
		    		
	    		// allow the ninth version to fall into the next
	    		case 9:
	    			String upgrade9 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + INTERNAL_NOTES + " text DEFAULT ''";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade9);
		    		db.execSQL(upgrade9);
		    		
		    		upgrade9 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_4 + " text DEFAULT ''";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade9);
		    		db.execSQL(upgrade9);
		    		
	    		// allow the tenth version to fall into the next
	    		case 10:
	    			// The check lets this step pass over a ticket table that already has userdef5
	    			// instead of failing on a duplicate column.
	    			boolean existCheck = doesColumnExist(db, TABLE_TICKET, USER_DEF_5);
	    			
	    			if (existCheck)
	    			{
	    				PLog.i(TAG,  "Database already upgraded");
	    			}
	    			else
	    			{
		    			String upgrade10 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_5 + " text DEFAULT ''";
			    		PLog.i(TAG, "Upgrading Database: " + upgrade10);
			    		db.execSQL(upgrade10);
	    			}
		    		
	    		// allow the eleventh version to fall into the next
	    		case 11:
	    			// Violation types start here in their first shape; steps 13, 14, 17, 26 and 35
	    			// add the remaining columns.
	    			String upgrade11 = "CREATE TABLE violation_types ( id INTEGER PRIMARY KEY NOT NULL, feeincents INTEGER DEFAULT 0, dueindays TEXT , name TEXT, conveniencefeeincents INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, order_int INTEGER DEFAULT 0, fee_schedule TEXT)";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade11);
		    		db.execSQL(upgrade11);
		    		
	    		// allow the twelfth version to fall into the next
	    		case 12:
	    			String upgrade12 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + CHALKING_MARK_ID + " integer DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade12);
		    		db.execSQL(upgrade12);
		    		
	    		// allow the thirteenth version to fall into the next
	    		case 13:
	    			String upgrade13 = "ALTER TABLE " + TABLE_VIOLATION_TYPES + " ADD COLUMN " + "chalkingdefault" + " INTEGER DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade13);
		    		db.execSQL(upgrade13);
		    		
	    		// allow the fourteenth version to fall into the next
	    		case 14:
	    			String upgrade14 = "ALTER TABLE " + TABLE_VIOLATION_TYPES + " ADD COLUMN " + "statutecode" + " TEXT";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade14);
		    		db.execSQL(upgrade14);
		    		
	    		// allow the fifteenth version to fall into the next
	    		case 15:
	    			// add the permits table
	    			String upgrade15 = "CREATE TABLE permits ( _id INTEGER PRIMARY KEY not null,search TEXT, display TEXT, zoneid INTEGER, startdate DATETIME, enddate DATETIME)";
		    		// This early permits shape lacks vehicle_id, licenseplatenumber, permit_id,
		    		// operator_id and grace_time. Step 19 adds the first two, and step 22 replaces
		    		// the whole table.
		    		PLog.i(TAG, "Upgrading Database: " + upgrade15);
		    		db.execSQL(upgrade15);
		    		
		    		// add an index to the permits table for faster querying
		    		PLog.i(TAG, "Upgrading Database: " + "CREATE INDEX idx" + PermitTable.SEARCH + " ON " + PermitTable.TABLE_NAME + " (" + PermitTable.SEARCH + ")");
		    		
		    		db.execSQL("CREATE INDEX idx" + PermitTable.SEARCH + " ON " + PermitTable.TABLE_NAME + " (" + PermitTable.SEARCH + ")");
		    		
	    		// allow the sixteenth version to fall into the next
	    		case 16:
	    			// modify the officer reports table
	    			String upgrade16 = "ALTER TABLE " + TABLE_OFFICER_REPORTS + " ADD COLUMN " + "image_uris_json_array" + " TEXT";
	    			// Officer reports tables created by step 8 already have both columns, so each
	    			// ALTER runs only when its column is missing.
	    			if (!doesColumnExist(db, TABLE_OFFICER_REPORTS, "image_uris_json_array"))
	    			{
			    		PLog.i(TAG, "Upgrading Database: " + upgrade16);
			    		db.execSQL(upgrade16);
	    			}
		    		
		    		upgrade16 = "ALTER TABLE " + TABLE_OFFICER_REPORTS + " ADD COLUMN " + "sent_flag" + " INTEGER NOT NULL DEFAULT 0" + " ";
		    		if (!doesColumnExist(db, TABLE_OFFICER_REPORTS, "sent_flag"))
		    		{
			    		PLog.i(TAG, "Upgrading Database: " + upgrade16);
			    		db.execSQL(upgrade16);
		    		}
		    		
		    		// create the chalking info table (local storage only)
		    		upgrade16 = "CREATE TABLE chalking_info ( id INTEGER PRIMARY KEY NOT NULL, ticket_id INTEGER DEFAULT 0, chalking_mark_id INTEGER DEFAULT 0, chalking_match_date TEXT, chalking_match_time_limit TEXT, chalking_match_difference INTEGER DEFAULT 0)";
		    		// chalking_info is created without chalking_first_marked, which step 34 adds.
		    		PLog.i(TAG, "Upgrading Database: " + upgrade16);
		    		db.execSQL(upgrade16);
		    		
	    		// allow the seventeenth version to fall into the next
	    		case 17:
	    			String upgrade17 = "ALTER TABLE " + TABLE_VIOLATION_TYPES + " ADD COLUMN " + "lastsecondsessioncheck" + " INTEGER DEFAULT 0";
		    		PLog.i(TAG, "Upgrading Database: " + upgrade17);
		    		db.execSQL(upgrade17);
		    		
	    		// allow the eighteenth version to fall into the next
	    		case 18:
	    			String upgrade18 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + FIRST_CHALKING_MARK_ID + " INTEGER DEFAULT 0";
		    		PLog.i(TAG, "Upgrading database: " + upgrade18);
		    		db.execSQL(upgrade18);
		    		
	    		// allow the nineteenth version to fall into the next
	    		case 19:
	    			String upgrade19 = "ALTER TABLE " + TABLE_PERMITS + " ADD COLUMN " + PERMIT_VEHICLE_ID + " INTEGER DEFAULT -1";
		    		PLog.i(TAG, "Upgrading database: " + upgrade19);
		    		db.execSQL(upgrade19);
		    		
		    		upgrade19 = "ALTER TABLE " + TABLE_PERMITS + " ADD COLUMN " + PERMIT_VEHICLE_LPN + " TEXT";
		    		PLog.i(TAG, "Upgrading database: " + upgrade19);
		    		db.execSQL(upgrade19);
		    		
	    		// allow the twentieth version to fall into the next
	    		case 20:
	    			String upgrade20 = mCreateLPNSearchesTable;
		    		PLog.i(TAG, "Upgrading Database: " + upgrade20);
		    		db.execSQL(upgrade20);
		    		
	    			// IF EXISTS keeps this from failing on databases that never had that table.
	    			upgrade20 = "DROP TABLE IF EXISTS " + "reported_incidents";
		    		PLog.i("Upgrading database: " + upgrade20);
		    		db.execSQL(upgrade20);
		    		
		    		upgrade20 = mCreateOfficerReportsTable;
		    		PLog.i(TAG, "Upgrading Database: " + upgrade20);
		    		try
		    		{
		    			db.execSQL(upgrade20);
		    		}
		    		catch (SQLiteException sqlE)
		    		{
		    			PLog.e(TAG, "It is possible that the officer reports table already exists from previous updates, will just continue", sqlE);
		    		}
		    		
	    		// allow the twenty-first version to fall into the next
	    		case 21:
	    			String upgrade21 = "ALTER TABLE " + TABLE_VEHICLE_LPN + " ADD COLUMN " + ZONE_ID + " INTEGER DEFAULT 0";
	    			// Skipped when the LPN searches table, just created by step 20 from the
	    			// current definition, already has zone_id.
	    			if (!doesColumnExist(db, TABLE_VEHICLE_LPN, ZONE_ID))
	    			{
			    		PLog.i(TAG, "Upgrading database: " + upgrade21);
			    		db.execSQL(upgrade21);
	    			}
		    		
	    		// allow the twenty-second version to fall into the next
	    		case 22:
	    			PLog.i(TAG, "Attempting to reset the last permit update time so we can load up all of the permits in the new schema");
	    			
	    			// The last permit update value is cleared only when the helper was given a
	    			// context. The table is dropped and recreated just below, which discards every
	    			// stored permit.
	    			if (customSQLiteOpenHelperContext != null)
	    			{
	    				PLog.i(TAG, "Resetting the last permit update time so we can load up all of the permits in the new schema");
		    			
		    			ApplicationSettings.setLastPermitUpdate(customSQLiteOpenHelperContext, "");
	    			}
	    			
	    			// Recreating the table gives it the current column set, including operator_id
	    			// and grace_time.
	    			String upgrade22 = "DROP TABLE IF EXISTS " + PermitTable.TABLE_NAME;
		    		PLog.i("Upgrading database: " + upgrade22);
		    		db.execSQL(upgrade22);
		    		
	    			upgrade22 = mCreatePermitsTable;
		    		PLog.i(TAG, "Upgrading Database: " + upgrade22);
		    		db.execSQL(upgrade22);
		    		
	    		// allow the twenty-third version to fall into the next
	    		case 23:
	    			// clear the permits and reset the last update time so all of them are loaded again
	    			db.delete(PermitTable.TABLE_NAME, null, null);
	    			
	    			// As in step 22, the last permit update value is cleared because all permit
	    			// rows were deleted just above.
	    			if (customSQLiteOpenHelperContext != null)
	    			{
	    				PLog.i(TAG, "Resetting the last permit update time so we can load up all of the permits in the new schema, again");
		    			
		    			ApplicationSettings.setLastPermitUpdate(customSQLiteOpenHelperContext, "");
	    			}
	    			
	    			try
	    			{
		    			// For databases that went through step 22, this column already exists and
		    			// the ALTER throws, which the catch absorbs.
		    			String upgrade23 = "ALTER TABLE " + TABLE_PERMITS + " ADD COLUMN " + OPERATOR_ID + " INTEGER";
			    		PLog.i(TAG, "Upgrading Database: " + upgrade23);
			    		db.execSQL(upgrade23);
	    			}
	    			catch (SQLiteException sqlE)
	    			{
	    				PLog.e(TAG, "It is possible that we have already added the operator id to the table from previous updates, will just continue", sqlE);
	    			}
	    			
	    		// allow the twenty-fourth version to fall into the next
	    		case 24:
	    			// Step 23 has just emptied the permits table, so no stored duplicates can
	    			// block creating the unique index.
	    			String upgrade24 = mCreatePermitsUniqueIndex;
		    		PLog.i(TAG, "Upgrading Database: " + upgrade24);
		    		db.execSQL(upgrade24);
		    		
	    		// allow the twenty-fifth version to fall into the next
	    		case 25:
	    			try
	    			{
		    			// The catch covers tables recreated in step 22, which already have
		    			// grace_time.
		    			String upgrade25 = "ALTER TABLE " + TABLE_PERMITS + " ADD COLUMN " + PermitTable.GRACE_TIME + " INTEGER NOT NULL DEFAULT 0";
			    		PLog.i(TAG, "Upgrading Database: " + upgrade25);
			    		db.execSQL(upgrade25);
	    			}
	    			catch (SQLiteException sqlE)
	    			{
	    				PLog.e(TAG, "It is possible that we have already added the grace time to the permit table from an older migration where the permit table was created entirely", sqlE);
	    			}
	    			
	    		// allow the twenty-sixth version to fall into the next
	    		case 26:
	    			try
	    			{
		    			// Tables that came from step 11 lack doesprint; the catch logs and
		    			// continues if the column is already present.
		    			String upgrade26 = "ALTER TABLE " + TABLE_VIOLATION_TYPES + " ADD COLUMN " + "doesprint" + " INTEGER DEFAULT 1";
			    		PLog.i(TAG, "Upgrading Database: " + upgrade26);
			    		db.execSQL(upgrade26);
	    			}
	    			catch (SQLiteException sqlE)
	    			{
	    				PLog.e(TAG, "Issue with adding DOES_PRINT to the violation type table - ", sqlE);
	    			}
	    			
	    		// allow the twenty-seventh version to fall into the next
	    		case 27:
	    			try
	    			{
		    			String upgrade27 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + DYNAMIC_ADJUST_AMOUNT + " INTEGER DEFAULT 0";
			    		PLog.i(TAG, "Upgrading database: " + upgrade27);
			    		db.execSQL(upgrade27);
			    		
			    		upgrade27 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + DYNAMIC_ADJUST_NOTE + " TEXT";
			    		PLog.i(TAG, "Upgrading database: " + upgrade27);
			    		db.execSQL(upgrade27);
	    			}
	    			catch (SQLiteException sqlE)
	    			{
	    				PLog.e(TAG, "It is possible that we have already added DynamicAdjustment table from an older migration", sqlE);
	    			}
	    			
	    		// allow the twenty-eighth version to fall into the next
	    		case 28:
	    			try
	    			{
		    			// The three statements share one try, so if the first one throws, this
		    			// step does not create the LPR table or add the ticket column.
		    			String upgrade28 = "ALTER TABLE " + TABLE_VEHICLE_LPN + " ADD COLUMN " + FUZZY_MATCHING_ENABLED + " INTEGER DEFAULT 0";
			    		PLog.i(TAG, "Upgrading database: " + upgrade28);
			    		db.execSQL(upgrade28);

			    		// The current LPR definition is used, so the table already has
			    		// first_marked when step 33 tries to add it, and that step's catch absorbs
			    		// the error.
			    		upgrade28 = mCreateLPRViolationTable;
			    		PLog.i(TAG, "Upgrading database: " + upgrade28);
			    		db.execSQL(upgrade28);

			    		upgrade28 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + LPR_VIOLATION_ID + " INTEGER DEFAULT 0";
			    		PLog.i(TAG, "Upgrading database: " + upgrade28);
			    		db.execSQL(upgrade28);

	    			}
	    			catch (SQLiteException sqlE)
	    			{
	    				PLog.e(TAG, "Issue with adding the LPR violations or updating LPN searches for Fuzzy Matching - ", sqlE);
	    			}
	    			
	    		// allow the twenty-ninth version to fall into the next
	    		case 29:
	    			// the column may already exist, so a failure is only logged
	    			try
	    			{
		    			String upgrade29 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + IMAGE_COUNT + " INTEGER DEFAULT 0";
			    		db.execSQL(upgrade29);
	    			}
	    			catch (SQLiteException sqlE)
	    			{
	    				PLog.e(TAG, "Issue with adding the image count column to the ticket table - ", sqlE);
	    			}
	    			
	    		// allow the thirtieth version to fall into the next
	    		case 30:
	    			try
	    			{
		    			String upgrade30 = "ALTER TABLE " + TABLE_GPS_COORDINATES + " ADD COLUMN " + UPLOADING + " INTEGER DEFAULT 0";
			    		db.execSQL(upgrade30);
	    			}
	    			catch (SQLiteException sqlE)
	    			{
	    				PLog.e(TAG, "Issue with adding the uploading column to the gps coordinates table - ", sqlE);
	    			}
	    			
	    		// allow the thirty-first version to fall into the next
	    		case 31:
	    			try
	    			{
	    				// These ALTERs share one try, so the first one that throws skips the rest.
	    				// Open tickets stored before this step read their number as '0' through
	    				// the column default.
	    				String upgrade31 = "ALTER TABLE " + TABLE_OPENTICKETS + " ADD COLUMN " + NUMBER + " TEXT DEFAULT '0'";
	    				db.execSQL(upgrade31);
	    				
	    				upgrade31 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + NUMBER + " TEXT";
	    				db.execSQL(upgrade31);

	    				upgrade31 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_6 + " TEXT";
	    				db.execSQL(upgrade31);

	    				upgrade31 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_7 + " TEXT";
	    				db.execSQL(upgrade31);

	    				upgrade31 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_8 + " TEXT";
	    				db.execSQL(upgrade31);

	    				upgrade31 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_9 + " TEXT";
	    				db.execSQL(upgrade31);

	    				upgrade31 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + USER_DEF_10 + " TEXT";
	    				db.execSQL(upgrade31);

	    				// Tickets stored before this step have NULL here, and getTicketList's
	    				// operatoruser_id = ? filter never matches NULL, so those tickets do not
	    				// appear in that list.
	    				upgrade31 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + "operatoruser_id" + " TEXT";
	    				db.execSQL(upgrade31);
	    			}
	    			catch (SQLiteException sqlE)
	    			{
	    				PLog.e(TAG, "Issue with adding the new userdef columns and number to violation - ", sqlE);
	    			}
					
				// allow the thirty-second version to fall into the next
				case 32:
					try
					{
						String upgrade32 = "ALTER TABLE " + TABLE_TICKET + " ADD COLUMN " + VOID_TYPE_ID + " INTEGER DEFAULT 0";
						db.execSQL(upgrade32);
					}
					catch (SQLiteException sqlE)
					{
						PLog.e(TAG, "Issue with adding the new userdef columns and number to violation - ", sqlE);
					}

					// allow the thirty-third version to fall into the next
				case 33:
					try
					{
						// Needed for lpr_violation tables created before first_marked joined the
						// definition; tables built from the current string make this throw, and
						// the catch absorbs it.
						String upgrade33 = "ALTER TABLE " + TABLE_LPR_VIOLATION + " ADD COLUMN " + LPR_FIRST_MARKED + " TEXT";
						db.execSQL(upgrade33);
					}
					catch (SQLiteException sqlE)
					{
						PLog.e(TAG, "Issue with adding the new userdef columns and number to violation - ", sqlE);
					}

					// allow the thirty-fourth version to fall into the next
				case 34:
					try
					{
						// Adds chalking_first_marked to chalking_info tables created by step 16,
						// which lack it.
						String upgrade34 = "ALTER TABLE " + TABLE_CHALKING_INFO + " ADD COLUMN " + CHALKING_FIRST_MARKED + " TEXT";
						db.execSQL(upgrade34);
					}
					catch (SQLiteException sqlE)
					{
						PLog.e(TAG, "Issue with adding the new userdef columns and number to chalking info - ", sqlE);
					}

					// allow the thirty-fifth version to fall into the next
				case 35:
					try
					{
						// Violation types that came from step 11 get the discount column with 0 as
						// the default. insertViolationTypes also writes 0 when the key is missing
						// or empty.
						String upgrade35 = "ALTER TABLE " + TABLE_VIOLATION_TYPES + " ADD COLUMN " + "cale_discount_eligible" + " INTEGER DEFAULT 0";
						PLog.i(TAG, "Upgrading Database: " + upgrade35);
						db.execSQL(upgrade35);
					}
					catch (SQLiteException sqlE)
					{
						PLog.e(TAG, "Issue with adding the new cale_discount_eligible column to the violation_types table ", sqlE);
					}


					// The single break closes the fall-through chain. A step for the next version
					// goes above it as a new case, together with raising DATABASE_VERSION.
					break;
	    	}
        }
    }
    
}
