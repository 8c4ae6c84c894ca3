package com.veldavik.opsmobile.core.utils;

import com.veldavik.opsmobile.core.common.Vehicle;

import java.util.List;
import java.util.ListIterator;

public class VehicleUtils {

    public static final String TAG = "VehicleUtils";

    /**
     * Use this method to search through our list of vehicles and find a vehicle based on the entry
     * id or based on the license plate number.
     *
     * @param vehicleList The list of vehicles to search through.
     * @param entryId The entry id of the vehicle we are looking for.
     * @param lpn The license plate number of the vehicle we are looking for.
     * @param stateAbbr The state abbreviation of the license plate.
     *
     * @return A vehicle if one exists in the list of vehicles with the matching LPN or entry id.
     * null if no vehicle found.
     */
    public static Vehicle findVehicleByEntryIdOrLPN(List<Vehicle> vehicleList,
                                                    final String entryId,
                                                    final String lpn,
                                                    final String stateAbbr) {
        // The first vehicle in list order that matches either test wins. So an earlier vehicle
        // matching only the entry id beats a later one matching the plate.
        ListIterator<Vehicle> vehicleListIterator = vehicleList.listIterator();
        Vehicle tempV;

        while (vehicleListIterator.hasNext()) {
            tempV = vehicleListIterator.next();
            if (doesVehicleMatchLPNInfo(tempV, lpn, stateAbbr) ||
                    doesVehicleMatchEntryId(tempV, entryId)) {
                return tempV;
            }
        }

        // Both an empty list and a list with no match return null.
        return null;
    }

    private static boolean doesVehicleMatchLPNInfo(Vehicle vehicle,
                                                   final String lpn,
                                                   final String stateAbbr) {
        // Both the plate and the state must match exactly, case-sensitively. The vehicle's own
        // values are dereferenced, so they must not be null.
        return vehicle.getLPN().equals(lpn) && vehicle.getStateAbbr().equals(stateAbbr);
    }

    private static boolean doesVehicleMatchEntryId(Vehicle vehicle, final String entryId) {
        return vehicle.getParkerEntryId().equals(entryId);
    }
}
