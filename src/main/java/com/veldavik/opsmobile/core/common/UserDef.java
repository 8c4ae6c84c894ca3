/*
 * UserDef describes one configurable form field parsed from a server JSON object, turning its 0/1
 * integer flags into booleans and collecting its drop-down options as UserDefValue items.
 * getUserDefArrayList builds a list of them and can keep only the fields whose visibility code
 * allows them on this app. compareTo orders fields by ascending order. value is the field's
 * entered content and is set separately through setValue.
 */
package com.veldavik.opsmobile.core.common;

import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDef implements Comparable<UserDef> {
	private String label;
	private int key;
	private int page;
	private boolean print;
	private boolean persist;
	private boolean searchable;
	private int order;
	private boolean required;
	private boolean isNumber;
	private String value;
	private boolean strict;
	private boolean callForAutopopulate;
	private boolean isDate;
	private boolean isDropDown;
	private boolean isStreet;
	private String tag;
	private boolean populateStreetFromChalking;
	/**
	 * Holds the visibility code, which the filter compares with the ordinals of visibilityTypes.
	 */
	private int visibleOMM;
	private int dateFormat;
	private boolean defaultCurrentYear;
	private boolean isEditable;
	
	private static final String TAG = "UserDef";

	public static final char[] INT_ACCEPTED_CHARS = {'0','1','2','3','4','5','6','7','8','9','#','&','*','-','.','/','+',' '};

	public enum visibilityTypes {
		HIDDEN,
		NORMAL,
		UPDATE_AFTER_ISSUANCE,
		UPDATE_ON_AND_AFTER_ISSUANCE
	}

	public enum dateFormats {
		NONE,
		CALENDAR,
		MONTH_YEAR_DROP_DOWN
	}

	private ArrayList<UserDefValue> userDefValues;

	public UserDef(JSONObject obj) {
		userDefValues = new ArrayList<UserDefValue>();
		// Keys are read in sequence. If one is missing or of the wrong type, parsing stops there:
		// the later fields keep their Java defaults (false, 0 or null), and the object is still
		// built.
		try{
			label = obj.getString("label");
			key = obj.getInt("key");
			page = obj.getInt("page");
			print = (obj.getInt("print") != 0) ? true : false;
			persist = (obj.getInt("persist") != 0) ? true : false;
			searchable = (obj.getInt("searchable") != 0) ? true : false;
			order = obj.getInt("order");
			required = (obj.getInt("required") != 0) ? true : false;
			isNumber = (obj.getInt("is_int") != 0) ? true : false;
			strict = (obj.getInt("strict") != 0) ? true : false;
			callForAutopopulate = (obj.getInt("call_for_autopopulate") != 0) ? true : false;
			isDate = (obj.getInt("is_date") != 0) ? true : false;
			isDropDown = (obj.getInt("is_dropdown") != 0) ? true : false;
			isStreet = (obj.getInt("is_street") != 0) ? true : false;
			tag = obj.getString("tag");
			populateStreetFromChalking = (obj.getInt("populate_street_from_chalking") != 0) ? true : false;
			visibleOMM = obj.getInt("visible_on_opsman_mobile");
			dateFormat = obj.getInt("date_format");
			// Only exactly 1 counts as true here, whereas the other flags treat any non-zero value
			// as true.
			defaultCurrentYear = (obj.getInt("default_current_year") == 1);
			isEditable = obj.getInt("editable") != 0;

			JSONArray valueArray = obj.getJSONArray("values");

			for(int i = 0; i < valueArray.length(); i++){
				userDefValues.add(new UserDefValue(valueArray.getString(i)));
			}
		}
		catch(JSONException e) {
			PLog.logException(TAG, e);
		}
	}

	public String getLabel() {
		return label;
	}

	public int getKey() {
		return key;
	}

	public int getOrder() {
		// Lower order is first.
		return this.order;
	}

	public boolean isPrintable(){ return print; }
	public boolean isPersistable() {
		return persist;
	}
	public boolean isSearchable() {
		return searchable;
	}
	public boolean isRequired() {
		return required;
	}

	public boolean isNumber(){
		return isNumber;
	}

	public boolean isDropDown(){ return isDropDown; }

	public boolean isStreet() {
		return isStreet;
	}

	public int getDateFormat() {
		return dateFormat;
	}

	public boolean populateStreetFromChalking() { return populateStreetFromChalking; }

	public boolean isStrict(){ return strict; }

	public ArrayList<UserDefValue> getUserDefValues(){return userDefValues;}

	/**
	 * Appends to the list passed in and returns that same list. If any element fails, the loop
	 * stops, and the items added before it stay.
	 */
	public static ArrayList<UserDef> getUserDefArrayList(JSONArray json, ArrayList<UserDef> userDefs, boolean onlyShowOMMNormal) {
		try {
			for (int i = 0; i < json.length(); i++) {
				UserDef userDef = new UserDef(json.getJSONObject(i));
				if(onlyShowOMMNormal){
					// Keeps visibility codes 1 (NORMAL) and 3 (UPDATE_ON_AND_AFTER_ISSUANCE) and
					// drops HIDDEN and UPDATE_AFTER_ISSUANCE.
					if(userDef.getVisibility() == UserDef.visibilityTypes.NORMAL.ordinal() || userDef.getVisibility() == UserDef.visibilityTypes.UPDATE_ON_AND_AFTER_ISSUANCE.ordinal())
						userDefs.add(userDef);
				}
				else {
					userDefs.add(userDef);
				}
			}
		}
		catch(Exception e){
			PLog.logException(TAG, e);
		}

		return userDefs;
	}

	@Override
	public int compareTo(UserDef upper) {
		// Sorting puts lower order first: order 2 compared with order 5 gives -3.
		return this.getOrder() - upper.getOrder();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean callForAutopopulate() {
		return callForAutopopulate;
	}

	public boolean isDate() {
		return isDate;
	}

	public int getPage() {
		return page;
	}

	public boolean defaultToCurrentYear() {
		return defaultCurrentYear;
	}

	public String getTag() {
		// A null tag, an empty tag and the literal "null" text are all reported as no tag.
		if ("null".equals(tag) || tag == null || tag.isEmpty()) {
			return null;
		} else {
			return tag;
		}
	}

	public int getVisibility() { return visibleOMM; }

	public boolean isEditable() {
		return isEditable;
	}

	/**
	 * Wraps one drop-down option for autocomplete. Every option reports id 0 and has no alternate
	 * names.
	 */
	public static class UserDefValue implements IAutoCompleteItem {
		private String value;

		public UserDefValue(String value){
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		@Override
		public int getId() {
			return 0;
		}

		@Override
		public ArrayList getAlternateNames() {
			return null;
		}
	}
}
