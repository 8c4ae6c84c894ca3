/*
 * Defines the vehicle fields a scanned barcode exposes, and routes raw barcode text to a
 * state-specific parser chosen only by its length.
 */
package com.veldavik.opsmobile.scan

import com.veldavik.opsmobile.core.repositories.DataStandardsRepository

interface BarcodeScan {
    val scanSource: String
    val lpn: String
    val stateAbbreviation: String
    val vin: String
    val plateTypeId: Int
    val make: String
    /**
     * Nullable so that a parser can leave a year it could not read unset.
     */
    val vehicleYear: Int?
    val registrationType: String

    companion object {
        const val ZXING_SCAN_RESULT  = 0xC0DE

        // The barcode type is chosen by the length of the raw data
        fun parse(rawData: String,
                  scanSource: String,
                  dataStandardsRepository: DataStandardsRepository): BarcodeScan? {
            // The ranges don't overlap: 85 characters goes to the Massachusetts parser and 230
            // goes to New York, while anything else, empty text included, returns null.
            if (rawData.length in 80..90)
                return MassachusettsInspectionScan.parse(rawData = rawData,
                    scanSource = scanSource,
                    dataStandardsRepository = dataStandardsRepository)
            else if (rawData.length in 225..245)
                return NewYorkRegistrationScan.parse(rawData = rawData,
                    scanSource = scanSource,
                    dataStandardsRepository = dataStandardsRepository)
            else
                return null
        }
    }
}
