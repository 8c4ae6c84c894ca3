/*
 * Builds one ZPL string for a parking infraction ticket on a Zebra printer. getTicket clears the
 * inherited builder state and forces several print flags on the ticket. It then picks continuous
 * or black-mark media and calls buildTicketBody, which appends labelled fields, the fee schedule
 * and a bordered frame to ticketStringBuilder while advancing currentRow. Footer and image-notice
 * rows follow, and the label length is computed last from the final currentRow. Because every
 * helper shares currentRow, addZPLCodes and ticketStringBuilder, reset must run first and the ^LL
 * length only after all rows.
 */
package com.veldavik.opsmobile.printer.zebra.builder

import android.content.Context
import android.util.Log
import com.veldavik.opsmobile.core.common.FeeScheduleItem
import com.veldavik.opsmobile.core.common.OperatorSetting
import com.veldavik.opsmobile.core.common.PrintableTicket
import com.veldavik.opsmobile.core.utils.CustomTicketNumber
import com.veldavik.opsmobile.core.utils.ImageUtils
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.core.utils.PPStringUtils
import com.veldavik.opsmobile.core.utils.TicketUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProParkingZebraTicketBuilder(context: Context) : CommonZebraTicketBuilder(context) {
    override fun getTicket(
        context: Context,
        printableTicket: PrintableTicket
    ): String {
        // reset clears rows and text left from a previous ticket, since one builder instance can
        // be reused; the flags below are written onto the caller's ticket, so they apply whatever
        // the caller set.
        reset()
        printableTicket.blackMarkSensing = true
        printableTicket.printImageOnTicket = true
        printableTicket.printImageAvailableOnline = true
        printableTicket.printFeeScheduleOnTicket = true
        printableTicket.labelFeeScheduleFontSize = 1

        PLog.i(LOG_TAG, "Printing Professional Parking ticket")
        addZPLCodes = ""
        checkForCustomPaperSize(printableTicket)

        val isReceipt = printableTicket.receiptType != 0
        // Continuous media unless this is a receipt printed on black-mark paper
        val isContinuousMedia = !(isReceipt && printableTicket.blackMarkSensing)

        // blackMarkSensing was just forced true, so a nonzero receiptType gives ^MNM (mark
        // sensing) and a normal ticket with receiptType 0 gives ^MNN (continuous media).
        addZPLCodes += if (isContinuousMedia) "^MNN" else "^MNM"

        printSpacer(280)

        buildTicketBody(context, printableTicket)
        // A receipt with printFooter off prints no footer and gets no separator; in every other
        // case printFooter's return value decides whether a separator may follow.
        val hasThinBar = when {
            isReceipt && !printableTicket.printFooter -> false
            else -> printFooter(context, printableTicket, false)
        }

        // Print image availability section
        if (printableTicket.image != null && (printableTicket.printZPLImage ||
                    printableTicket.printImageAvailableOnline)
        ) {
            // The separator is added only when the footer reported one; the operator setting then
            // picks a drawn thin line or a blank spacer.
            if (hasThinBar) {
                if (TicketUtils.getPrintHorizontalBars(context)) {
                    printThinLine()
                } else {
                    printSpacer()
                }
            }

            if (printableTicket.printImageAvailableOnline) {
                printNormaltext(
                    TicketUtils.getImageSectionString(
                        context,
                        printableTicket.imageCount
                    ), 2
                )
            }
            printSpacer(20)
        }
        // Only a ZPL-printed image adds length; printImageAvailableOnline alone prints the text
        // notice above and adds nothing here. The signature values are read from PrintableTicket
        // itself, not from this ticket.
        val hasImage = printableTicket.image != null && printableTicket.printZPLImage
        val hasSignature = PrintableTicket.signature != null && PrintableTicket.printSignature

        val imageLength = if (hasImage) ImageUtils.IMAGE_DIMEN else 0
        val signatureLength = if (hasSignature) PrintableTicket.signatureHeight else 0

        // Example: a continuous-media ticket with no image or signature adds 50 + 80 = 130, so a
        // final currentRow of 900 gives ^LL1030.
        val totalLength = imageLength + 50 + signatureLength + (if (isContinuousMedia) 80 else 0)

        // A nonzero receiptLength overrides the computed length and is scaled by
        // FIXED_LENGTH_SCALING to a whole number of dots.
        addZPLCodes += if (printableTicket.receiptLength != 0) {
            "^LL" + (printableTicket.receiptLength * FIXED_LENGTH_SCALING).toInt()
        } else {
            "^LL" + (currentRow + totalLength)
        }
        PLog.i(LOG_TAG, "addZPLCodes = $addZPLCodes")
        // ^XA opens the format, ^POI inverts the print orientation, ^PW sets the width to
        // PAPER_SIZE, ^LH0,0 homes the label and ^CI28 selects UTF-8, before the accumulated body
        // fields.
        return "^XA$addZPLCodes^POI^PW$PAPER_SIZE^LH0,0^CI28$ticketStringBuilder"
    }

    override fun buildTicketBody(context: Context, printableTicket: PrintableTicket) {

        // The date string is read as epoch milliseconds; a non-numeric value makes toLong throw
        // NumberFormatException.
        val ticketDate: Date = Date(printableTicket.date.toLong())

        val currency =
            OperatorSetting.getCurrencyIdentifier(context) ?: "\$"

        // The pattern comes from an operator setting with a fallback; Locale.US keeps the day and
        // AM/PM names in English whatever the device locale.
        val format = SimpleDateFormat(
            OperatorSetting.getStringOperatorSetting(
                context, "omm_ticket_date_format", "MM/dd/yy h:mm a EEE"
            ), Locale.US
        )
        val strTicketDate = format.format(ticketDate)
        val needCustomTicketNumber = printableTicket.hasCustomTicketNumber()
        // The ticketNumber is used only when the ticket has a custom number; either value goes
        // through CustomTicketNumber.get.
        val ticketId =
            (if (needCustomTicketNumber) CustomTicketNumber.get(
                context,
                printableTicket.ticketNumber
            )
            else CustomTicketNumber.get(context, printableTicket.ticketId))

        // Labels are padded with NUL characters, not spaces: "INVOICE #" (9 chars) gets two NULs
        // before ": ", while labels of 11 or more characters, such as "INVOICE AMOUNT", are left
        // as they are.
        val spacesBetweenText = 11


        // Keys BIG
        //ticket number
        // 11 - number of char before a semicolon eq.: INVOICE NUMBER :
        printBarCode(128, ticketId, 40, 1, 1)
        printText(
            "INVOICE #".padEnd(spacesBetweenText, '\u0000') + ": $ticketId",
            0,
            14,
            36,
            0,
            20
        )
        printLargetext("INFRACTION".padEnd(spacesBetweenText, '\u0000') + ": ${printableTicket.violation}", 0)
        printLargetext("ISSUE DATE".padEnd(spacesBetweenText, '\u0000') + ": $strTicketDate", 0)
        if (printableTicket.isViolation) {

            //if there is more than one option, you have to list the fess. Otherwise, just print invoice amount normal
            val mainAmount =
                getMaxFee(printableTicket.fee ?: "0", printableTicket.feeSchedueleItems, currency)

            printBoldTextAtCol(
                "INVOICE AMOUNT".padEnd(spacesBetweenText, '\u0000') + ": $mainAmount",
                20,
                36,
                PAPER_MARGIN,
                25,
                25
            )
            // The reduced-amount lines appear only with two or more schedule items, and the first
            // item is taken as the reduced option.
            if (printableTicket.feeSchedueleItems != null && printableTicket.feeSchedueleItems.size > 1) {

                printableTicket.feeSchedueleItems!!.forEach {
                    Log.e(
                        LOG_TAG,
                        "${it.type} ${it.days} ${it.qualifytext} ${it.totalfine}"
                    )
                }

                val feeScheduleItem = printableTicket.feeSchedueleItems!![0]

                printBoldTextAtCol(
                    "REDUCE AMOUNT ".padEnd(spacesBetweenText, '\u0000') + ": ${currency}${feeScheduleItem.totalfine}",
                    20,
                    36,
                    PAPER_MARGIN,
                    20,
                    25
                )
                printLargetext("(IF PAID WITHIN ${feeScheduleItem.days} DAYS)", 0)

            }
        }
        //Keys regular

        if (printableTicket.hasLpn()) {
            printLargetext(("PLATE".padEnd(spacesBetweenText, '\u0000') + ": ${printableTicket.license}"), 0)
        }
        if (printableTicket.hasLpn()) {
            printLargetext(("PLATE STATE".padEnd(spacesBetweenText, '\u0000') + ": ${printableTicket.state}"), 0)
        }

        if (!printableTicket.zone.isNullOrEmpty())
        printLargetext(("LOT".padEnd(spacesBetweenText, '\u0000') + ": ${printableTicket.zone}"), 0)

        if (PPStringUtils.isNotEmpty(printableTicket.make) && printableTicket.printMake) {
            printLargetext(("VEH MAKE".padEnd(spacesBetweenText, '\u0000') + ": ${printableTicket.make}"), 0)
        }
        if (PPStringUtils.isNotEmpty(printableTicket.model) && printableTicket.printModel) {
            printLargetext(("VEH MODEL".padEnd(spacesBetweenText, '\u0000') + ": ${printableTicket.model}"), 0)        }
        if (PPStringUtils.isNotEmpty(printableTicket.color)) {
            printLargetext(("VEH COLOR".padEnd(spacesBetweenText, '\u0000') + ": ${printableTicket.color}"), 0)
        }

        // The notes line limit comes from an operator setting that defaults to -1; currentRow gets
        // 5 extra rows of gap before the notes.
        if (printableTicket.printNotes && PPStringUtils.isNotEmpty(printableTicket.notes)) {
            val maxLines: Int =
                OperatorSetting.getIntOperatorSetting(context, "omm_print_notes_lines_max", -1)
            currentRow += 5
            printMultilineText(
                "NOTES : ${printableTicket.notes}",
                0,
                false,
                0,
                maxLines,
                47
            )
        }

        //print Officer's name if enabled
        if (printableTicket.printOfficer && PPStringUtils.isNotEmpty(printableTicket.officer)) {
            printLargetext(("STAFF".padEnd(spacesBetweenText, '\u0000') + ": ${printableTicket.officer}"), 0)

        }

        // Print the fee schedule if this is a violation ticket
        if (printableTicket.isViolation && printableTicket.printFeeScheduleOnTicket) {
            // The label text is overwritten on the ticket, and a 30-row gap is added before the
            // schedule is printed.
            printableTicket.labelFeeSchedule = "PAYMENT SCHEDULE"
            setRow(currentRow + 30)
            mPrintSpacerAfterFeeSchedule = false
            printFeeSchedule(context, printableTicket)
        }

        // ^GB draws a box 525 wide and IMAGE_DIMEN + 100 tall with an 8-dot border at x 15 and the
        // current row. Moving the row down only 10 puts the output that follows inside that frame.
        val startCrop = 15
        val width = 525
        val imageHeight = ImageUtils.IMAGE_DIMEN + 100

        ticketStringBuilder.append("^FO$startCrop,${currentRow}^GB${width},$imageHeight,8^FS")
        setRow(currentRow + 10)
    }
    /**
     * The schedule text is split on the literal token "NEWLINE" with empty pieces dropped, and
     * nothing but the trailing spacer prints unless two or more lines remain. Only the part after
     * the first colon is used. Example: "Within 10 days: 10 $25" yields "10" and "$25" for the
     * reduced line, and "After: $50" yields one token for the THEREAFTER line.
     */
    override fun printFeeSchedule(context: Context, printableTicket: PrintableTicket) {
        // Print the fee schedule after the ticket body
        val feeScheduleArr = printableTicket.feescheduletext.split("NEWLINE").filter {
            (it.isNotEmpty())
        }.toTypedArray()

        if(feeScheduleArr.size > 1){
            printText("    ${printableTicket.labelFeeSchedule}", 2, 14, 36, 5, 35)

            for (line in feeScheduleArr) {
                val mDesc = line.split(":")
                // A line without a colon is logged and skipped, so the other lines still print.
                if (mDesc.size < 2) {
                    PLog.e(
                        LOG_TAG,
                        IllegalArgumentException(
                            "Failed to parse the fee schedule text: '$line' from '${printableTicket.feescheduletext}'"
                        )
                    )

                    // Bail out
                    continue
                }
                // replace turns each pair of spaces into one a single time, so a run of three
                // spaces still leaves two and splits into three tokens, which goes to the error
                // branch.
                val mDays = mDesc[1].trim().replace("  ", " ")
                val amounts = mDays.split(" ")
                if (amounts.size == 2) {
                    printText("    Reduced Amount : BY ${amounts[0]}  ${amounts[1]}", 0, 14, 36, 20, 20)
                } else if (amounts.size == 1) {
                    printText("    THEREAFTER    :               $mDays", 0, 14, 36, 20, 20)

                } else {
                    PLog.e(
                        LOG_TAG,
                        IllegalArgumentException(
                            "Failed to parse the fee schedule text: '$line' from '${printableTicket.feescheduletext}'"
                        )
                    )
                }
            }
        }
        // The spacer is added even when no schedule lines were printed.
        printSpacer(30)
    }

    /**
     * The fee and each totalfine are compared as floats after the currency text is stripped, and
     * the original string of the largest is returned. A tie keeps the earlier value, because only
     * a strictly greater amount replaces it. Example: fee "$40" with totals "$25" and "$60"
     * returns "$60". If parsing throws, the best value found so far is kept. The currency is
     * prefixed when it is absent, so "40" becomes "$40".
     */
    private fun getMaxFee(fee: String, arr: List<FeeScheduleItem>?, currency: String): String {
        var maxFeeAmount: Float
        var outliverAmount = fee
        try {
            maxFeeAmount = fee.replace(currency, "").toFloat()
            if (arr != null) {
                for (obj in arr) {
                    val fontLen: Float = obj.totalfine.replace(currency, "").toFloat()
                    if (fontLen > maxFeeAmount) {
                        maxFeeAmount = fontLen
                        outliverAmount = obj.totalfine
                    }
                }
            }
        } catch (e: NumberFormatException) {
            PLog.e(LOG_TAG, "Exception while parsing violation fee amount", e)
        }
        if (outliverAmount.indexOf(currency) == -1) {
            outliverAmount = currency + outliverAmount
        }
        return outliverAmount
    }

    /**
     * Creates this builder through the ZebraTicketBuilder.Factory contract.
     */
    class ProParkingZebraTicketBuilderFactory : ZebraTicketBuilder.Factory() {
        override fun makeTicketBuilder(context: Context): ZebraTicketBuilder {
            return ProParkingZebraTicketBuilder(context)
        }
    }

    companion object {
        /**
         * Log lines are tagged with "OMM:" followed by the simple class name.
         */
        private val LOG_TAG = "OMM:" + ProParkingZebraTicketBuilder::class.java.simpleName
    }
}
