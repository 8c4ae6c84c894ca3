/*
 * Holds one officer report and names the table and columns used to store it. The no-argument
 * constructor leaves every field unset, and setters fill them. The id fields are boxed Integers
 * that stay null until set, while sentFlag is a primitive that starts false. Attachments are held
 * as a single string field rather than a list. toString gives a four-line text summary, not a
 * serialized form.
 */
package com.veldavik.opsmobile.core.common;

/**
 * Model class for officer report
 *
 */
public class OfficerReport {

    //Table name.
    public static final String TABLE_NAME = "officer_reports";

    //Local key.
    public static final String ID = "_id";

    /**
     * The operator id column is kept apart from USER_ID, and the model stores the two as separate
     * Integers.
     */
    public static final String OPERATOR_ID = "operator_id";

    //User OID.
    public static final String USER_ID = "userId";

    //Server action id.
    public static final String REPORT_ACTION_ID = "report_action_id";

    //Type of action performed by officer.
    public static final String REPORT_ACTION_LIST_ITEM_ID = "report_action_list_item_id";

    //Description of action performed.
    public static final String REPORT_ACTION_DESCRIPTION = "report_action_description";

    //Report created date.
    public static final String REPORT_CREATED = "report_created";

    //Report latitude.
    public static final String REPORT_LAT = "report_lat";

    //Report longitude.
    public static final String REPORT_LNG = "report_lng";

    //Report description notes.
    public static final String REPORT_NOTE = "report_note";

    //Reports attachments.
    public static final String IMAGE_URIS_JSON_ARRAY = "image_uris_json_array";

    //Indicates that report is uploaded to server database.
    public static final String SENT_FLAG = "sent_flag";

    //Complete list of columns.
    public static final String[] COLUMNS = { ID,
                                             OPERATOR_ID,
                                             USER_ID,
                                             REPORT_ACTION_ID,
                                             REPORT_ACTION_LIST_ITEM_ID,
                                             REPORT_ACTION_DESCRIPTION,
                                             REPORT_CREATED,
                                             REPORT_LAT,
                                             REPORT_LNG,
                                             REPORT_NOTE,
                                             IMAGE_URIS_JSON_ARRAY,
                                             SENT_FLAG };




    //Class constructor.
    public OfficerReport(){

    }

    //Local Id.
    private Integer mId;
    /**
     * Null until setId is called, so unboxing the result into an int before an id is assigned
     * throws NullPointerException.
     */
    public Integer getId() {
        return mId;
    }
    public void setId(Integer pId) {
        mId = pId;
    }

    //Operator Id.
    private Integer mOperatorId;
    public Integer getOperatorId() {
        return mOperatorId;
    }
    public void setOperatorId(Integer operatorId) {
        this.mOperatorId = operatorId;
    }

    //User OID.
    private Integer mUserId;
    public Integer getUserId() {
        return mUserId;
    }
    public void setUserId(Integer userId) {
        this.mUserId = userId;
    }

    //Action id.
    private Integer mActionId;
    /**
     * The action id is an Integer, while the action list item id below is a String.
     */
    public Integer getActionId() {
        return mActionId;
    }
    public void setActionId(Integer actionId) {
        this.mActionId = actionId;
    }

    //Action list item id.
    private String mActionListItemId;
    public String getActionListItemId() {
        return mActionListItemId;
    }
    public void setActionListItemId(String actionListItemId) {
        this.mActionListItemId = actionListItemId;
    }

    //Action description.
    private String mActionDescription;
    public String getActionDescription() {
        return mActionDescription;
    }
    public void setActionDescription(String actionDescription) {
        this.mActionDescription = actionDescription;
    }

    //Date of Report.
    private String mDate;
    public String getDate() {
        return mDate;
    }
    /**
     * The date is kept as a string; this class applies and checks no format.
     */
    public void setDate(String date) {
        this.mDate = date;
    }

    //Latitude.
    private String mLat;
    public String getLat() {
        return mLat;
    }
    public void setLat(String lat) {
        this.mLat = lat;
    }

    //Longitude.
    private String mLng;
    public String getLng() {
        return mLng;
    }
    public void setLng(String lng) {
        this.mLng = lng;
    }

    //Notes.
    private String mNotes;
    public String getNotes() {
        return mNotes;
    }
    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    //Report attachments.
    private String imageURIsJSONArray;
    /**
     * Returned exactly as stored; this class neither parses nor validates the string.
     */
    public String getImageURIsJSONArray() {
        return imageURIsJSONArray;
    }
    public void setImageURIsJSONArray(String imageURIsJSONArray) {
        this.imageURIsJSONArray = imageURIsJSONArray;
    }

    //Sent flag.
    private boolean sentFlag;
    /**
     * False for a newly built report until setSentFlag changes it.
     */
    public boolean getSentFlag() {
        return sentFlag;
    }
    public void setSentFlag(boolean sentFlag) {
        this.sentFlag = sentFlag;
    }

    /**
     * Joins the action description, latitude, longitude and notes, each followed by a newline;
     * unset fields appear as the text "null". For example, description "Patrol", lat "1.5", lng
     * "2.5" and no notes give "Patrol\n1.5\n2.5\nnull\n".
     */
    @Override
    public String toString(){

        // Because every field is appended with its own newline, the result always has exactly four
        // newline-terminated lines, even when every field is null.
        String reportString = "";

        reportString += this.getActionDescription() + "\n";
        reportString += this.getLat() + "\n";
        reportString += this.getLng() + "\n";
        reportString += this.getNotes() + "\n";

        return reportString;
    }
}
