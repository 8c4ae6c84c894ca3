/*
 * Holds power transfer settings as plain fields with accessors, plus four schedule slots. The
 * constructor fills every slot, so getSchedule returns a non-null ScheduleSetting until
 * setSchedule stores null in that slot. Apart from setSchedule, no setter checks its value.
 */
package com.rensalix.n5library.note5;

public class PowerTransferSettingValues
{
    public boolean bEnableTransferAfterInactivity;
    public int nTransferAfterInactivityMinutes;
    public boolean bUseTransferSchedule;
    public boolean bEnableOptimizeForReserve;
    public int nReserveTransferPercentage;
    public int nMaxTransferMinutes;
    public int nBehaviorofTransferMessage;
    /**
     * Unlike the other fields this one is private, so other classes reach it through
     * isOrientationHaltsTransfer and setOrientationHaltsTransfer.
     */
    private boolean bOrientationHaltsTransfer;


    /**
     * The size 4 is repeated in the constructor loop and in setSchedule's index check, so all
     * three must change together.
     */
    public ScheduleSetting[] mSchedule = new ScheduleSetting[4];


    public PowerTransferSettingValues()
    {
        for (int i = 0; i < 4; i++)
            mSchedule[i] = new ScheduleSetting();
    }

    public int getBehaviorofTransferMessage() { return nBehaviorofTransferMessage; }

    public int getMaxTransferMinutes() { return nMaxTransferMinutes; }

    public int getReserveTransferPercentage()
    {
        return nReserveTransferPercentage;
    }

    /**
     * No range check here: an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public ScheduleSetting getSchedule(int index)
    {
        return mSchedule[index];
    }

    public int getTransferAfterInactivityMinutes()
    {
        return nTransferAfterInactivityMinutes;
    }

    public boolean isOptimizeForReserve()
    {
        return bEnableOptimizeForReserve;
    }

    public boolean isOrientationHaltsTransfer()
    {
        return bOrientationHaltsTransfer;
    }

    public boolean isUseTransferSchedule()
    {
        return bUseTransferSchedule;
    }

    public boolean isbEnableTransferAfterInactivity()
    {
        return bEnableTransferAfterInactivity;
    }

    public void setBehaviorofTransferMessage(int value) {
        nBehaviorofTransferMessage = value;
    }

    public void setEnableTransferAfterInactivity(boolean value) {
        bEnableTransferAfterInactivity = value;
    }

    public void setMaxTransferMinutes(int value) { nMaxTransferMinutes = value; }

    public void setOptimizeForReserve(boolean value) {
        bEnableOptimizeForReserve = value;
    }

    public void setOrientationHaltsTransfer(boolean value) {
        bOrientationHaltsTransfer = value;
    }

    public void setReserveTransferPercentage(int value) {
        nReserveTransferPercentage = value;
    }

    /**
     * Only indexes 0 to 3 are accepted. schedule is stored as
     * given, even if null. Returns 0 when stored, -1 otherwise.
     */
    public int setSchedule(int index, ScheduleSetting schedule)
    {
        int rval = -1;

        if (index >= 0 && index < 4)
        {
            mSchedule[index] = schedule;
            rval = 0;
        }

        return rval;
    }

    public void setTransferAfterInactivityMinutes(int value) {
        nTransferAfterInactivityMinutes = value;
    }

    public void setUseTransferSchedule(boolean value) {
        bUseTransferSchedule = value;
    }

    /**
     * Non-static inner class, so a new instance needs an enclosing PowerTransferSettingValues, as
     * in values.new ScheduleSetting().
     */
    public class ScheduleSetting
    {
        /**
         * Start and end minutes of one schedule slot; nothing in this class checks their range or
         * order.
         */
        public int mnStartTimeMinutes;
        public int mnEndTimeMinutes;
    }
}
