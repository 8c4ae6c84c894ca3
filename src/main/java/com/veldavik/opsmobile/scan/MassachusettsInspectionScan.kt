/*
 * Turns the raw text of a Massachusetts inspection sticker barcode into a BarcodeScan, with the
 * state fixed as MA. The VIN, plate number and plate type code come from fixed character offsets.
 * The vehicle year, make and inspection expiry come from the second and third whitespace-separated
 * tokens. Plate type and make are looked up through DataStandardsRepository, so those results
 * depend on its data.
 */
package com.veldavik.opsmobile.scan

import com.veldavik.opsmobile.core.repositories.DataStandardsRepository
import com.veldavik.opsmobile.core.utils.PLog

// Fields are read from fixed positions and whitespace-separated parts of the inspection sticker barcode;
// each field that fails to parse is logged and left at its default.
data class MassachusettsInspectionScan(
    override val scanSource: String,
    override val lpn: String,
    override val stateAbbreviation: String,
    override val vin: String,
    override val plateTypeId: Int,
    override val make: String,
    override val vehicleYear: Int?,
    override val registrationType: String,
    val inspectionExpirationMonth: Int?,
    val inspectionExpirationYear: Int?) : BarcodeScan {

    companion object {
        fun parse(rawData: String,
                  scanSource: String,
                  dataStandardsRepository: DataStandardsRepository): MassachusettsInspectionScan? {
            try {

                val string = rawData

                // Offsets 28 until 34 take six characters; substring throws on text shorter than
                // 34, which the 80..90 length range in BarcodeScan.parse excludes.
                val lpn = try {
                    string.substring(28, 34)
                } catch (t: Throwable) {
                    PLog.e("MassachusettsInspectionScan", "error parsing lpn: " + rawData)
                    ""
                }

                // Characters 6 through 22, seventeen in all.
                val vin = try {
                    string.substring(6, 23)
                } catch (t: Throwable) {
                    PLog.e("MassachusettsInspectionScan", "error parsing vin: " + rawData)
                    ""
                }

                // Both stay 0 and empty when the repository finds no plate type for the code, not
                // only when an exception is thrown.
                var plateTypeId = 0
                var registrationType = ""
                try {
                    // Three characters at 25 through 27, between the VIN and the plate; the
                    // repository lookup is keyed by state MA and this code.
                    val plateTypeCode = string.substring(25, 28)
                    val statePlateType = dataStandardsRepository.getStatePlateType("MA", plateTypeCode)
                    if (statePlateType != null) {
                        plateTypeId = statePlateType.id.toInt()
                        registrationType = statePlateType.code ?: ""
                    }
                } catch (t: Throwable) {
                    PLog.e("MassachusettsInspectionScan", "error parsing plate type: " + rawData)
                }

                val vehicleYear = try {
                    // Splits on runs of whitespace; a second token such as 2015TOYT yields year
                    // 2015 here and make text TOYT below.
                    val fields = string.split("\\s+".toRegex())
                    val yearString = fields[1].substring(0, 4)
                    Integer.valueOf(yearString)
                } catch (t: Throwable) {
                    PLog.e("MassachusettsInspectionScan", "error parsing vehicle year: " + rawData)
                    null
                }

                val make = try {
                    val fields = string.split("\\s+".toRegex())
                    val makeString = fields[1].substring(4)
                    // The stored make is the repository's result for that text, not the text
                    // itself.
                    dataStandardsRepository.getPassportVehicleMake(makeString)
                } catch (t: Throwable) {
                    PLog.e("MassachusettsInspectionScan", "error parsing vehicle make: " + rawData)
                    ""
                }

                val inspectionExpirationMonth = try {
                    val fields = string.split("\\s+".toRegex())
                    // The third token holds MMYYYY, so 062025 gives month 6 and year 2025, since
                    // Integer.valueOf drops the leading zero.
                    val monthString = fields[2].substring(0, 2)
                    Integer.valueOf(monthString)
                } catch (t: Throwable) {
                    PLog.e("MassachusettsInspectionScan", "error parsing inspection expiration month: " + rawData)
                    null
                }

                val inspectionExpirationYear = try {
                    val fields = string.split("\\s+".toRegex())
                    val yearString = fields[2].substring(2, 6)
                    Integer.valueOf(yearString)
                } catch (t: Throwable) {
                    PLog.e("MassachusettsInspectionScan", "error parsing inspection expiration year: " + rawData)
                    null
                }

                return MassachusettsInspectionScan(
                    scanSource = scanSource,
                    lpn = lpn,
                    stateAbbreviation = "MA",
                    vin = vin,
                    plateTypeId = plateTypeId,
                    make = make,
                    vehicleYear = vehicleYear,
                    registrationType = registrationType,
                    inspectionExpirationMonth = inspectionExpirationMonth,
                    inspectionExpirationYear = inspectionExpirationYear
                )
            } catch (e: Exception) {
                // Anything that escapes the per-field blocks yields null rather than a partial
                // scan.
                PLog.e("NewYorkRegistrationScan", e)
                return null
            }
        }
    }

}
