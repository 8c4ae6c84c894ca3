/*
 * Holds one ticket's fields as loaded from storage or the server. The three constructors all
 * funnel into the first one, which is the only place fields are assigned; the other two pass null
 * or 0 for the data their source lacks. Integer flags from storage become booleans there. After
 * construction, only the violation type, void message, void type id, ticket number and the ten
 * user-defined values can change, through their setters or the key-based setter. formattedDate and
 * hasCustomTicketNumber interpret the stored date and number text for display.
 */
package com.veldavik.opsmobile.core.common;

import com.veldavik.opsmobile.core.utils.UserDefUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One issued ticket as kept in the local ticket table (PPDatabaseManager.getTicket and
 * getTicketList) or read from the outstanding tickets of a plate (TicketUtils). The date is epoch
 * milliseconds as a decimal string.
 */
public class Ticket {

    /**
     * Public and mutable, so callers can change these flags directly. A flag is true only when the
     * constructor received exactly 1; 2, -1 or any other value gives false.
     */
    public boolean isViolation;
    public boolean isVoid;
    /**
     * Only the history-list constructor sets this; tickets built by the other two constructors
     * keep the Java default, false.
     */
    public boolean isSynced;

    private int ticketId;
    private String license;
    private int stateId;
    private String spaceNumber;
    private int zoneId;
    // Only tickets read from the server carry a zone name; local ones have null.
    private String zoneName;
    private int violationId;
    // Only tickets read from the server carry their violation type; local ones have null, and
    // callers look the type up by violation id.
    private ViolationType violationType;
    private int makeId;
    private int modelId;
    private int colorId;
    private String make;
    private String model;
    private String color;
    private String notes;
    private String internalNotes;
    private String fileName;
    private String voidMessage;
    /**
     * Can be changed after construction through setVoidTypeId, unlike most ids here.
     */
    private int voidTypeId;
    /**
     * Kept as text, not a long; formattedDate parses it on each call, and getDate returns it
     * unparsed.
     */
    private String date;
    private String vin;
    private String location;
    private int operatorId;
    private int plateTypeId;
    private String plateTypeName;
    private String userDef1;
    private String userDef2;
    private String userDef3;
    private String userDef4;
    private String userDef5;
    private String userDef6;
    private String userDef7;
    private String userDef8;
    private String userDef9;
    private String userDef10;
    /**
     * These three ids are 0 for history-list tickets, which do not carry them.
     */
    private int chalkingMarkId;
    private int firstChalkingMarkId;
    private int lprViolationId;
    private String dynamicAdjustmentNote;
    private int dynamicAdjustmentAmount;
    private int imageCount;
    /**
     * May hold the text "0" or "null" when no real number came with the ticket;
     * hasCustomTicketNumber filters those.
     */
    private String ticketNumber;

    /**
     * A ticket read from the server, with its zone name after lprViolationId. isViolation and
     * isVoid are 1 for true.
     */
    public Ticket(
            int ticketId,
            String license,
            int stateId,
            String spaceNumber,
            int zoneId,
            int violationId,
            int makeId,
            int modelId,
            int colorId,
            String make,
            String model,
            String color,
            String notes,
            String internalNotes,
            String fileName,
            int isViolation,
            int isVoid,
            String voidMessage,
            String date,
            String vin,
            String location,
            int operatorId,
            int plateTypeId,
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
            String zoneName,
            String dynamicAdjustmentNote,
            int dynamicAdjustmentAmount,
            int imageCount,
            String ticketNumber,
            int voidTypeId) {
        // Every constructor ends up here. Adding a field means adding a parameter here and passing
        // a value from both delegating constructors.
        this.ticketId = ticketId;
        this.license = license;
        this.stateId = stateId;
        this.spaceNumber = spaceNumber;
        this.zoneId = zoneId;
        this.violationId = violationId;
        this.makeId = makeId;
        this.modelId = modelId;
        this.colorId = colorId;
        this.make = make;
        this.model = model;
        this.color = color;
        this.notes = notes;
        this.internalNotes = internalNotes;
        this.fileName = fileName;
        // Exact comparison with 1, so a stored 1 gives true and 0 gives false.
        this.isViolation = isViolation == 1;
        this.isVoid = isVoid == 1;
        this.voidMessage = voidMessage;
        this.date = date;
        this.vin = vin;
        this.location = location;
        this.operatorId = operatorId;
        this.plateTypeId = plateTypeId;
        this.plateTypeName = plateTypeName;
        this.userDef1 = userDef1;
        this.userDef2 = userDef2;
        this.userDef3 = userDef3;
        this.userDef4 = userDef4;
        this.userDef5 = userDef5;
        this.userDef6 = userDef6;
        this.userDef7 = userDef7;
        this.userDef8 = userDef8;
        this.userDef9 = userDef9;
        this.userDef10 = userDef10;
        this.chalkingMarkId = chalkingMarkId;
        this.firstChalkingMarkId = firstChalkingMarkId;
        this.lprViolationId = lprViolationId;
        this.zoneName = zoneName;
        this.dynamicAdjustmentNote = dynamicAdjustmentNote;
        this.dynamicAdjustmentAmount = dynamicAdjustmentAmount;
        this.imageCount = imageCount;
        this.ticketNumber = ticketNumber;
        this.voidTypeId = voidTypeId;
    }

