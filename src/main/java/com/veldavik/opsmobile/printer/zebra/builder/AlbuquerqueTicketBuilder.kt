/*
 * Builds one ZPL label string for a rotated parking citation or warning from a PrintableTicket.
 * getTicket collects commands in a list while a running y coordinate moves down the sections:
 * ticket data, violation box, vehicle, notes and an optional signature. It then puts the
 * label-start commands in front and joins everything. When a signature is printed, getTicket
 * stores the signature box position in imageVerticalPosition, which printImageASCII reads to place
 * the graphic field. So getTicket must run before printImageASCII on the same instance for the
 * image to line up.
 */
package com.veldavik.opsmobile.printer.zebra.builder

import android.content.Context
import com.veldavik.opsmobile.core.common.PrintableTicket
import com.veldavik.opsmobile.core.utils.ImageUtils
import com.veldavik.opsmobile.core.utils.PLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlbuquerqueTicketBuilder(context: Context) : CommonZebraTicketBuilder(context) {
    /**
     * Creates this builder through the Factory base, so callers can get a ZebraTicketBuilder
     * without naming this class.
     */
    class AlbuquerqueTicketBuilderFactory : Factory() {
        override fun makeTicketBuilder(context: Context): ZebraTicketBuilder = AlbuquerqueTicketBuilder(context)
    }

    /**
     * Only getTicket changes this, and only when a signature is printed; otherwise it keeps the
     * value from an earlier call on this instance, or 2.
     */
    private var imageVerticalPosition: Int = 2

    override fun getTicket(context: Context, printableTicket: PrintableTicket): String {
        val commands = mutableListOf<String>()
        // y is the running vertical position in dots, and x = 20 is the left margin shared by most
        // fields.
        var y: Int = 0
        var x: Int = 20

        commands.add("^POI")

        commands.add("^AQ")
        // Sets the print width to 576 dots; the 500-dot boxes at x = 20 fit inside it.
        commands.add("^PW" + 576)
        commands.add("^LH0,0")
        // ^CI28 selects UTF-8 encoding for field data.
        commands.add("^CI28")

        var sdf: SimpleDateFormat
        var fmtDate: String? = null
        var fmtTime: String? = null

        try {
            // The date is read as epoch milliseconds in a string; a non-numeric value throws, is
            // logged below, and leaves fmtDate and fmtTime null, which the concatenations later
            // print as the text null.
            val timestamp: Long = printableTicket.date.toLong()
            val date = Date(timestamp)
            sdf = SimpleDateFormat("EEE MM/dd/yy", Locale.US) // (weekday MM/dd/yy) format
            fmtDate = sdf.format(date)

            sdf = SimpleDateFormat("h:mm a", Locale.US)
            fmtTime = sdf.format(date)
        } catch (e: Exception) {
            PLog.e("AlbuquerqueTicket", e)
        }

        // Left-pads with zeros to 10 characters, so "12345" becomes "0000012345"; longer IDs are
        // left as they are.
        val ticketId: String = printableTicket.ticketId.padStart(10, '0')
        val amt: String = if (printableTicket.isViolation) {
            // The fee in cents is padded to five digits, so "2500" becomes "02500"; warnings
            // always show "00000".
            printableTicket.feeincents.padStart(5, '0')
        } else {
            "00000"
        }

        // ^FWR rotates every following field 90 degrees, so all later ^FO coordinates are in the
        // rotated frame.
        commands.add("^FWR") // rotate field orientation
        y = 280
        // Ticket number and amount
        commands.add("^FO" + 540 + "," + y)
        commands.add("^AHB,17")
        // Prints the ID and the amount separated by three spaces, for example "0000012345
        // 02500".
        commands.add("^FD" + ticketId + "   " + amt)
        commands.add("^FS")

        commands.add("^FO" + 175 + "," + (y - 70))
        commands.add("^ARN,22,0")
        commands.add("^FD Parking Citation")
        commands.add("^FS")

        // The box starts at (20, 243) and is 365 tall, so it ends at 608. It encloses the rows
        // from the ticket label (y 248) down to the zone value (y 573).
        commands.add("^FO" + x + "," + (y - 37))
        commands.add("^GB" + 500 + "," + 365 + "," + 2)
        commands.add("^FS")

        val ticketLabel: String = if (printableTicket.isViolation) {
            "Citation No."
        } else {
            "Warning No."
        }
        // y goes from 280 to 248, just inside the top edge of the box drawn above.
        y -= 32
        commands.add("^FO" + x + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD " + ticketLabel)
        commands.add("^FS")
        y += 25
        commands.add("^FO" + x + "," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + ticketId)
        commands.add("^FS")

        y += 35
        commands.add("^FO" + x + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Date")
        commands.add("^FS")
        commands.add("^FO" + 280 + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Time")
        commands.add("^FS")
        y += 25
        commands.add("^FO" + x + "," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + fmtDate)
        commands.add("^FS")
        commands.add("^FO" + 280 + "," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + fmtTime)
        commands.add("^FS")

        y += 35
        commands.add("^FO" + x + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Officer Name")
        commands.add("^FS")
        y += 25
        commands.add("^FO" + x + "," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + printableTicket.officer)
        commands.add("^FS")

        y += 35
        commands.add("^FO" + x + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Agency")
        commands.add("^FS")
        commands.add("^FO" + 280 + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Meter No.")
        commands.add("^FS")
        y += 25
        commands.add("^FO" + x + "," + y)
        commands.add("^ARN,24,0")
        // The Agency column shows userDef2 and the Meter No. column shows userDef1, in that order.
        commands.add("^FD " + printableTicket.userDef2)
        commands.add("^FS")
        commands.add("^FO" + 280 + "," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + printableTicket.userDef1)
        commands.add("^FS")

        y += 35
        commands.add("^FO" + x + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Location")
        commands.add("^FS")
        y += 25
        commands.add("^FO" + x + "," + y)
        commands.add("^ARN,24,0")
        // Location joins userDef3 and userDef4 with a single space.
        commands.add("^FD " + printableTicket.userDef3 + " " + printableTicket.userDef4)
        commands.add("^FS")

        y += 35
        commands.add("^FO" + x + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Zone")
        commands.add("^FS")
        y += 25
        commands.add("^FO" + x + "," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + printableTicket.zone)
        commands.add("^FS")

        // y reaches 618 here. The violation box below starts at 648 and is 190 tall, so it ends at
        // 838 and holds the code, the description and the fee rows.
        y += 45
        commands.add("^FO205," + y) // word is centered
        commands.add("^ARN,22,0")
        commands.add("^FD Violation")
        commands.add("^FS")

        // Violation box
        commands.add("^FO" + x + "," + (y + 30))
        commands.add("^GB" + 500 + "," + 190 + "," + 2)
        commands.add("^FS")
        y += 35
        commands.add("^FO" + x + "," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Code:")
        commands.add("^FS")
        commands.add("^FO" + (x + 50) + "," + y)
        commands.add("^AQN,20,0")
        commands.add("^FD    " + printableTicket.statutecode)
        commands.add("^FS")

        y += 35
        commands.add("^FO" + (x + 5) + "," + y)
        commands.add("^ARN,24,0")
        // ^FB 486,2 wraps the violation text to at most two lines within 486 dots.
        commands.add("^FB" + 486 + ",2")
        commands.add("^FD " + printableTicket.violation)
        commands.add("^FS")

        var payDue: String? = null
        var payDueH: String? = null
        var payDueT: String? = null
        var ticketAmt: String? = null
        var ticketAmtH: String? = null
        // Column x positions shared by each label and the amount printed beneath it; they move to
        // 200 and 380 only when those columns exist.
        var hxOffset: Int = x
        var txOffset: Int = x

        if (printableTicket.isViolation) {
            try {
                // The fee schedule holds rows separated by the literal NEWLINE. From each row only
                // the text between its first and second colon is used. For the first two rows,
                // that text is split into two space-separated tokens, a due value and an amount.
                val lines = printableTicket.feescheduletext.split("NEWLINE")
                // For example, "A: X $25" gives ["X", "$25"]. If only "$25" follows the colon,
                // splitAmt[1] throws, and parsing stops with ticketAmt null.
                var splitAmt = lines[0].split(":")[1].trim().split(" ").filter { it != "" }
                payDue = splitAmt[0]
                ticketAmt = splitAmt[1]

                splitAmt = lines[1].split(":")[1].trim().split(" ").filter { it != "" }
                payDueH = splitAmt[0]
                ticketAmtH = splitAmt[1]

                payDueT = lines[2].split(":")[1].trim()
            } catch (e: Exception) {
                PLog.e("AlbuquerqueTicket", e)
            }

            // This branch runs only when parsing stopped at the first row's amount, so payDueH,
            // ticketAmtH and payDueT are all still null. A single dollar-sign token becomes the
            // amount, under the label "Amount Due".
            if (payDue != null && ticketAmt == null && payDue.startsWith("$")) {
                ticketAmt = payDue
                payDue = "Amount Due"

            } else if (payDueH != null && ticketAmtH == null && payDueH.startsWith("$") && payDueT == null) {
                ticketAmtH = payDueH
                payDueH = "Thereafter"

            } else {
                // Both labels get the "Pay By" prefix here, so payDueH is never null after this
                // branch, and the second column always prints.
                payDue = "Pay By $payDue"
                payDueH = "Pay By $payDueH"
            }

            // Pre-Thereafter Amount
            y += 90
            commands.add("^FO" + x + "," + y)
            commands.add("^AQN,22,0")
            commands.add("^FD " + payDue)
            commands.add("^FS")

            if (payDueH != null) {
                hxOffset = 200
                commands.add("^FO" + hxOffset + "," + y)
                commands.add("^AQN,22,0")
                commands.add("^FD " + payDueH)
                commands.add("^FS")
            }

            if (payDueT != null) {
                txOffset = 380
                commands.add("^FO" + txOffset + "," + y)
                commands.add("^AQN,22,0")
                // The third column's label is fixed, and its amount is the whole trimmed text
                // after the colon on the third row.
                commands.add("^FD Thereafter")
                commands.add("^FS")
            }

            y += 25
            commands.add("^FO" + x + "," + y)
            commands.add("^ARN,22,0")
            commands.add("^FD " + ticketAmt)
            commands.add("^FS")
            if(ticketAmtH != null) {
                commands.add("^FO" + hxOffset + "," + y)
                commands.add("^ARN,22,0")
                commands.add("^FD " + ticketAmtH)
                commands.add("^FS")
            }

            if(payDueT != null) {
                commands.add("^FO" + txOffset + "," + y)
                commands.add("^ARN,22,0")
                commands.add("^FD " + payDueT)
                commands.add("^FS")
            }

        } else {
            // Warning criteria
            y += 45
            commands.add("^FO" + x + "," + y)
            commands.add("^ATN,22,0")
            commands.add("^FD Warning Citation Only")
            commands.add("^FS")
            y += 45
            commands.add("^FO" + x + "," + y)
            commands.add("^ATN,22,0")
            commands.add("^FD No Payment Required")
            commands.add("^FS")
            y += 30
        }

        // Vehicle
        y += 45
        commands.add("^FO205," + y)
        commands.add("^ARN,22,0")
        commands.add("^FD Vehicle")
        commands.add("^FS")

        // Vehicle box
        y += 30
        commands.add("^FO20," + y)
        commands.add("^GB" + 500 + "," + 185 + "," + 2)
        commands.add("^FS")

        // headers
        y += 5
        commands.add("^FO20," + y)
        commands.add("^AQN,22,0")
        val license = printableTicket.license
        // A null or empty plate switches to the VIN, and the same test at the field row keeps the
        // header and the value in step.
        if(license.isNullOrEmpty()) {   // if no plate, replace with vin
            commands.add("^FD VIN No.")
        } else {
            commands.add("^FD License Plate No.")
        }
        commands.add("^FS")

        commands.add("^FO270," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD State")
        commands.add("^FS")
        commands.add("^FO370," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Exp")
        commands.add("^FS")

        // fields
        y += 25
        commands.add("^FO20," + y)
        commands.add("^ARN,24,0")
        if(license.isNullOrEmpty()) {   // if no plate, replace with vin
            commands.add("^FD " + printableTicket.vin)
        } else {
            commands.add("^FD " + printableTicket.license)
        }
        commands.add("^FS")

        commands.add("^FO270," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + printableTicket.stateAbbr)
        commands.add("^FS")
        commands.add("^FO370," + y)
        commands.add("^ARN,24,0")
        // The Exp column shows userDef5; Body Style below shows userDef6.
        commands.add("^FD " + printableTicket.userDef5)
        commands.add("^FS")

        // Make Model headers
        y += 35
        commands.add("^FO20," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Make")
        commands.add("^FS")
        commands.add("^FO270," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Model")
        commands.add("^FS")

        // Make Model fields
        y += 25
        commands.add("^FO20," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + printableTicket.make)
        commands.add("^FS")
        commands.add("^FO270," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + printableTicket.model)
        commands.add("^FS")

        // Body Style Color headers
        y += 35
        commands.add("^FO20," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Body Style")
        commands.add("^FS")
        commands.add("^FO270," + y)
        commands.add("^AQN,22,0")
        commands.add("^FD Color")
        commands.add("^FS")

        // Body Style Color fields
        y += 25
        commands.add("^FO20," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + printableTicket.userDef6)
        commands.add("^FS")
        commands.add("^FO270," + y)
        commands.add("^ARN,24,0")
        commands.add("^FD " + printableTicket.color)
        commands.add("^FS")

        // Notes box
        y += 40
        commands.add("^FO205," + y)
        commands.add("^ARN,22,0")
        commands.add("^FD Notes")
        commands.add("^FS")
        y += 30
        commands.add("^FO20," + y)
        commands.add("^GB" + 500 + "," + 110 + "," + 2)
        commands.add("^FS")

        // Notes
        y += 10
        commands.add("^FO25," + y)
        commands.add("^AQN,24,0")
        // The notes wrap to at most four lines of 486 dots, inside a box 110 tall that starts 10
        // dots above them.
        commands.add("^FB" + 486 + ",4")
        commands.add("^FD " + printableTicket.notes)
        commands.add("^FS")

        // Both values are read from PrintableTicket itself rather than from this ticket, and the
        // signature block prints only when both conditions hold.
        if (PrintableTicket.signature != null && PrintableTicket.printSignature) {
            // The notes box ends 100 dots below the current y, so adding 120 places the signature
            // box clear of it.
            y += 120
            commands.add("^FO20," + (y + 25))
            commands.add("^AQN,22,0")
            commands.add("^FB100,2")
            commands.add("^FD Officer Signature")
            commands.add("^FS")

            // The image is placed 3 dots above the top of the signature box, at x 130, just inside
            // the box's left edge at 120.
            imageVerticalPosition = y - 3
            commands.add("^FO120," + y)
            commands.add("^GB" + 400 + "," + 75 + "," + 2)
            commands.add("^FS")

            commands.add("^FO20," + (y + 80))
            commands.add("^AQN,22,0")
            commands.add("^FD I certify the facts set forth are true and correct.")
            commands.add("^FS")
        }

        // Reversing, appending and reversing again puts ^XA, ^MNM and ^MMT, in that order, ahead
        // of every other command. ^XA has to open the label.
        commands.reverse()

        // ^MMT selects tear-off mode and ^MNM selects mark-sensing media.
        commands.add("^MMT")
        commands.add("^MNM")
        commands.add("^XA")

        commands.reverse()

        // The commands are joined with no separators between them.
        return commands.joinToString("")
    }

    override fun printImageASCII(height: Int, additionalCenter: Int): String {
        // Bytes per row is IMAGE_DIMEN divided by 8, rounded up. For example, 300 gives 38, and a
        // height of 75 then gives 2850 bytes in total.
        val width: Int = (ImageUtils.IMAGE_DIMEN + 7) / 8
        val totalBytes: Int = height * width

        // vertical position is set in getTicket
        return "^FO130,${imageVerticalPosition}^GFA,$totalBytes,$totalBytes,$width,"
    }
}
