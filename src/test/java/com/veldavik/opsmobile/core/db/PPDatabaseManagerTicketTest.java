/*
 * Steps one ticket through PPDatabaseManager in a fixed order. It claims a prefetched ticket
 * number, saves the ticket, and reads it back for upload. It then marks it synced, lists it in the
 * officer's history, voids it, and edits its user-defined fields. Each step depends on the state
 * the previous step left, so the steps cannot be reordered.
 */
package com.veldavik.opsmobile.core.db;

import android.content.Context;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.common.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PPDatabaseManagerTicketTest {

    /**
     * getTicket is filtered by the operator id; getTicketList is filtered by both the operator and
     * officer ids.
     */
    private static final String OPERATOR = "12";
    private static final String OFFICER = "34";

    @Test
    public void issuedTicketIsStoredForUploadAndHistoryThenSyncedVoidedAndUpdated() {
        Context app = RuntimeEnvironment.getApplication();
        PPDatabaseManager db = new PPDatabaseManager(app);
        // A prefetched ticket number, claimed by the ticket screen and saved as it does.
        db.addOpenTickets(880001, "SC880001", OPERATOR);
        // An open ticket is reported as "id:number"; once saveTicket uses it, "-1:-1" shows that
        // none is left for this operator.
        assertEquals("880001:SC880001", db.getOpenTicket(OPERATOR));
        // The time is kept both to compare the stored date string and to start the history window
        // one hour earlier (issued - 3,600,000 ms).
        long issued = System.currentTimeMillis();
        assertTrue(db.saveTicket(880001, "ABC123", "1HGCM82633A004352", 5, "0", 4, 7,
                1, 2, 3, "Toyota", "Camry", "Black", "No payment displayed", "Photo taken", "/print/880001.png",
                1, "100 Main St", OPERATOR, "1", "Passenger", "u1", "u2", "u3", "u4", "u5", "u6", "u7", "u8", "u9", "u10",
                11, 10, 0, 500, "Repeat offender", issued + "", 2, "SC880001", OFFICER));
        assertEquals("-1:-1", db.getOpenTicket(OPERATOR));
        // Reusing id 880001 with different data returns false, so the first save is kept.
        assertFalse("a ticket id is saved once", db.saveTicket(880001, "XYZ999", "", 5, "0", 4, 7,
                1, 2, 3, "", "", "", "", "", "", 1, "", OPERATOR, "1", "", "", "", "", "", "", "", "", "", "", "",
                0, 0, 0, 0, "", issued + "", 0, "SC880001", OFFICER));

        // The upload pass reads the unsynced ticket (void message, chalking ids).
        Ticket upload = db.getTicket(OPERATOR);
        assertEquals(880001, upload.getTicketId());
        assertEquals("ABC123", upload.getLicense());
        assertEquals("1HGCM82633A004352", upload.getVin());
        assertEquals(7, upload.getViolationId());
        assertEquals("Camry", upload.getModel());
        assertEquals("Photo taken", upload.getInternalNotes());
        assertEquals("u10", upload.getUserDef10());
        assertEquals(11, upload.getChalkingMarkId());
        assertEquals(10, upload.getFirstChalkingMarkId());
        assertEquals(500, upload.getDynamicAdjustmentAmount());
        assertEquals("Repeat offender", upload.getDynamicAdjustmentNote());
        assertEquals(2, upload.getImageCount());
        assertEquals("SC880001", upload.getTicketNumber());
        assertEquals(issued + "", upload.getDate());
        assertTrue(upload.isViolation);
        assertFalse(upload.isVoid);

        // Uploaded: no longer offered for upload, still in the officer's history as synced.
        assertEquals(1, db.updateTicketSuccess(880001));
        assertNull(db.getTicket(OPERATOR));
        List<Ticket> history = db.getTicketList(OPERATOR, OFFICER, issued - 3600_000L);
        assertEquals(1, history.size());
        assertTrue(history.get(0).isSynced);
        assertEquals("ABC123", history.get(0).getLicense());
        assertEquals("Passenger", history.get(0).getPlateTypeName());
        // The same operator with another officer id gets an empty list.
        assertEquals(0, db.getTicketList(OPERATOR, "99", issued - 3600_000L).size());

        // Voided, then its user-defined fields updated: both go back to the upload pass.
        assertTrue(db.voidTicket(880001, "Officer error", 1));
        Ticket voided = db.getTicket(OPERATOR);
        assertTrue(voided.isVoid);
        assertEquals("Officer error", voided.getVoidMessage());
        assertEquals(1, voided.getVoidTypeId());
        db.updateTicketSuccess(880001);
        // Empty strings leave fields unchanged: userdef1 stays "u1" while userdef2 becomes
        // "changed".
        db.updateTicketUserdefs(880001, "", "changed", "", "", "", "", "", "", "", "");
        Ticket updated = db.getTicket(OPERATOR, "880001");
        assertEquals("u1", updated.getUserDef1());
        assertEquals("changed", updated.getUserDef2());
        Ticket listed = db.getTicketList(OPERATOR, OFFICER, issued - 3600_000L).get(0);
        // The user-defined update made after the sync clears the synced flag again, while the void
        // and the original date are kept.
        assertFalse(listed.isSynced);
        assertTrue(listed.isVoid);
        assertEquals(issued + "", listed.getDate());
        db.close();
    }
}
