/*
 * Feeds LoginActivity.handleResponse a reply that holds only the required fields. The test then
 * checks what is stored through ApplicationSettings and which screen opens next. The reply turns
 * on events only, turns parking off, turns on global monitoring and leaves lookup, chalking and
 * permits out. ParkingMonitorActivity must follow, with the session key kept and no operator
 * locations. The channel name must be built from the reply's operator id.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginReplyTest {

    @Test
    public void replyWithOnlyTheRequiredFieldsStoresDefaultsAndOpensTheMonitor() throws Exception {
        UiRun.grantPermissions();
        // The reply's JSON uses single quotes, which org.json's lenient parser accepts as string
        // delimiters.
        LoginActivity login = UiRun.startLogin();
        // events only, parking off (its zones are then not kept), global monitoring, no chalking or permits
        login.handleResponse(new JSONObject("{'status': 200, 'data': {'minversion': '1,0,0', 'omsessiondata': 'k-reply',"
                + " 'tabs': [{'widgetname': 'events'}], 'parking_enabled': '0', 'show_lpr_side_menu_item': false,"
                + " 'privileges': [], 'operator_id': '7', 'user_id': '8', 'officer_code': 'Q1',"
                + " 'pubnubpublishkey': 'pub', 'pubnubsubscribekey': 'sub', 'zones': [{'zoneid': 1}],"
                + " 'operator_settings': {'globalmonitoring': 1, 'lpn_lookup_enabled': 0},"
                + " 'officer_report_settings': {}}}"), null);

        Intent next = UiRun.nextActivity();
        assertEquals(ParkingMonitorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("k-reply", ApplicationSettings.getSessionKey(app()));
        assertFalse(ApplicationSettings.getTicketingEnabled(app()));
        assertTrue(ApplicationSettings.getEventsEnabled(app()));
        // With parking_enabled set to '0', the reply's zones are not stored, so the operator
        // locations read back as an empty string.
        assertEquals("", ApplicationSettings.getOperatorLocations(app()));
        assertTrue(ApplicationSettings.getGlobalMonitoringEnabled(app()));
        assertFalse(ApplicationSettings.getLpnLookUpEnabled(app()));
        assertFalse(ApplicationSettings.getChalkingEnabled(app()));
        assertFalse(ApplicationSettings.getPermittingEnabled(app()));
        // The channel name ends in 7, the operator_id from the reply.
        assertEquals("PRO_ZONE_STATUS_CHN7", ApplicationSettings.getPubnubChannelName(app()));
    }
}
