/*
 * Declares what printer implementations provide: type-name constants, connection lifecycle calls
 * (connect, connected, stopWithEvent, sleep and resume), raw command writes, and listener
 * registration. PrinterFactory switches on the type-name strings to pick an implementation, and
 * PrinterController holds one instance at a time and stops it before replacing or dropping it.
 */
package com.veldavik.opsmobile.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public interface Printer {

    String DATAMAX_PRINTER = "Datamax";
    String ZPL_PRINTER = "ZPL Printer";
    String DATAMAX_OC3_PRINTER = "Datamax OC3";
    String DATAMAX_RL3_PRINTER = "Datamax RL3";
    String ZEBRA_PRINTER = "Zebra";
    String ZQ_PRINTER = "Zebra (ZQ)";
    String PRINTEK_PRINTER = "Printek";
    String GENERIC_PRINTER = "Generic";
    String N5PRINT_PRINTER = "N5Print";

    /**
     * PrinterFactory uses this as the analytics bundle key under which the chosen type string is
     * logged.
     */
    String PRINTER_TYPE = "printer_type";


    void connect();

    void connected(BluetoothSocket socket, BluetoothDevice bluetoothDevice);

    void stopWithEvent(boolean sendEvent);

    void resumeFromSleep();

    void goToSleep();

    int getState();

    void writeCommand(String command);

    void pingWriteCommand();

    void sendAlertCommand();

    String getAddress();

    void setAddress(String address);

    void addPrinterConnectionListener(CommonPrinter.PrinterConnectionListener listener);

    void removePrinterConnectionListener(CommonPrinter.PrinterConnectionListener listener);

    void addPrinterEventListener(CommonPrinter.PrinterEventListener listener);

    void removePrinterEventListener(CommonPrinter.PrinterEventListener listener);

    String getPrinterType();

    String getPrinterTypeEnum();
    
    String getPrinterLabel(String type);

}