    /**
     * A local ticket with its void message and chalking and LPR ids (PPDatabaseManager.getTicket).
     */
    public Ticket(
            int ticketId,
            String license,
            int stateId,
            String spaceNumber,
            int zoneId,
            int violationId,
            int makeId,
            int modelId,
            int colorId,
            String make,
            String model,
            String color,
            String notes,
            String internalNotes,
            String fileName,
            int isViolation,
            int isVoid,
            String voidMessage,
            String date,
            String vin,
            String location,
            int operatorId,
            int plateTypeId,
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
            String dynamicAdjustmentNote,
            int dynamicAdjustmentAmount,
            int imageCount,
            String ticketNumber,
            int voidTypeId) {
        // Passes null for zoneName, because local rows carry no zone name; everything else is
        // forwarded in the same positions.
        this(ticketId, license, stateId, spaceNumber, zoneId, violationId, makeId, modelId, colorId,
                make, model, color, notes, internalNotes, fileName, isViolation, isVoid, voidMessage,
                date, vin, location, operatorId, plateTypeId, plateTypeName,
                userDef1, userDef2, userDef3, userDef4, userDef5, userDef6, userDef7, userDef8, userDef9, userDef10,
                chalkingMarkId, firstChalkingMarkId, lprViolationId, null,
                dynamicAdjustmentNote, dynamicAdjustmentAmount, imageCount, ticketNumber, voidTypeId);
    }

    /**
     * A local ticket for the history list, with its sync flag but without void message or
     * chalking and LPR ids (PPDatabaseManager.getTicketList). Here date comes before the flags.
     */
    public Ticket(
            int ticketId,
            String license,
            int stateId,
            String spaceNumber,
            int zoneId,
            int violationId,
            int makeId,
            int modelId,
            int colorId,
            String make,
            String model,
            String color,
            String notes,
            String internalNotes,
            String fileName,
            int isViolation,
            String date,
            int isSynced,
            int isVoid,
            String vin,
            String location,
            int operatorId,
            int plateTypeId,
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
            String dynamicAdjustmentNote,
            int dynamicAdjustmentAmount,
            int imageCount,
            String ticketNumber,
            int voidTypeId) {
        // Fills in null for the void message and zone name, and 0 for the chalking, first chalking
        // and LPR ids. isVoid moves to its full-constructor slot here. Many neighbouring
        // parameters share a type, so a caller that swaps two int or two String arguments still
        // compiles and silently stores wrong data.
        this(ticketId, license, stateId, spaceNumber, zoneId, violationId, makeId, modelId, colorId,
                make, model, color, notes, internalNotes, fileName, isViolation, isVoid, null,
                date, vin, location, operatorId, plateTypeId, plateTypeName,
                userDef1, userDef2, userDef3, userDef4, userDef5, userDef6, userDef7, userDef8, userDef9, userDef10,
                0, 0, 0, null,
                dynamicAdjustmentNote, dynamicAdjustmentAmount, imageCount, ticketNumber, voidTypeId);
        // Set after delegation because the full constructor has no sync parameter, and Java
        // requires this(...) to be the first statement.
        this.isSynced = isSynced == 1;
    }

    public int getTicketId() {
        return ticketId;
    }

    public String getLicense() {
        return license;
    }

    public int getStateId() {
        return stateId;
    }

    public String getSpaceNumber() {
        return spaceNumber;
    }

    public int getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public int getViolationId() {
        return violationId;
    }

    /**
     * Null unless a caller has set it, even for tickets read from the server.
     */
    public ViolationType getViolationType() {
        return violationType;
    }

    public void setViolationType(ViolationType violationType) {
        this.violationType = violationType;
    }

    public int getMakeId() {
        return makeId;
    }

    public int getModelId() {
        return modelId;
    }

