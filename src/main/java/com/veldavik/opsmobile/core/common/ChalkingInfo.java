/*
 * An immutable record linking a ticket to a chalking mark match, plus the table and column names
 * of chalking_info. COLUMNS lists all seven columns in the same order as the constructor's
 * parameters.
 */
package com.veldavik.opsmobile.core.common;

public class ChalkingInfo {

    public static final String TABLE_NAME = "chalking_info";
    public static final String ID = "id";
    public static final String TICKET_ID = "ticket_id";
    public static final String CHALKING_MARK_ID = "chalking_mark_id";
    public static final String CHALKING_MATCH_DATE = "chalking_match_date";
    public static final String CHALKING_MATCH_TIME_LIMIT = "chalking_match_time_limit";
    public static final String CHALKING_MATCH_DIFFERENCE = "chalking_match_difference";
    public static final String CHALKING_FIRST_MARKED = "chalking_first_marked";

    /**
     * The order matches the constructor, so rows read by column index can be passed straight into
     * it.
     */
    public static final String[] COLUMNS = {ID, TICKET_ID, CHALKING_MARK_ID, CHALKING_MATCH_DATE,
            CHALKING_MATCH_TIME_LIMIT, CHALKING_MATCH_DIFFERENCE, CHALKING_FIRST_MARKED};

    private int id;
    private int ticketId;
    private int chalkingMarkId;
    /**
     * Dates and the time limit are kept as the strings given; their format is not checked here.
     */
    private String chalkingMatchDate;
    private String chalkingMatchTimeLimit;
    private int chalkingMatchDifference;
    private String chalkingFirstMarked;

    /**
     * Stores every value as given with no validation; there are no setters, so the fields never
     * change after construction.
     */
    public ChalkingInfo(int id, int ticketId, int chalkingMarkId, String chalkingMatchDate,
                        String chalkingMatchTimeLimit, int chalkingMatchDifference,
                        String chalkingFirstMarked) {
        this.id = id;
        this.ticketId = ticketId;
        this.chalkingMarkId = chalkingMarkId;
        this.chalkingMatchDate = chalkingMatchDate;
        this.chalkingMatchTimeLimit = chalkingMatchTimeLimit;
        this.chalkingMatchDifference = chalkingMatchDifference;
        this.chalkingFirstMarked = chalkingFirstMarked;
    }

    public int getId() {
        return id;
    }

    public int getTicketId() {
        return ticketId;
    }

    public int getChalkingMarkId() {
        return chalkingMarkId;
    }

    public String getChalkingMatchDate() {
        return chalkingMatchDate;
    }

    public String getChalkingMatchTimeLimit() {
        return chalkingMatchTimeLimit;
    }

    public int getChalkingMatchDifference() {
        return chalkingMatchDifference;
    }

    public String getChalkingFirstMarked() {
        return chalkingFirstMarked;
    }
}
