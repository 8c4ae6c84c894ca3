package com.veldavik.opsmobile.core.common;

import android.content.Context;

import com.google.gson.Gson;
import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.utils.PLog;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One violation type. fee and admin_fee are in cents, the flags are ints where 1 means on, and
 * fee_schedule holds the dated price steps.
 */
public class ViolationType {

    /**
     * Our log tag
     */
    public static final String TAG = "ViolationType";

    public static final String TABLE_NAME = "violation_types";

    public static final String VIOLATION_TYPE = "violation_type";

    public static final String FEE_SCHEDULE_ITEMS = "feescheduleitems";

    public static final String ID = "id";
    public static final String FEE = "feeincents";
    public static final String DUE = "dueindays";
    public static final String NAME = "name";
    public static final String ADMIN_FEE = "conveniencefeeincents";
    public static final String DELETED = "deleted";
    public static final String EMPTY_HOLDER = "Old Violation";
    public static final String DOES_PRINT = "doesprint";
    public static final String CALE_DISCOUNT_ELIGIBLE = "cale_discount_eligible";

    public static final String ORDER = "order";
    public static final String ORDERDB = "order_int";

    public static final String FEE_SCHEDULE = "fee_schedule";

    public static final String CHALKING_DEFAULT = "chalkingdefault";
    public static final String STATUTE_CODE = "statutecode";

    public static final String LAST_SECOND_SESSION_CHECK = "lastsecondsessioncheck";

    /**
     * The stored order column is ORDERDB ("order_int"), not ORDER.
     */
    public static final String[] COLUMNS = {
        ID, FEE, DUE, NAME, ADMIN_FEE, DELETED, ORDERDB, FEE_SCHEDULE, CHALKING_DEFAULT, STATUTE_CODE, LAST_SECOND_SESSION_CHECK, DOES_PRINT, CALE_DISCOUNT_ELIGIBLE
    };

    private String id;
    private int fee;
    private String due;
    private String name;
    private int admin_fee;
    private int deleted;
    private int order;
    private List<FeeScheduleItem> fee_schedule;
    private int chalking_default;
    private String statute_code;
    private int last_second_session_check;
    private int does_print;

    private DynamicAdjustment dynamicAdjustment;
    private int cale_discount_eligible;


