/*
 * Checks SpaceListAdapter's row colours and its filter against seven fixed spaces built by space.
 * Both tests build the adapter on SPACES and call updateList before reading it. The colour test
 * renders rows with getView and compares background and text colours through the MonitorRun
 * helpers. The filter test runs constraint strings through shown, which waits for the asynchronous
 * filter to finish before it reads the visible items.
 */
package com.veldavik.opsmobile.parking.adapters;

import android.graphics.Color;
import android.view.View;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.common.Space;
import com.veldavik.opsmobile.parking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static com.veldavik.opsmobile.parking.MonitorRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpaceListAdapterTest {

    /**
     * The id is 9000 plus the number, and the number is also passed as the display string. paid
     * becomes the status "active" or "inactive", and the seconds left are passed as text; the
     * other text fields are fixed empty strings and "false".
     */
    private static Space space(int number, int zone, boolean paid, int secondsLeft, int occupancy, String sensorPlate) {
        return new Space(9000 + number, "" + number, paid ? "active" : "inactive", "" + secondsLeft, "false", zone,
                "", "", "", occupancy, sensorPlate);
    }

    // numbers: 1 paid+free, 2 paid+occupied, 3 paid with exactly 15 minutes left, 4 unpaid+occupied,
    // 5 unpaid+occupied with the plate unread, 6 paid+occupied with the plate unread, 7 unpaid+free (zone 8)
    private static final List<Space> SPACES = Arrays.asList(
            space(1, 7, true, 3600, Space.FREE, Space.NA),
            space(2, 7, true, 901, Space.OCCUPIED, "7ABC123"),
            space(3, 7, true, 900, Space.OCCUPIED, "8DEF456"),
            space(4, 7, false, 0, Space.OCCUPIED, Space.NA),
            space(5, 7, false, 0, Space.OCCUPIED, Space.NO_MATCH),
            space(6, 7, true, 3600, Space.OCCUPIED, Space.NO_MATCH),
            space(7, 8, false, 0, Space.FREE, Space.NA));

    @Test
    public void spaceRowsAreColouredByPaymentOccupancyAndTimeLeft() {
        SpaceListAdapter adapter = new SpaceListAdapter(app(), R.layout.list_space_row, SPACES);
        adapter.updateList(SPACES);
        // Index i is space i + 1. Space 3, with exactly 900 s left, is near expiry, while space 2
        // at 901 s is not, so the boundary lies between them. The unread-plate spaces 5 and 6 both
        // take occupied_unknown, over unpaid_occupied and active.
        int[] expected = {R.color.paid_free_dark, R.color.active_dark, R.color.near_expiry_dark,
                R.color.unpaid_occupied_dark, R.color.occupied_unknown_dark, R.color.occupied_unknown_dark};
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals("space " + (i + 1), color(expected[i]), background(row));
            assertEquals(color(R.color.list_text_color), textColor(row));
        }
        // Space 7, unpaid and free, gets no colour: a transparent background and dark text instead
        // of the list text colour.
        View unpaidFree = adapter.getView(6, null, null);
        assertEquals(Color.TRANSPARENT, background(unpaidFree));
        assertEquals(color(R.color.text_color_dark), textColor(unpaidFree));
    }

    @Test
    public void rightMenuAndNumberFiltersKeepTheirSpaces() {
        SpaceListAdapter adapter = new SpaceListAdapter(app(), R.layout.list_space_row, SPACES);
        adapter.updateList(SPACES);
        assertEquals(Arrays.asList(1, 2, 3, 6), shown(adapter, "active"));
        // The capitalised "Inactive" still selects the three unpaid spaces.
        assertEquals(Arrays.asList(4, 5, 7), shown(adapter, "Inactive"));
        // "NE" keeps only space 3, so 900 s counts as near expiry and 901 s does not.
        assertEquals(Arrays.asList(3), shown(adapter, "NE"));
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), shown(adapter, "occupied"));
        assertEquals(Arrays.asList(1, 7), shown(adapter, "free"));
        assertEquals(Arrays.asList(4, 5), shown(adapter, "unpaid_occupied"));
        assertEquals(Arrays.asList(5, 6), shown(adapter, "occupied_unknown"));
        // "z8" selects by zone and "s3" by space number; the empty constraint keeps all seven.
        assertEquals(Arrays.asList(7), shown(adapter, "z8"));
        assertEquals(Arrays.asList(3), shown(adapter, "s3"));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), shown(adapter, ""));

        // a live update shortens the list before its re-filter has run: the rows still shown draw
        adapter.updateList(SPACES.subList(0, 3), false);
        // Position 6 lies past the three spaces just given, yet getView must still return a row,
        // which is drawn with the dark text colour.
        assertEquals(color(R.color.text_color_dark), textColor(adapter.getView(6, null, null)));
    }

    /** The numbers of the spaces the adapter shows once the filter has run. */
    private static List<Integer> shown(SpaceListAdapter adapter, String constraint) {
        // The flag sits in an array so the filter's completion listener can set it from the
        // lambda; awaitTrue polls until it is set.
        boolean[] done = {false};
        adapter.getFilter().filter(constraint, count -> done[0] = true);
        assertTrue(awaitTrue(() -> done[0]));
        List<Integer> numbers = new ArrayList<>();
        // Reads the space numbers back with Integer.parseInt, so a non-numeric number would fail
        // here.
        for (int i = 0; i < adapter.getCount(); i++) numbers.add(Integer.parseInt(adapter.getItem(i).getNumber()));
        return numbers;
    }
}
