/*
 * Builds the Printer implementation that matches a device type string and, for Datamax OC3 and
 * Zebra-family devices, the ticket format number stored in ApplicationSettings. Each build first
 * reports the type to analytics and logs two count metrics, then picks a class by type. Inside the
 * OC3 and Zebra branches, a nested switch on ticket format chooses the class and, for Zebra, the
 * ticket-builder factory it is paired with. The public overload then assigns the device address.
 */
package com.veldavik.opsmobile.printer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.ticketformats.LPDetailedPreprint;
import com.veldavik.opsmobile.printer.ticketformats.OmahaDatamaxFormat;
import com.veldavik.opsmobile.printer.ticketformats.WhistlerDatamaxFormat;
import com.veldavik.opsmobile.printer.ticketformats.YakimaFormat;
import com.veldavik.opsmobile.printer.zebra.AlbuquerquePrinter;
import com.veldavik.opsmobile.printer.zebra.BasicBarcodePrinter;
import com.veldavik.opsmobile.printer.zebra.ChicagoPrinter;
import com.veldavik.opsmobile.printer.zebra.LockBoxPrinter;
import com.veldavik.opsmobile.printer.zebra.ProParkingPrinter;
import com.veldavik.opsmobile.printer.zebra.UKPrinter;
import com.veldavik.opsmobile.printer.zebra.ZPLPrinter;
import com.veldavik.opsmobile.printer.zebra.builder.AlbuquerqueTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.BasicBarcodeZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.ChicagoZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.CommonZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.LargeTextZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.LockBoxZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.NewHavenZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.ProParkingZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.SaltLakeCityZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.UKZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.builder.YakimaZebraTicketBuilder;

import java.util.Collections;

import org.koin.java.KoinJavaComponent;

public class PrinterFactory {

    public static final String TAG = "PrinterFactory";

    /**
     * Replaces a null type, so the string switch never sees null (which would throw); it then
     * selects the BluetoothPrinter branch.
     */
    private static final String UNDEFINED = "undefined";

    /**
     * Ticket format numbers as returned by ApplicationSettings.getTicketFormat. Only the nested
     * switches read them, and a format that a branch does not list falls to that branch's default.
     */
    private static final int WHISTLER_DATAMAX = 1;
    private static final int DETAILED_PREPRINT_WITH_BARCODE = 2;
    private static final int ZPL_BASIC_BARCODE = 3;
    private static final int SALT_LAKE_CITY = 4;
    private static final int YAKIMA = 5;
    private static final int YAKIMA_ZEBRA = 6;
    private static final int NEW_HAVEN = 7;
    private static final int OMAHA_DATAMAX = 8;
    private static final int ZPL_LOCKBOX = 9;
    private static final int LARGE_TEXT_ZEBRA = 10;
    private static final int CHICAGO = 11;
    private static final int UK = 12;
    private static final int PRO_PARKING_ZEBRA = 13;
    private static final int ALBUQUERQUE = 14;


    /**
     * Builds the printer first, then sets the address on it; PrinterController passes an empty
     * address for the N5 printer.
     */
    public static Printer makePrinter(
            Context context,
            String type,
            String address,
            Handler handler) {
        final Printer printer = makePrinter(context, type, handler);
        printer.setAddress(address);
        return printer;
    }

    private static Printer makePrinter(Context context, String type, Handler handler) {

        // Read on every build, so it is logged and counted even for types whose branches ignore
        // it: N5, RL3, Datamax and the Bluetooth types.
        final int ticketFormat = ApplicationSettings.getTicketFormat(context);
        if (type == null) type = UNDEFINED;

        PLog.i(TAG, "Factory has the ticketFormat set to " + ticketFormat);
        Printer printer;

        logPrinterType(context, type);

        // Looked up from Koin on each call. Each metric counts 1 with a single tag such as
        // printerType:<type> or ticketFormat:<number>, and a null input is tagged as undefined.
        MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);
        metricsRepository.logMetric("printer.type", 1L, Collections.singletonList("printerType:" + type));
        metricsRepository.logMetric("ticket.format", 1L, Collections.singletonList("ticketFormat:" + ticketFormat));

