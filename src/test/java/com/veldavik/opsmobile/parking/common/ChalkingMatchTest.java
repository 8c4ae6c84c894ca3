/*
 * Parses a chalking match from a JSON row whose numeric fields arrive as strings, and checks that
 * a row missing any key gives a match with default values (0 and empty strings) instead of a
 * partly filled one.
 */
package com.veldavik.opsmobile.parking.common;

import com.veldavik.opsmobile.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChalkingMatchTest {

    private static final String ROW = "{\"id\": \"64001\", \"time_limit\": \"120\", \"time_limit_name\": \"2 Hours\", \"street_name\": \"Main St\","
            + " \"cross_street_1_name\": \"\", \"cross_street_2_name\": \"\", \"zone_name\": \"Main Street Meters\", \"street_number\": \"250\","
            + " \"created_utc\": \"2026-01-05 17:10:00\", \"created_full\": \"2026-01-05 09:10:00\", \"created_date\": \"2026-01-05\","
            + " \"created_time\": \"09:10:00\", \"elapsed_minutes\": \"130\", \"diff_limit\": \"10\", \"officer\": \"Sam Okafor\","
            + " \"direction\": \"N\", \"stem_position\": \"3\"}";

    @Test
    public void markVehicleMatchIsReadWithNumbersSentAsTextAndARowMissingAKeyIsDroppedWhole() throws Exception {
        // Each number is parsed from its text: "64001" gives 64001, "10" gives 10, "130" gives
        // 130, "250" gives 250 and "3" gives 3.
        ChalkingMatch match = new ChalkingMatch(new JSONObject(ROW));
        assertEquals(64001, match.getId());
        assertEquals(10, match.getDiffLimit());
        assertEquals(130, match.getElapsedMinutes());
        assertEquals(250, match.getStreetNumber());
        assertEquals(3, match.getStemPosition());
        assertEquals("2 Hours", match.getTimeLimitName());
        assertEquals("2026-01-05 09:10:00", match.getCreatedFull());

        JSONObject broken = new JSONObject(ROW);
        // Only stem_position is removed, yet the id, the limits and the names must also come back
        // empty, so fields read without error are discarded along with the missing one.
        broken.remove("stem_position");
        ChalkingMatch dropped = new ChalkingMatch(broken);
        // nothing half-read: not over any limit, no id, no officer
        assertEquals(0, dropped.getId());
        assertEquals(0, dropped.getDiffLimit());
        assertEquals("", dropped.getOfficer());
        assertEquals("", dropped.getTimeLimitName());
    }
}
