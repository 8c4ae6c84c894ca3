package com.rensalix.n5library.note5;

/**
 * Light level thresholds, used by Note5Settings for both the keypad and the display. All values
 * are stored as given. No order between the thresholds is enforced, so keeping them consistent is
 * up to the caller.
 */
public class LightLevelSettingValues {

    public int mnSwitchToHighFromMedium;
    public int mnSwitchToLowFromMedium;
    public int mnSwitchToMediumFromHigh;
    public int mnSwitchToMediumFromLow;
    public int mnDelayBeforeSwitchSeconds;

    //The amount of light required for the N5 automatically switch to a Higher light level.
    public int getSwitchToHighFromMedium()
    {
        return mnSwitchToHighFromMedium;
    }

    // The amount of light required for the N5 automatically switch to a Lower light level.
    public int getSwitchToLowFromMedium()
    {
        return mnSwitchToLowFromMedium;
    }

    /**
     * Seconds to wait before switching levels, the value set by setDelayBeforeSwitchSeconds.
     */
    public int getDelayBeforeSwitchSeconds()
    {
        return mnDelayBeforeSwitchSeconds;
    }

    // The amount of light required for the N5 automatically switch to a Medium light level.
    public int getSwitchToMediumFromHigh()
    {
        return mnSwitchToMediumFromHigh;
    }

   // The amount of light required for the N5 automatically switch to a Medium light level.
    public int getSwitchToMediumFromLow()
    {
        return mnSwitchToMediumFromLow;
    }

    // The amount of light required for the N5 automatically switch to a Higher light level.
    public void setSwitchToHighFromMedium(int value)
    {
        mnSwitchToHighFromMedium = value;
    }

    // The amount of light required for the N5 automatically switch to a Lower light level.
    public void setSwitchToLowFromMedium(int value)
    {
        mnSwitchToLowFromMedium = value;
    }

    /*
    Delay before switching light setting (in seconds)
    */
    public void setDelayBeforeSwitchSeconds(int value)
    {
        mnDelayBeforeSwitchSeconds = value;
    }

    // The amount of light required for the N5 automatically switch to a Medium light level.
    public void setSwitchToMediumFromHigh(int value)
    {
        mnSwitchToMediumFromHigh = value;
    }

    // The amount of light required for the N5 automatically switch to a Medium light level.
    public void setSwitchToMediumFromLow(int value)
    {
        mnSwitchToMediumFromLow = value;
    }
}