    /**
     * @param fee           -- Fee of violation
     * @param id            -- Id of Violation
     * @param due           -- Due date
     * @param name          -- Violation name
     * @param admin_fee     -- Admin fee
     * @param deleted       -- Deleted flag
     * @param order         -- The display order
     * @param fee_schedule  -- The fee schedule items
     * @param statute_code
     * @param does_print
     */
    public ViolationType(String fee, String id, String due, String name, String admin_fee,
                         String deleted, String order, List<FeeScheduleItem> fee_schedule, String chalking_default,
                         String statute_code, String last_second_session_session, String does_print, String cale_discount_eligible) {
        // Every numeric argument goes through Integer.parseInt. Null or non-numeric text throws
        // NumberFormatException, which createViolationType catches and turns into a null result.
        super();

        this.fee = Integer.parseInt(fee);
        this.id = id;
        this.due = due;
        this.name = name;
        this.admin_fee = Integer.parseInt(admin_fee);
        this.deleted = Integer.parseInt(deleted);
        this.order = Integer.parseInt(order);
        this.fee_schedule = fee_schedule;
        this.statute_code = statute_code;
        this.chalking_default = Integer.parseInt(chalking_default);
        this.last_second_session_check = Integer.parseInt(last_second_session_session);
        this.does_print = Integer.parseInt(does_print);
        this.cale_discount_eligible = Integer.parseInt(cale_discount_eligible);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    public int getFeeInCents() {
        return fee;
    }

    /**
     * Get the admin fee in cents
     *
     * @return Admin fee in cents
     */
    public int getAdminFee() {
        return admin_fee;
    }

    /**
     * @return the due
     */
    public String getDue() {
        return due;
    }

    public String getStatuteCode() {
        return statute_code;
    }

    /**
     * @return the deleted
     */
    public int getDeleted() {
        return deleted;
    }

    /**
     * @return the order
     */
    public int getOrder() {
        return this.order;
    }

    /**
     * @return the chalking default value. This will return as 1 if true, 0 if false
     */
    public int getChalkingDefault() {
        return chalking_default;
    }


    /**
     * @return the violation type name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the fee schedule formatted as a JSON String
     */
    public String getJSONFeeSchedule() {
        Gson gson = new Gson();
        String dataJson = gson.toJson(fee_schedule);
        return dataJson;
    }

    /**
     * Get the formatted fee. This is converted from cents and is in normal format
     * i.e. XX.XX
     *
     * @return The formatted fee
     */
    public String getFormattedFee() {
        // fee 1250 gives "12.50". DecimalFormat rounds half-even.
        Float formattedFee = ((float) (fee) / 100);
        // round your float to 2 places:
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(formattedFee);
    }

    public int getDoesPrint() {
        return does_print;
    }

    public String getTotalFineAmount() {
        // Sums in float dollars: fee 2500, admin fee 300 and an adjustment of 150 give "29.50".
        // The float sum may carry binary error before it is formatted to two places.
        Float feeTotal = (float) fee / 100 + (float) admin_fee / 100 + (float) getDynamicAdjustment() / 100;
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(feeTotal);
    }


    /**
     * Returns the total fine amount as a String with the decimal point removed.
     *
     * @return fee + admin fee + any dynamic adjustments
     */
    public String getTotalFineAmountInCents() {
        int feeTotal = fee + admin_fee + getDynamicAdjustment();
        return Integer.toString(feeTotal);
    }


    public boolean enabledLastsecondSessionCheck() {
        // Only the value 1 enables the check. Any other value counts as off.
        return last_second_session_check == 1;
    }

    /**
     * Stores the results of a dynamic adjustment call. Currently stores zero or one adjustments
     *
     * @param dynamicAdjustment
     */
    public void setDynamicAdjustment(DynamicAdjustment dynamicAdjustment) {
        this.dynamicAdjustment = dynamicAdjustment;
    }

    /**
     * Returns the cale_discount eligible flag
     */
    public int getCaleDiscountEligible() {
        return cale_discount_eligible;
    }

    /**
     * Returns the dynamic adjustment amount, or 0 if there is none
     */
    public int getDynamicAdjustment() {
        // No stored adjustment counts as zero cents.
        if (dynamicAdjustment == null) {
            return 0;
        }
        return dynamicAdjustment.getAmount();
    }

    /**
     * Returns the fee schedule in text form. If there are any dynamic adjustments takes that into account and
     * adds the surcharge to the price in the fee schedule.
     *
     */
    public String getFeeScheduleTextVersion1(Date ticketDate) {
        // Lines are joined with the literal token "NEWLINE", not '\n'. Dates use the operator's
        // format setting, "MM/dd/yy" by default. fee_schedule and each item's qualify text and
        // type must be non-null.
        Context appContext = TicketingApp.getInstance().getApplicationContext();

        String feeScheduleText = "";
        String dateFormatOpSetting = OperatorSetting.getStringOperatorSetting(appContext, "fee_text_date_format_opsmanmobile", "MM/dd/yy");

        String totalFineAmount = null;
        String qualifyText = null;
        int feeDays = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatOpSetting);

        int fee_schedule_length = fee_schedule.size();

        for (int i = 0; i < fee_schedule_length; i++) {
            FeeScheduleItem feeScheduleItem = fee_schedule.get(i);

            qualifyText = feeScheduleItem.getQualifytext();
            totalFineAmount = feeScheduleItem.getTotalfine();
            feeDays = feeScheduleItem.getDays();


            int dynamicAdjustment = getDynamicAdjustment();
            if (dynamicAdjustment != 0) {
                // BigDecimal keeps the schedule's decimal string exact. The adjustment in cents
                // goes through double: "25.00" plus 150 gives "26.5".
                BigDecimal total = new BigDecimal(totalFineAmount);
                BigDecimal adjustment = BigDecimal.valueOf(((double) dynamicAdjustment) / 100);
                total = total.add(adjustment);
                totalFineAmount = total.toString();
            }

            // THEREAFTER and PAY lines get a localized label and an amount but no date.
            if (qualifyText.equals("THEREAFTER") || qualifyText.equals("PAY")) {
                // since we are not adding days to the issue date, just use the totalfineamount price.
                if (qualifyText.equals("THEREAFTER")) {
                    qualifyText = appContext.getString(R.string.print_fee_schedule_thereafter);
                } else if (qualifyText.equals("PAY")) {
                    qualifyText = appContext.getString(R.string.print_fee_schedule_pay);
                }

                feeScheduleText = feeScheduleText + qualifyText + ":  $" + totalFineAmount + "NEWLINE";
                continue; //skip to next
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(ticketDate);
            if(feeScheduleItem.getType().equals("discount")) {
                // Discount lines show ticketDate + days - 1: 10 days from the 1st shows the 10th.
                // Other types show ticketDate + days.
                feeDays--;
                // if we have a discount period, the date on the receipt should be the last day
                // within the discount period.
                calendar.add(Calendar.DATE, feeDays);
            } else {
                calendar.add(Calendar.DATE, feeDays);
            }

            // Qualify text containing "PAY BY" is swapped for the localized pay-by label. Any
            // other text prints as given.
            if (!qualifyText.contains("PAY BY")) {
                feeScheduleText = feeScheduleText + qualifyText + ": " + dateFormat.format(calendar.getTime()) + "  $" + totalFineAmount + "NEWLINE";
            } else {
                qualifyText = appContext.getString(R.string.print_fee_schedule_payby);
                feeScheduleText = feeScheduleText + qualifyText + ": " + dateFormat.format(calendar.getTime()) + "  $" + totalFineAmount + "NEWLINE";
            }

        }

        return feeScheduleText;
    }

    /**
     * Returns the fee schedule in text form as "due now" / "due after" lines. Each due-after date uses
     * the days of the previous fee schedule item. Falls back to version 1 on any error.
     *
     */
    public String getFeeScheduleTextVersion2(Date ticketDate) {
        // Builds the same "NEWLINE"-joined text as version 1, but from localized due-now and
        // due-after labels.
        String feeScheduleText = "";

        try {

            Context appContext = TicketingApp.getInstance().getApplicationContext();

            String dateFormatOpSetting = OperatorSetting.getStringOperatorSetting(appContext, "fee_text_date_format_opsmanmobile", "MM/dd/yy");

            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatOpSetting);

            int fee_schedule_length = fee_schedule.size();

            String totalFineAmount;
            String type;

            int previousFeeDays = 0;
            int feeDays = 0;

            for (int i = 0; i < fee_schedule_length; i++) {
                FeeScheduleItem feeScheduleItem = fee_schedule.get(i);

                type = feeScheduleItem.getType(); // original, discount, fine, etc..
                totalFineAmount = feeScheduleItem.getTotalfine();
                feeDays = feeScheduleItem.getDays();


                int dynamicAdjustment = getDynamicAdjustment();
                if (dynamicAdjustment != 0) {
                    // Rounds the float sum to cents before formatting: "25.00" plus 150 cents
                    // gives "26.50".
                    Float total = (float) dynamicAdjustment / 100;
                    total = total + Float.parseFloat(totalFineAmount);
                    // round your float to 2 places:
                    DecimalFormat df = new DecimalFormat("0.00");
                    total = (float) Math.round(total * 100) / 100;
                    totalFineAmount = df.format(total);
                }

                // for the first fee in fee schedule
                if (type.equals("original")) {
                    // The "original" line has no date.
                    feeScheduleText = feeScheduleText + appContext.getString(R.string.due_now_label) + totalFineAmount + "NEWLINE";
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(ticketDate);
                    // Uses the previous item's days, not this item's. After an item with 30 days,
                    // a fine line is dated ticketDate + 30, and a discount line ticketDate + 29.
                    int addDays = previousFeeDays;

                    // if we have a discount period, the date on the receipt should be the day who's price the user gets.
                    // this is the only type we need to do -1.
                    if (type.equals("discount")) addDays--;
                    calendar.add(Calendar.DATE, addDays);

                    String due_date = dateFormat.format(calendar.getTime());

                    feeScheduleText = feeScheduleText + appContext.getString(R.string.due_after_label) + " " + due_date + " " + appContext.getString(R.string.due_after_post_date) + totalFineAmount + "NEWLINE";
                }

                // Updated after every item, including "original", so the first dated line uses the
                // original item's days.
                previousFeeDays = feeDays;

            }

            PLog.d(TAG, "The fee schedule text that was generated from getFeeScheduleTextVersion2 = " + feeScheduleText);

        } catch ( Exception e )
        {
           PLog.logException( TAG, e );
           // Any exception, including a null fee_schedule or type, falls back to version 1.
           return getFeeScheduleTextVersion1(ticketDate);
        }

        return feeScheduleText;
    }


