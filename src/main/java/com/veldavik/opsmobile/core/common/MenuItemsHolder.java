/*
 * Holds one entry of a menu list, which is either a zone or a text item with an int id and an
 * optional badge. The zone constructor sets isZone, nulls the text and uses the ZONE id; the text
 * constructors do the reverse. toString returns the zone's own text or the item text, depending on
 * which kind the entry is.
 */
package com.veldavik.opsmobile.core.common;

/**
 * This class is used to keep items of the menu.
 */
public class MenuItemsHolder {

	public static final int PRINTER = -2;

	public static final int ZONE = -1;

	/**
	 * Check for collisions when adding an id: the values are not consecutive, and 3, 6 and 17 to
	 * 19 have no constant here.
	 */
	public static final int MENU_HEADER = 0;

	public static final int CREATE_TICKET = 1;
	public static final int PREVIOUS_TICKET = 2;
	public static final int ADD_PRINTER = 4;
	public static final int LPN_LOOKUP = 5;
	public static final int LOGOUT = 8;
	public static final int SUPPORT = 7;
	public static final int PRINTER_MENU = 9;
	public static final int PRINTER_HEADER = 10;
	public static final int OFFICER_REPORT = 11;
	public static final int CHALKING = 12;
	public static final int LPR_VIOLATIONS = 13;
	public static final int ZONE_LIST = 14;
	public static final int MAIN_FRAGMENT = 15;
	public static final int SECOND_FRAGMENT = 16;


	//transit modules
	public static final int TRANSIT_MONITOR = 20;
	public static final int TRANSIT_QR_MONITOR = 21;
	public static final int TRANSIT_NFC_MONITOR = 22;

	public static final int LOGGING = 23;

	public static final int RECENT_ACTIVITIES = 24;


	private String item;
	/**
	 * Must stay consistent with zone, because toString dereferences zone whenever this is true.
	 */
	public boolean isZone = false;

	//Id of menu item.
	private int mItemId ;

	//Badge text of the menu item.
	private String badge = null;

	private Zone zone;

	//Constructor.
	public MenuItemsHolder(Zone zone){

		this.zone = zone;
		this.isZone = true;
		this.item = null;
		this.mItemId = ZONE;
	}

	//Constructor.
	public MenuItemsHolder(String item, int itemId, String badge){

		this.item = item;
		this.isZone = false;
		this.zone = null;
		this.mItemId = itemId;
		this.setBadge(badge);
	}

	//Constructor.
	public MenuItemsHolder(String item, int itemId){
		this(item, itemId, null);
	}

	public Zone getZone(){
		return zone;
	}

	public String getItem(){
		return item;
	}

	public void setItem(String item){
		this.item = item;
	}

	@Override
	public String toString() {
		// A zone entry takes its text from Zone.toString; any other entry returns item, which may
		// be null.
		if(isZone)
			return zone.toString();
		return item;
	}

	//Returns Id of the menu.
	public int getItemId() {
		return mItemId;
	}

	//Sets Id of the menu.
	public void setItemId(int itemId) {
		this.mItemId = itemId;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public String getBadge() {
		return badge;
	}
}