    public int getColorId() {
        return colorId;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getColor() {
        return color;
    }

    public String getNotes() {
        return notes;
    }

    public String getInternalNotes() {
        return internalNotes;
    }

    /**
     * The name of the ticket's print image in the app's print folder.
     */
    public String getFileName() {
        return fileName;
    }

    public String getVoidMessage() {
        return voidMessage;
    }

    /**
     * Lets a caller record a void message on a ticket built without one, such as a history-list
     * ticket.
     */
    public void setVoidMessage(String voidMessage) {
        this.voidMessage = voidMessage;
    }

    public int getVoidTypeId() {
        return voidTypeId;
    }

    public void setVoidTypeId(int voidTypeId) {
        this.voidTypeId = voidTypeId;
    }

    public String getDate() {
        return date;
    }

    /**
     * The issue date as the printed ticket shows it, e.g. "03/07/24 2:05 PM Thu", or the stored
     * text as it is when that is not epoch milliseconds.
     */
    public String formattedDate() {
        try {
            // A new formatter per call, because SimpleDateFormat keeps mutable state and is not
            // safe to share across threads. Locale.US keeps AM/PM and the weekday abbreviation in
            // English, and no time zone is set, so the device's default zone applies. For example,
            // "0" under UTC gives "01/01/70 12:00 AM Thu".
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
            // Long.parseLong throws NumberFormatException both for text that is not a decimal long
            // and for a null date. Either way the catch below handles it.
            return dateFormat.format(new Date(Long.parseLong(date)));
        } catch (NumberFormatException e) {
            // Returns the stored text unchanged, which is null when date is null.
            return date;
        }
    }

    public String getVin() {
        return vin;
    }

    public String getLocation() {
        return location;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public int getPlateTypeId() {
        return plateTypeId;
    }

    public String getPlateTypeName() {
        return plateTypeName;
    }

    public String getUserDef1() {
        return userDef1;
    }

    public String getUserDef2() {
        return userDef2;
    }

    public String getUserDef3() {
        return userDef3;
    }

    public String getUserDef4() {
        return userDef4;
    }

    public String getUserDef5() {
        return userDef5;
    }

    public String getUserDef6() {
        return userDef6;
    }

    public String getUserDef7() {
        return userDef7;
    }

    public String getUserDef8() {
        return userDef8;
    }

    public String getUserDef9() {
        return userDef9;
    }

    public String getUserDef10() {
        return userDef10;
    }

    /**
     * Keys 1 through 10 map to userDef1 to userDef10; any other key returns "".
     */
    public String getUserDefValueByKey(int key) {
        return UserDefUtils.getUserDefValueByKey(this, key);
    }

    /**
     * Keys 1 through 10 set userDef1 to userDef10; any other key changes nothing.
     */
    public void setUserDefValueByKey(String value, int key) {
        // There is no default branch, so keys outside 1 to 10 fall through and nothing changes. A
        // null value is stored as null.
        switch (key) {
            case 1:
                userDef1 = value;
                break;
            case 2:
                userDef2 = value;
                break;
            case 3:
                userDef3 = value;
                break;
            case 4:
                userDef4 = value;
                break;
            case 5:
                userDef5 = value;
                break;
            case 6:
                userDef6 = value;
                break;
            case 7:
                userDef7 = value;
                break;
            case 8:
                userDef8 = value;
                break;
            case 9:
                userDef9 = value;
                break;
            case 10:
                userDef10 = value;
                break;
        }
    }

    public int getChalkingMarkId() {
        return chalkingMarkId;
    }

    public int getFirstChalkingMarkId() {
        return firstChalkingMarkId;
    }

    /**
     * Returns 0 for tickets built by the history-list constructor.
     */
    public int getLPRViolationId() {
        return lprViolationId;
    }

    public String getDynamicAdjustmentNote() {
        return dynamicAdjustmentNote;
    }

    public int getDynamicAdjustmentAmount() {
        return dynamicAdjustmentAmount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    /**
     * Used to replace the number after construction. Any value, including "0" or null, is stored
     * as given.
     */
    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    /**
     * Like PrintableTicket.hasCustomTicketNumber: a number that is empty, "0" or "null" (none was
     * sent with the ticket id) means the ticket id is the citation number.
     */
    public boolean hasCustomTicketNumber() {
        // The null check comes first so isEmpty and equals are never called on null. Only the
        // exact text "0" is rejected, so "0042" counts as custom. equalsIgnoreCase also rejects
        // "NULL" and "Null".
        return ticketNumber != null && !ticketNumber.isEmpty() && !ticketNumber.equals("0")
                && !ticketNumber.equalsIgnoreCase("null");
    }
}