    /**
     * Get the formatted Admin fee. This is converted from cents and is in normal format
     * i.e. XX.XX
     */
    public String getAdminFeeAmount() {
        Float formattedFee = ((float) (admin_fee) / 100);
        // round your float to 2 places:
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(formattedFee);
    }

    // return new ViolationType instance
    public static ViolationType createViolationType(String id, String fee, String due, String name, String admin_fee,
                                                    String deleted, String order, String fee_schedule, String chalkingDefault, String statute_code,
                                                    String last_second_session_session, String doesPrint, String caleDiscountEligible) {
        // Returns null instead of throwing when the JSON is malformed, a key is missing, or a
        // numeric field is not a number.
        ViolationType vt = null;

        try {
            // Parse our json specifically for the fee fields.
            JSONArray array = new JSONArray(fee_schedule);

            List<FeeScheduleItem> feeScheduleList = new ArrayList<FeeScheduleItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                // Each schedule entry needs the keys qualifytext, days, totalfine and type.
                // getString throws JSONException when one is absent.
                FeeScheduleItem fsi = new FeeScheduleItem(c.getString("qualifytext"), c.getString("days"), c.getString("totalfine"), c.getString("type"));
                feeScheduleList.add(fsi);
            }

            vt = new ViolationType(fee, id, due, name, admin_fee, deleted, order, feeScheduleList, chalkingDefault, statute_code,
                    last_second_session_session, doesPrint, caleDiscountEligible);

        } catch (Exception e) {
            PLog.logException(TAG, e);
        }

