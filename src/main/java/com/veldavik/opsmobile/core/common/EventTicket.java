/*
 * Formats and sends an event payment ticket to a printer. Callers fill the shared static fields
 * (eventName, paymentId, paymentType, fee) first, then call the print method that matches the
 * printer class, and can reset those fields to empty strings with clear() afterwards.
 * printNormalTicket writes each line itself through BluetoothPrinter calls. The other print
 * methods cast to one printer class, reset it, pause its heartbeat and hand off to that class's
 * printEventTicket.
 */
package com.veldavik.opsmobile.core.common;

import android.content.Context;

import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.printer.BluetoothPrinter;
import com.veldavik.opsmobile.printer.DPLPrinter2;
import com.veldavik.opsmobile.printer.EZPrinter;
import com.veldavik.opsmobile.printer.LPPrinter;
import com.veldavik.opsmobile.printer.Printer;
import com.veldavik.opsmobile.printer.zebra.ZPLPrinter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventTicket{

    public static final String NL = "\r\n";

    public static final String  CASH  = "Cash", RESERVATION  ="Reservation", CREDIT = "Credit/Debit Card";

    public static final float FONT_SIZE_13_5 = 13.5f;

    public static final float FONT_SIZE_12_7 = 12.7f;
    
    public static final int PAPER_WIDTH = 3;

    /**
     * These fields are shared by every caller and thread. A null value in them is concatenated as
     * the text "null" in the labelled lines.
     */
    public static String eventName, paymentId, paymentType;

    public static String fee;


    /**
     * Throws ClassCastException unless printer is a BluetoothPrinter. Returns with nothing written
     * when getState() is anything but 3; otherwise it prints the header rules, the operator name
     * centred, the event details and the fee in the large font.
     */
    public static void printNormalTicket(Printer printer, Context context) {
        BluetoothPrinter dplPrinter = (BluetoothPrinter) printer;

        final int state = dplPrinter.getState();

        //Only print when the printer is connected.
        if (state != 3){

            return;
        }

        // The heartbeat is paused only after the state check passes, so an early return leaves it
        // untouched.
        dplPrinter.pauseHeartBeat();

        String operatorName = ApplicationSettings.getOperatorPrintName(context);

        Date date = new Date();

        // Locale.US keeps the AM/PM marker and the weekday abbreviation in English whatever the
        // device locale is; the hour has no leading zero.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);

        String currentDate = sdf.format(date);

        //Margins.
        dplPrinter.setMargins();

        dplPrinter.setFontRegular();
        dplPrinter.drawHorizontalLineThick();

        dplPrinter.write(NL);
        dplPrinter.drawHorizontalLine();
        dplPrinter.write(NL);
        dplPrinter.writecenter(operatorName);
        dplPrinter.write(NL);
        dplPrinter.write(NL);
        dplPrinter.drawHorizontalLine();

        dplPrinter.setFontRegular();

        dplPrinter.writeWrap(eventName);
        // Two line breaks leave a blank line between the event name and the payment lines.
        dplPrinter.write(NL + NL);

        dplPrinter.writeWrap("PAYMENT #    : " + paymentId);
        dplPrinter.write(NL);

        dplPrinter.writeWrap("PAYMENT TYPE : " + paymentType);
        dplPrinter.write(NL);

        dplPrinter.writeWrap("ISSUE DATE   : " + currentDate);
        dplPrinter.write(NL);

        dplPrinter.setFontLarge();

        dplPrinter.writeWrap("FEE:" + fee);

        dplPrinter.drawHorizontalLineThick();

        dplPrinter.write(NL);

        dplPrinter.writeCommand("16");

    }

    public static void printZPLTicket(Printer printer, Context context){
        ZPLPrinter zplPrinter = (ZPLPrinter) printer;
        zplPrinter.resetPrinter();
        zplPrinter.pauseHeartBeat();
        zplPrinter.printEventTicket(context);
    }

    public static void printDPL2Ticket(Printer printer, Context context){
        DPLPrinter2 dplPrinter2 = (DPLPrinter2) printer;
        dplPrinter2.resetPrinter();
        dplPrinter2.pauseHeartBeat();
        dplPrinter2.printEventTicket(context);
    }

    public static void printLPTicket(Printer printer, Context context){
        LPPrinter lpPrinter = (LPPrinter) printer;
        lpPrinter.resetPrinter();
        lpPrinter.pauseHeartBeat();
        lpPrinter.printEventTicket(context);
    }

    public static void printEZTicket(Printer printer, Context context){
        EZPrinter ezPrinter = (EZPrinter) printer;
        ezPrinter.resetPrinter();
        ezPrinter.pauseHeartBeat();
        ezPrinter.printEventTicket(context);
    }

    public static void clear(){
        eventName = "";
        paymentId = "";
        fee = "";
        paymentType = "";

    }

}
