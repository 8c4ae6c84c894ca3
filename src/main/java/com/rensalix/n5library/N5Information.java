package com.rensalix.n5library;

import com.rensalix.n5library.client.N5ServiceConnection;
import com.rensalix.n5library.client.ReaderState;

/**
 * client must be set by N5Library.initialize before isServiceAvailable or anything built on it
 * runs. Otherwise client.isBound() throws a NullPointerException.
 */
public class N5Information {
    private static N5ServiceConnection client;

    static void setClient(N5ServiceConnection client) {
        N5Information.client = client;
    }

    /**
     * get the presence status for a bar code scanner.
     */
    public static int getBarCodeReaderPresence() {
        return ReaderState.getBarcodeReaderPresence();
    }

    /**
     * get the expected platform.
     */
    public static String getExpectedPlatform() {
        return "N5";
    }

    /**
     * The request is sent even when the platform is unavailable. The value is read straight after
     * sending it, and -1 is returned when the platform is not available.
     */
    public static int getHotSwapPercentage() {
        N5Globals.getServiceClient().requestHotSwapPercent();
        return isPlatformAvailable() ? ReaderState.getHotSwapPercent() : -1;
    }

    /**
     * get the identity of the library.
     */
    public static String getLibraryIdentity() {
        return "94061(3.3.2.0) - " + N5Constants.identity;
    }

    /**
     * Gets the identity of the service.
     *
     * @return an identity.
     */
    public static String getServiceIdentity() {
        return ReaderState.getReaderName();
    }

    /**
     * determines whether the platform is available and docked.
     *
     * @return true when N5Information.isPlatformAvailable() is true and the platform is docked, and false otherwise.
     */
    public static boolean isDocked() {
        // The checks short-circuit: service first, then ready, then connected. ReaderState is
        // consulted only when every earlier check passes.
        return isPlatformAvailable() && ReaderState.isConnected();
    }

    /**
     * Determines whether the service and the N5 platform are both available.
     *
     * @return true when the platform is available, and false otherwise.
     */
    public static boolean isPlatformAvailable() {
        return isServiceAvailable() && ReaderState.isReady();
    }

    /**
     * Determines if the N5 service is available for communication.
     *
     * @return true when the service is available and false when it is not.
     */
    public static boolean isServiceAvailable() {
        return client.isBound();
    }

    /**
     * Gets the identities of any N5 microcontroller firmware present on the platform.
     *
     * @return an array of identities.
     */
    public static String[] listMicrocontrollerIdentities() {
        return ReaderState.getVersions();
    }

    public static void sendSensorNotifications() {
        N5Globals.getServiceClient().sendSensorNotifications();
    }
}
