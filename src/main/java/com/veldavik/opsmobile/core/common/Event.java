/*
 * Holds an event with a title, start time, fee in cents, zone and permit flag. The start time
 * string is parsed once in the constructor. Getters format the fee and start time as display text.
 */
package com.veldavik.opsmobile.core.common;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Event {

    int id;
    String eventTitle;
    Date startTime;
    int feeIncents;
    int zoneId;
    int allowPermitParking;

    public Event(int _id, String _eventTitle, String _startTime, int _feeIncents, int _zoneId, int _allowPermitParking){
        this.id = _id;
        this.eventTitle = _eventTitle;
        this.feeIncents = _feeIncents;
        this.zoneId = _zoneId;
        this.startTime = getEventStartDate(_startTime);
        this.allowPermitParking = _allowPermitParking;
    }

    private Date getEventStartDate(String startTime) {

        // The single-letter H:m:s pattern also accepts times like 9:5:0. A parse failure is
        // swallowed and leaves the start time null.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);

        Date startTimeDate = null;
        try {
            startTimeDate = formatter.parse(startTime);
        } catch (Exception e) {
        }
        return startTimeDate;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return this.eventTitle;
    }

    public String getFee() {
        // Converts cents to dollars, e.g. 1250 gives 12.5, shown as "Fee: $12.50".
        Float fee = (float) (this.feeIncents / 100.00);

        return "Fee: $" + new DecimalFormat("0.00").format(fee);
    }

    public int getFeeInCents() {
        return this.feeIncents;
    }


    public String getStartDate() {
        String startString = "";

        // A start time that failed to parse yields an empty string, not the "Starts at: " label.
        if (startTime != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH);
            String dateString = formatter.format(startTime);
            startString = "Starts at: " + dateString;
        }
        return startString;
    }

    public Date getStartDateObject() {
        return this.startTime;
    }

    /**
     * Only the value 1 counts as allowed; any other value, 0 or otherwise, gives false.
     */
    public boolean getAllowPermitParking() { return this.allowPermitParking == 1; }
}