        return vt;
    }

    /**
     * Here we get the fee schedule string for the violation_type
     */
    public static String getFeeScheduleStringForViolation(Context c, ViolationType violationType) {

        // The setting picks the method by name: 1 calls getFeeScheduleTextVersion1 and 2 calls
        // getFeeScheduleTextVersion2. Any other value finds no method and falls back to version 1.
        // Renaming these methods also silently falls back to version 1.
        int feeDateFormatOperateSettingValue = OperatorSetting.getIntOperatorSetting(c, "fee_schedule_format_opsmanmobile", 1);
        String feeDateFormatText = OperatorSetting.getCurrencyIdentifier(c);

        String fee_schedule_string = "";
        String methodName = "";

        try {

            // The current date is passed as a placeholder issue date.

            methodName = "getFeeScheduleTextVersion" + feeDateFormatOperateSettingValue;
            Method m = violationType.getClass().
                    getMethod(methodName, Date.class);

            // The current date stands in for the issue date.
            fee_schedule_string = (String) m.invoke(violationType, new Date());
        } catch (Exception e) {
            PLog.logException(TAG, e);
            fee_schedule_string = violationType.getFeeScheduleTextVersion1(new Date());
        }

        // The currency symbol is swapped in after the text is built, so every "$" in it is
        // replaced, including any that come from localized strings.
        if (!feeDateFormatText.equals("$")) {
            fee_schedule_string = fee_schedule_string.replace("$", feeDateFormatText);
        }

        return fee_schedule_string;
    }

    public List<FeeScheduleItem> getFeeSchedueleItems() {
        return fee_schedule;
    }
}
