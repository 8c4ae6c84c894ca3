package com.rensalix.n5library.note5;

/**
 * Note5Settings stores this holder in ReaderState and sends it to the service. The setpoint is
 * stored as given, with no range check.
 */
public class BatteryHeaterSettingValues {

    public int mnSetpoint;
    public boolean mbHeaterEnabled;

    // Returns the Heater Setpoint.
    public int getHeaterSetpoint()
    {
        return mnSetpoint;
    }

    // Returns whether the Battery Heater Feature is Enabled.
    public boolean isHeaterEnabled()
    {
        return mbHeaterEnabled;
    }

    // The Heater Setpoint to set.
    public void setHeaterSetpoint(int value)
    {
        mnSetpoint = value;
    }

    // Sets whether the Battery Heater Feature is Enabled.
    public void setMbHeaterEnabled(boolean value)
    {
        mbHeaterEnabled = value;
    }
}
