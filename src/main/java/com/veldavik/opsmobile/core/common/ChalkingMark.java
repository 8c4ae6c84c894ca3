/*
 * Holds one chalk mark on a vehicle: address, street with two cross streets, zone, time limit,
 * stem position and the plate with its state. It is built empty and filled through setters. The
 * string constants name the keys for most fields, with none for the state abbreviation. Boxed
 * Integer ids let an unset value stay null rather than 0.
 */
package com.veldavik.opsmobile.core.common;

public class ChalkingMark {

    /**
     * Key names for the fields below; STREET_STREET and the cross street names come after the
     * plate keys.
     */
    public static final String ID = "id";
    public static final String STREET_STREET_ID = "street_street_id";
    public static final String STREET_CROSS_STREET_1_ID = "street_cross_street_1_id";
    public static final String STREET_CROSS_STREET_2_ID = "street_cross_street_2_id";
    public static final String ADDRESS_STREET_ID = "address_street_id";
    public static final String ZONE_ID = "zone_id";
    public static final String ADDRESS_STREET = "address_street";
    public static final String ADDRESS_NUMBER = "address_number";
    public static final String ADDRESS_DIRECTION = "address_direction";

    public static final String STEM_POSITION = "stem_position";
    public static final String TIME_LIMIT_ID = "time_limit_id";
    public static final String LPN_STATE_ID = "lpn_state_id";
    public static final String LPN = "lpn";

    public static final String STREET_STREET = "street_street";
    public static final String STREET_CROSS_STREET_1 = "street_cross_street_1";
    public static final String STREET_CROSS_STREET_2 = "street_cross_street_2";

    /**
     * Null until setId is called, which sets apart a mark not yet stored from one with a real id.
     */
    private Integer mId;

    private String mAddressStreet;
    private Integer mAddressStreetId;
    private String mAddressNumber;
    private String mAddressDirection;
    private Integer mStemPosition;
    private Integer mTimeLimitId;
    private Integer mLPNStateId;
    /**
     * The plate and its state id and abbreviation are set separately and not kept in step by this
     * class.
     */
    private String mLPN;
    private String mLPNStateAbbreviation;

    /**
     * The main street and the two cross streets each keep a name and an id, set one by one.
     */
    private String mStreetStreet;
    private String mStreetCrossStreet1;
    private String mStreetCrossStreet2;
    private Integer mStreetStreetId;
    private Integer mStreetCrossStreet1Id;
    private Integer mStreetCrossStreet2Id;
    private Integer mZoneId;


    /**
     * Every field starts null; callers fill in only what they know.
     */
    public ChalkingMark() {

    }

    public  String getAddressDirection() {
        return mAddressDirection;
    }
    /**
     * Maps exactly "N", "S", "W" and "E" to full words; any other value, e.g. "NE" or "n", comes
     * back unchanged. A null direction throws NullPointerException because equals is called on the
     * field.
     */
    public String getAddressFullDirection() {
        if(mAddressDirection.equals("N"))
            return "North";
        if(mAddressDirection.equals("S"))
            return "South";
        if(mAddressDirection.equals("W"))
            return "West";
        if(mAddressDirection.equals("E"))
            return "East";
        return mAddressDirection;
    }

    public void setAddressDirection(String addressDirection) {
        this.mAddressDirection = addressDirection;
    }

    public String getAddressNumber() {
        return mAddressNumber;
    }

    public void setAddressNumber(String addressNumber) {
        this.mAddressNumber = addressNumber;
    }

    public String getAddressStreet() {
        return mAddressStreet;
    }

    public void setAddressStreet(String addressStreet) {
        this.mAddressStreet = addressStreet;
    }

    public Integer getAddressStreetId() {
        return mAddressStreetId;
    }

    /**
     * Setters take the value as is, null included, with no checks.
     */
    public void setAddressStreetId(Integer addressStreetId) {
        this.mAddressStreetId = addressStreetId;
    }

    public Integer getLPNStateId() {
        return mLPNStateId;
    }

    public void setLPNStateId(Integer LPNStateId) {
        this.mLPNStateId = LPNStateId;
    }

    public String getLPN() {
        return mLPN;
    }

    public void setLPN(String LPN) {
        this.mLPN = LPN;
    }

    /**
     * Has no matching key constant, unlike the other plate fields.
     */
    public String getLPNStateAbbreviation() {
        return mLPNStateAbbreviation;
    }

    public void setLPNStateAbbreviation(String LPNStateAbbreviation) {
        this.mLPNStateAbbreviation = LPNStateAbbreviation;
    }

    public Integer getTimeLimitId() {
        return mTimeLimitId;
    }

    public void setTimeLimitId(Integer timeLimitId) {
        this.mTimeLimitId = timeLimitId;
    }

    public String getStreetStreet() {
        return mStreetStreet;
    }

    public void setStreetStreet(String streetStreet) {
        this.mStreetStreet = streetStreet;
    }

    public String getStreetCrossStreet1() {
        return mStreetCrossStreet1;
    }

    public void setStreetCrossStreet1(String streetCrossStreet1) {
        this.mStreetCrossStreet1 = streetCrossStreet1;
    }

    public String getStreetCrossStreet2() {
        return mStreetCrossStreet2;
    }

    public void setStreetCrossStreet2(String streetCrossStreet2) {
        this.mStreetCrossStreet2 = streetCrossStreet2;
    }

    public Integer getStreetStreetId() {
        return mStreetStreetId;
    }

    public void setStreetStreetId(Integer streetStreetId) {
        this.mStreetStreetId = streetStreetId;
    }

    public Integer getStreetCrossStreet1Id() {
        return mStreetCrossStreet1Id;
    }

    public void setStreetCrossStreet1Id(Integer streetCrossStreet1Id) {
        this.mStreetCrossStreet1Id = streetCrossStreet1Id;
    }

    public Integer getStreetCrossStreet2Id() {
        return mStreetCrossStreet2Id;
    }

    public void setStreetCrossStreet2Id(Integer streetCrossStreet2Id) {
        this.mStreetCrossStreet2Id = streetCrossStreet2Id;
    }

    /**
     * Zone id is stored only as an id; no zone name is kept here.
     */
    public Integer getZoneId() {
        return mZoneId;
    }

    public void setZoneId(Integer zoneId) {
        this.mZoneId = zoneId;
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        this.mId = id;
    }

    /**
     * Takes a primitive int, so once set the getter returns a non-null boxed value; before that it
     * returns null.
     */
    public void setStemPosition(int stemPosition) {
        this.mStemPosition = stemPosition;
    }

    public Integer getStemPosition() {
        return mStemPosition;
    }
}
