/*
 * Front end for device settings. Each getter returns the current object held in ReaderState. Each
 * setter first stores the given object in ReaderState and then sends it to the service client.
 * startPowerTransfer checks platform availability and the requested duration before asking the
 * service client to start a transfer.
 */
package com.rensalix.n5library.note5;

import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.client.ReaderState;

public class Note5Settings
{
    public AudioSettingValues getAudioSettingValues()
    {
        return ReaderState.getAudioSettings();
    }

    public BatteryHeaterSettingValues getBatteryHeaterSettingValues()
    {
        return ReaderState.getBatteryHeaterSettings();
    }

    public LightLevelSettingValues getKeyLightLevelSettingValues()
    {
        return ReaderState.getKeypadLightLevel();
    }

    public LightLevelSettingValues getLEDLightLevelSettingValues()
    {
        // The LED getter and setter use ReaderState's display light level, while the key variants
        // use the keypad light level.
        return ReaderState.getDisplayLightLevel();
    }

    public PowerTransferSettingValues getPowerTransferSettingValues()
    {
        return ReaderState.getPowerTransfer();
    }

    public int setAudioSettingValues(AudioSettingValues values)
    {
        // Only this setter reports a null argument, returning -1; the others below return 0
        // whether or not anything was stored or sent.
        int status = -1;

        if (values != null)
        {
            ReaderState.setAudioSettings(values);
            N5Globals.getServiceClient().sendAudioSettings(values);
            status = 0;
        }

        return status;
    }

    public int setBatteryHeaterSettingValues(BatteryHeaterSettingValues values)
    {
        if (values != null)
        {
            ReaderState.setBatteryHeaterSettings(values);
            N5Globals.getServiceClient().sendBatteryHeaterSettings(values);
        }
        return 0;
    }

    public int setKeyLightLevelSettingValues(LightLevelSettingValues values)
    {
        if (values != null)
        {
            ReaderState.setKeypadLightLevel(values);
            N5Globals.getServiceClient().sendKeyLightLevels(values);

        }
        return 0;
    }

    public int setLEDLightLevelSettingValues(LightLevelSettingValues values)
    {
        if (values != null)
        {
            ReaderState.setDisplayLightLevel(values);
            N5Globals.getServiceClient().sendLedLightLevels(values);

        }
        return 0;
    }

    public int setPowerTransferSettingValues(PowerTransferSettingValues values)
    {
        if (values != null)
        {
            ReaderState.setPowerTransfer(values);
            N5Globals.getServiceClient().sendPowerTransferSettings(values);
        }

        return 0;
    }

    public int startPowerTransfer(int minutes)
    {
        // -1 means the platform is unavailable and -2 a duration outside 1 to 60 minutes; for
        // example 90 with the platform available returns -2 and sends nothing.
        int status = -1;

        if(N5Information.isPlatformAvailable())
        {
            status = -2;
            if (minutes >= 1 && minutes <= 60)
            {
                N5Globals.getServiceClient().startPowerTransfer(minutes);
                status = 0;
            }
        }

        return status;
    }

}
