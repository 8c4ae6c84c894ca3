/*
 * Decides whether a Bluetooth Zebra printer is a ZQ model from its MAC prefix, the first eight
 * characters, such as "E0:7D:EA". Prefixes live in one shared in-memory set seeded with built-in
 * values. checkIfZqPrinter queries printers with unknown prefixes over the connection and adds
 * those that report ZQ. addMacPrefix saves the whole set to a comma-separated file, which
 * loadUserAddedMacPrefixes reads back. Call the loader before any check, because each save
 * overwrites the file with only what is in memory.
 */
package com.veldavik.opsmobile.printer.zebra

import android.content.Context
import com.veldavik.opsmobile.core.utils.PLog
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.printer.LinkOsPrinter
import com.zebra.sdk.printer.ZebraPrinter
import com.zebra.sdk.printer.ZebraPrinterFactory
import java.io.File
import java.io.IOException

/**
 * Test Printers against known ZQ mac prefixes and remember newly detected ones
 */
class ZebraZqPrinters {
    companion object {
        private const val macPrefixDirectory = "/zqPrinters/"
        private const val macPrefixFilename = "macAddresses.txt"

        val knownMacPrefixes = mutableSetOf(
            "E0:7D:EA",
            "A0:E6:F8",
            "80:6F:B0",
            "00:17:E9",
            "C4:64:E3",
            "A4:DA:32",
            "B0:B4:48",
            "AC:3F:A4",
            "CC:78:AB",
            "24:71:89",
            "00:81:F9",
            "0C:61:CF",
            "54:6C:0E",
            "98:07:2D",
            "F0:F8:F2",
            "48:A4:93",
            "48:A4:96"
        )

        fun checkIfZqPrinter(
            connection: BluetoothConnection,
            context: Context,
            address: String
        ) {
            try {
                // For "e0:7d:ea:11:22:33 ", trimming and upper-casing give "E0:7D:EA"; an address
                // shorter than eight characters throws and is only logged.
                val macPrefix = address.trim().substring(0, 8).uppercase()

                if (!knownMacPrefixes.contains(macPrefix)) {
                    val printer: ZebraPrinter =
                        ZebraPrinterFactory.getInstance(connection)

                    val linkOsPrinter: LinkOsPrinter = ZebraPrinterFactory.createLinkOsPrinter(printer)

                    // Known prefixes skip this printer query entirely; the product name match
                    // ignores case.
                    if (linkOsPrinter.getSettingValue("device.product_name").contains("ZQ", true)) {

                        // Unknown ZQ printer, remember its prefix.

                        addMacPrefix(context, macPrefix)
                    }
                }
            } catch (e: Exception) {
                PLog.logException("ZebraZqPrinters", e)
            }
        }

        @Throws(IOException::class)
        private fun addMacPrefix(context: Context, macPrefix: String) {
            knownMacPrefixes.add(macPrefix)
            val dir = File(context.filesDir, macPrefixDirectory)
            dir.mkdirs()
            val file = File(dir, macPrefixFilename)
            // The built-in prefixes are written too, so the file holds the full set and not only
            // the learned ones.
            file.writeText(knownMacPrefixes.joinToString(","))
        }

        fun loadUserAddedMacPrefixes(context: Context) {
            val dir = File(context.filesDir, macPrefixDirectory)
            dir.mkdirs()
            val file = File(dir, macPrefixFilename)

            if (file.exists()) {
                // Entries are added exactly as split, without trimming.
                file.readText().split(",").forEach {
                    knownMacPrefixes.add(it)
                }
            }
        }
    }
}
