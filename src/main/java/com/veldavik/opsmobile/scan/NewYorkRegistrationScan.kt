/*
 * Turns a New York registration barcode, read as text lines, into a BarcodeScan record. parse
 * walks the lines once, and each line's first three characters pick the field that the rest of the
 * line fills. Plate type and make are looked up through DataStandardsRepository, and color codes
 * go through a fixed table. Fields whose line is missing or unreadable keep their empty, zero or
 * null defaults.
 */
package com.veldavik.opsmobile.scan

import com.veldavik.opsmobile.core.data.PlateType
import com.veldavik.opsmobile.core.repositories.DataStandardsRepository
import com.veldavik.opsmobile.core.utils.PLog

/**
 * Scans and parses NY vehicle registration
 */
data class NewYorkRegistrationScan(
    override val scanSource: String,
    override val lpn: String,
    override val stateAbbreviation: String,
    override val vin: String,
    override val plateTypeId: Int,
    override val make: String,
    override val vehicleYear: Int?,
    override val registrationType: String,
    val plateExpiration: String,
    val bodyType: String,
    val vehicleColor: String
) : BarcodeScan {


    companion object {
        /**
         * Log tag shared by both error paths in parse.
         */
        private const val TAG = "NewYorkRegistrationScan"

        /**
         * Parse the given data and return a new instance of the scan data.
         *
         * @param rawData The raw scanned string.
         * @param scanSource The scan source.
         * @param dataStandardsRepository DataStandardsRepository used to find the matching make
         * and plate type
         *
         * @return NewYorkRegistrationScan parsed from the raw data.
         */
        fun parse(
            rawData: String,
            scanSource: String,
            dataStandardsRepository: DataStandardsRepository
        ): NewYorkRegistrationScan? {
            // Any Exception that escapes the per-line handling ends in the null return below
            // instead of propagating.
            try {
                // Defaults that any missing line leaves in place; if a key appears more than once,
                // the last line wins.
                var lpn = ""
                var vin = ""
                var plateTypeId = 0
                var make = ""
                var registrationType = ""
                var plateExpiration = ""
                var bodyType = ""
                var color = ""
                var vehicleYear: Int? = null

                rawData.lines().forEach {
                    // Per-line guard: a bad line is logged and skipped while the other lines still
                    // parse, e.g. "ZVAABCD" makes toInt throw, so vehicleYear stays null.
                    try {
                        val item = it.trim()
                        // A line needs at least four characters after trimming: a three-character
                        // key plus a value, e.g. "RAMABC1234" gives key "RAM" and value "ABC1234".
                        if (item.length > 3) {
                            val key = item.substring(0, 3)
                            val value = item.substring(3)
                            when (key) {
                                "RAM" -> lpn = value

                                "VAD" -> vin = value

                                "RAL" -> {
                                    // Looked up with state "NY"; when no plate type matches,
                                    // plateTypeId stays 0 and registrationType stays empty.
                                    dataStandardsRepository.getStatePlateType("NY", value)
                                        ?.let { plateType: PlateType ->
                                            plateTypeId = plateType.id.toInt()
                                            registrationType = plateType.code ?: ""
                                        }
                                }

                                "ZVA" -> vehicleYear = value.toInt()

                                "ZVB" -> make = dataStandardsRepository.getPassportVehicleMake(value)

                                "RAG" -> plateExpiration = value

                                "ZVC" -> bodyType = value

                                "ZVE" -> {
                                    // Only the first whitespace-separated token is mapped, so "BK
                                    // WH" yields "Black".
                                    value.split(Regex("\\s+")).firstOrNull()?.let {
                                        color = newYorkToPassportColor(it)
                                    }
                                }
                            }
                        }
                    } catch (ex: Throwable) {
                        // Logs the whole raw line that failed.
                        PLog.e(TAG, "Error parsing line: $it")
                    }
                }

                // stateAbbreviation is always "NY", whatever the data says.
                return NewYorkRegistrationScan(
                    scanSource,
                    lpn,
                    "NY",
                    vin,
                    plateTypeId,
                    make,
                    vehicleYear,
                    registrationType,
                    plateExpiration,
                    bodyType,
                color)
            } catch (ex: Exception) {
                PLog.e(TAG, ex)
            }

            return null
        }

        /**
         * Maps a two-letter code to a color name and returns an empty string for any code not in
         * the table.
         */
        private fun newYorkToPassportColor(colorAbbreviation: String): String {
            when (colorAbbreviation) {
                "BK" -> return "Black"

                "BL" -> return "Blue"

                "BR" -> return "Brown"

                "GL" -> return "Gold"

                "GR" -> return "Green"

                "GY" -> return "Grey"

                "MR" -> return "Maroon"

                "OR" -> return "Orange"

                "PK" -> return "Pink"

                "PR" -> return "Purple"

                "RD" -> return "Red"

                "TN" -> return "Tan"

                "WH" -> return "White"

                "YW" -> return "Yellow"

                else -> return ""
            }
        }
    }
}