        // The Zebra-based default handles every string not listed here, including Zebra, Zebra
        // (ZQ), ZPL Printer and unknown names.
        switch (type) {

            // Besides the Zebra-based printers, N5Printer is the only one that receives the
            // context.
            case Printer.N5PRINT_PRINTER:
                PLog.i(TAG, "Factory is dealing out an N5 Printer");
                printer = new N5Printer(handler, context);
                break;

            case Printer.DATAMAX_OC3_PRINTER:
                // Only four formats have an OC3 class. For example, OC3 with format 6
                // (YAKIMA_ZEBRA) or 3 (ZPL_BASIC_BARCODE) falls to the default, which logs an
                // error and returns an LPPrinter.
                switch (ticketFormat) {
                    case WHISTLER_DATAMAX:
                        PLog.i(TAG, "Factory is dealing out a WhistlerDatamaxFormat for Datamax OC3");
                        printer = new WhistlerDatamaxFormat(handler);
                        break;

                    case OMAHA_DATAMAX:
                        PLog.i(TAG, "Factory is dealing out a OmahaDatamaxFormat for Datamax OC3");
                        printer = new OmahaDatamaxFormat(handler);
                        break;

                    case DETAILED_PREPRINT_WITH_BARCODE:
                        PLog.i(TAG, "Factory is delaing out a LPDetailPreprint for Datamax OC3");
                        printer = new LPDetailedPreprint(handler);
                        break;

                    case YAKIMA:
                        PLog.i(TAG, "Factory is dealing out a YakimaFormat for Datamax OC3");
                        printer = new YakimaFormat(handler);
                        break;

                    default:
                        PLog.i(TAG, "Factory is dealing out a LPPrinter for Datamax OC3");
                        PLog.e(TAG, new RuntimeException("Undefined ticket format for Datamax. Creating LPPrinter()"));
                        printer = new LPPrinter(handler);
                }
                break;

            case Printer.DATAMAX_RL3_PRINTER:
                PLog.i(TAG, "Factory is dealing out a DPLPrinter2 for Datamax RL3");
                printer = new DPLPrinter2(handler);
                break;

            case Printer.DATAMAX_PRINTER:
                PLog.i(TAG, "Factory is dealing out a DPLPrinter");
                printer = new EZPrinter(handler);
                break;

            case UNDEFINED:
            case Printer.PRINTEK_PRINTER:
            case Printer.GENERIC_PRINTER:
                PLog.i(TAG, "Factory is dealing out a BluetoothPrinter");
                // True for undefined and Generic and false for Printek, the only other type that
                // reaches this branch.
                boolean useNiosParsingFlag = UNDEFINED.equals(type) || Printer.GENERIC_PRINTER.equals(type);
                printer = new BluetoothPrinter(handler, useNiosParsingFlag);
                break;

            default: // zebra-based

                PLog.i(TAG, "Zebra type: " + type);

                // Each case pairs a ticket-builder factory with a printer class and passes the raw
                // type on to it. Example: type Zebra (ZQ) with format 11 yields a ChicagoPrinter
                // built with a ChicagoZebraTicketBuilderFactory. Formats 1, 2, 5 and 8, which are
                // not listed here, land in the default CommonZebra ZPLPrinter.
                switch (ticketFormat) {

                    case SALT_LAKE_CITY:
                        PLog.i(TAG, "Factory is dealing out a ZPL Printer for Salt Lake City");
                        final SaltLakeCityZebraTicketBuilder.SaltLakeCityZebraTicketBuilderFactory saltlakeCityZebraFactory = new SaltLakeCityZebraTicketBuilder.SaltLakeCityZebraTicketBuilderFactory();
                        printer = new ZPLPrinter(context, handler, saltlakeCityZebraFactory, type);
                        break;

                    case CHICAGO:
                        PLog.i(TAG, "Factory is dealing out a ZPL Printer for Chicago");
                        final ChicagoZebraTicketBuilder.ChicagoZebraTicketBuilderFactory chicagoFactory = new ChicagoZebraTicketBuilder.ChicagoZebraTicketBuilderFactory();
                        printer = new ChicagoPrinter(context, handler, chicagoFactory, type);
                        break;

                    case PRO_PARKING_ZEBRA:
                        PLog.i(TAG, "Factory is dealing out a Professional Parking");
                        final ProParkingZebraTicketBuilder.ProParkingZebraTicketBuilderFactory proParkingFactory =
                                new ProParkingZebraTicketBuilder.ProParkingZebraTicketBuilderFactory();
                        printer = new ProParkingPrinter(context, handler, proParkingFactory, type);
                        break;

                    case YAKIMA_ZEBRA:
                        PLog.i(TAG, "Factory is dealing out a ZPL Printer for Yakima");
                        final YakimaZebraTicketBuilder.YakimaZebraTicketBuilderFactory yakimaZebraFactory = new YakimaZebraTicketBuilder.YakimaZebraTicketBuilderFactory();
                        printer = new ZPLPrinter(context, handler, yakimaZebraFactory, type);
                        break;

                    // New Haven, large-text and basic-barcode formats all use BasicBarcodePrinter
                    // with different builder factories, so the printer class alone does not
                    // identify the ticket layout.
                    case NEW_HAVEN:
                        PLog.i(TAG, "Factory is dealing out a ZPL Printer for New Haven");
                        final NewHavenZebraTicketBuilder.NewHavenZebraTicketBuilderFactory newHavenZebraFactory = new NewHavenZebraTicketBuilder.NewHavenZebraTicketBuilderFactory();
                        printer = new BasicBarcodePrinter(context, handler, newHavenZebraFactory, type);
                        break;

                    case ALBUQUERQUE:
                        PLog.i(TAG, "Factory is dealing out a AlbuquerquePrinter for ALBUQUERQUE");
                        AlbuquerqueTicketBuilder.AlbuquerqueTicketBuilderFactory factory = new AlbuquerqueTicketBuilder.AlbuquerqueTicketBuilderFactory();
                        printer = new AlbuquerquePrinter(context, handler, factory, type);
                        break;

                    case UK:
                        PLog.i(TAG, "Factory is dealing out a UK");
                        final UKZebraTicketBuilder.UKZebraTicketBuilderFactory ukZebraFactory = new UKZebraTicketBuilder.UKZebraTicketBuilderFactory();
                        printer = new UKPrinter(context, handler, ukZebraFactory, type);
                        break;

                    case ZPL_LOCKBOX:
                        PLog.i(TAG, "Factory is dealing out a ZPL Lockbox Printer");
                        final LockBoxZebraTicketBuilder.LockBoxZebraTicketBuilderFactory lockBoxFactory = new LockBoxZebraTicketBuilder.LockBoxZebraTicketBuilderFactory();
                        printer =
                                new LockBoxPrinter(context, handler, lockBoxFactory, type);
                        break;

                    case LARGE_TEXT_ZEBRA:
                        PLog.i(TAG, "Factory is dealing out a LargeTextZebraFormat");
                        final LargeTextZebraTicketBuilder.LargeTextZebraTicketBuilderFactory largeTextZebraFactory = new LargeTextZebraTicketBuilder.LargeTextZebraTicketBuilderFactory();
                        printer = new BasicBarcodePrinter(context, handler, largeTextZebraFactory, type);
                        break;

                    case ZPL_BASIC_BARCODE:
                        PLog.i(TAG, "Factory is dealing out a BasicBarcodePrinter");
                        final BasicBarcodeZebraTicketBuilder.BasicBarcodeZebraTicketBuilderFactory basicBarcodeZebraFactory = new BasicBarcodeZebraTicketBuilder.BasicBarcodeZebraTicketBuilderFactory();
                        printer = new BasicBarcodePrinter(context, handler, basicBarcodeZebraFactory, type);
                        break;

                    default:
                        PLog.i(TAG, "Factory is dealing out a ZPLPrinter");
                        final CommonZebraTicketBuilder.CommonZebraTicketBuilderFactory commonZebraFactory = new CommonZebraTicketBuilder.CommonZebraTicketBuilderFactory();
                        printer = new ZPLPrinter(context, handler, commonZebraFactory, type);
                }
        }

        // Every branch, including both nested defaults, assigns a newly constructed printer, so
        // the result is never null.
        return printer;
    }

    /**
     * Sends a make_printer analytics event carrying the type and the operator print name, except
     * when the server mode setting is 3. Exceptions raised while building or sending the event are
     * caught and logged.
     */
    private static void logPrinterType(Context context, String type) {
        try {
            if (ApplicationSettings.getServerMode(context) != 3) {
                final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);

                final Bundle bundle = new Bundle();
                bundle.putString(Printer.PRINTER_TYPE, type);
                bundle.putString("operator_name", ApplicationSettings.getOperatorPrintName(context));

                analytics.logEvent("make_printer", bundle);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

}
