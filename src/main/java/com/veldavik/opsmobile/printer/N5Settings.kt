package com.veldavik.opsmobile.printer

import com.veldavik.opsmobile.core.utils.PLog
import com.rensalix.n5library.BarcodeScanner.BarcodeConfiguration
import com.rensalix.n5library.BarcodeScanner.BarcodeSetting
import com.rensalix.n5library.N5Information
import com.rensalix.n5library.note5.Note5Settings
import com.rensalix.n5library.note5.PowerTransferSettingValues
import com.rensalix.n5library.peripheralpower.PeripPwrControl
import com.rensalix.n5library.peripheralpower.PeripPwrSetting

/**
 * Simple class to set preferred Note5 settings.
 */
class N5Settings {
    /**
     * [setPreferredSettings]
     * Set preferred Note5 power transfer, peripheral power and barcode settings.
     */
    companion object {
        /**
         * Does nothing unless the service and the platform both report available, and never throws
         * to the caller.
         */
        fun setPreferredSettings() {
            try {
                // Make sure service and platform are available
                if (N5Information.isServiceAvailable() and N5Information.isPlatformAvailable()) {
                    val note5Settings = Note5Settings()
                    // Set Power Transfer settings
                    val powerTransferSettingValues = note5Settings.powerTransferSettingValues
                    // Transfer starts after 3 minutes of inactivity and runs for at most 60
                    // minutes.
                    powerTransferSettingValues.setEnableTransferAfterInactivity(true)
                    powerTransferSettingValues.transferAfterInactivityMinutes = 3
                    powerTransferSettingValues.maxTransferMinutes = 60
                    powerTransferSettingValues.setOptimizeForReserve(true)
                    // Applies together with the optimize-for-reserve flag set just above.
                    powerTransferSettingValues.reserveTransferPercentage = 80
                    powerTransferSettingValues.isUseTransferSchedule = false
                    powerTransferSettingValues.isOrientationHaltsTransfer = false
                    // The edited values are assigned back through the setter instead of relying
                    // only on changes to the fetched object.
                    note5Settings.powerTransferSettingValues = powerTransferSettingValues
                    // Set Peripheral Power settings
                    val peripheralPwrControl = PeripPwrControl()
                    // Turn on barcode reader power control
                    peripheralPwrControl.setSetting(PeripPwrSetting.BARCODEREADER, true)
                    // Make sure remaining options are a false value
                    peripheralPwrControl.setSetting(PeripPwrSetting.MAGNETICSTRIPEREADER, false)
                    // Each other reader is set to false explicitly so that only the barcode reader
                    // stays powered.
                    peripheralPwrControl.setSetting(PeripPwrSetting.SMARTCARDREADER, false)
                    peripheralPwrControl.setSetting(PeripPwrSetting.FINGERPRINTREADER, false)
                    peripheralPwrControl.setSetting(PeripPwrSetting.NFCEMVREADER, false)

                    // Create barcode configuration
                    val barcodeConfig = BarcodeConfiguration()
                    // Enable auto mode
                    barcodeConfig.setSetting(BarcodeSetting.AUTOMODE, true)
                    // Turn on audible signal / beep
                    barcodeConfig.setSetting(BarcodeSetting.AUDIBLESIGNAL, true)
                    // Turn on Lower Button
                    barcodeConfig.setSetting(BarcodeSetting.LOWERBUTTON, true)
                    // Turn on Scan LED
                    barcodeConfig.setSetting(BarcodeSetting.SCANLED, true)
                }
            } catch (e: Exception) {
                // Failures are only logged, so the caller cannot tell whether the settings were
                // applied.
                PLog.e("N5Settings", e)
            }
        }
    }
}
