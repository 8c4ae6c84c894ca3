/*
 * Shared contract for the parking screens. It gives fixed Class references for the parking
 * activities, string keys for a few menu actions, and two methods each implementer must supply.
 */
package com.veldavik.opsmobile.parking.common;

import com.veldavik.opsmobile.parking.ChalkingActivity;
import com.veldavik.opsmobile.parking.LoginActivity;
import com.veldavik.opsmobile.parking.OfficerReportActivity;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;
import com.veldavik.opsmobile.parking.ParkingSupportActivity;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;
import com.veldavik.opsmobile.parking.TicketingActivity;

public interface ParkingSupport {


    /**
     * Interface fields are implicitly public static final, so every implementer shares these same
     * Class references.
     */
    Class<LoginActivity> loginActivity = LoginActivity.class;
    Class<ParkingMonitorActivity> monitorActivity = ParkingMonitorActivity.class;
    Class<TicketingActivity> ticketingActivity = TicketingActivity.class;
    Class<ParkingSupportActivity> supportActivity = ParkingSupportActivity.class;
    Class<TicketHistoryActivity> historyActivity = TicketHistoryActivity.class;
    Class<ChalkingActivity> chalkingActivity = ChalkingActivity.class;
    Class<OfficerReportActivity> reportIncidentClass = OfficerReportActivity.class;

    String PARKING_SUPPORT_CLICKED = "parking_support_clicked";
    String CHALKING_CLICKED = "chalking";
    String LPN_LOOKUP_CLICKED = "lpnlookup";

    /**
     * Implementers decide how each activity_name string is mapped to a screen.
     */
    void startActivityWithIntent(String activity_name);

    void initParkingStuff();
}
