/*
 * Drives three screens reached from the ticket form and the sign-in through the running app: the
 * external-records banner with its record list and detail dialog, the officer signature pad, and
 * the photo viewer. Each test opens its starting screen through the TicketRun or UiRun helpers and
 * feeds clicks or hand-built touch streams. It then follows the next started activity by its
 * intent and checks views, the records read back with TicketRun.server, or stored files. The tests
 * share no fields. The pinch helper builds its two-finger gesture from MotionEvents made by event.
 */
package com.veldavik.opsmobile.parking;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.parking.common.TouchImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the ticket form and the sign-in open: external information, the officer's signature, the photo viewer. */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TicketScreensTest {

    @Test
    public void externalInformationBannerOpensTheRecordsAndARecordsDetails() {
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        TicketingActivity form = TicketRun.ticketForSpace(monitor, 0, "SCOF123");   // a plate with a registration record
        // The banner is filled only once the record lookup returns, so waitFor keeps polling while
        // it gets null and stops at the first view on the current page that has non-empty text.
        TextView banner = UiRun.waitFor(() -> {
            TextView t = TicketRun.onPage(form, R.id.external_information_message_textview);
            return t != null && t.getText().length() > 0 ? t : null;
        });
        assertEquals("1 record found", banner.getText().toString());

        // The click goes to the banner's layout, not its text view, and starts
        // ExternalInformationActivity; nextActivity hands back that intent and open builds the
        // activity from it.
        TicketRun.onPage(form, R.id.external_information_message_layout).performClick();
        ExternalInformationActivity records = UiRun.open(ExternalInformationActivity.class, UiRun.nextActivity());
        assertEquals("External records", records.getTitle().toString());
        ListView list = records.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        // getLatestDialog returns the dialog shown last, which is the one the item click just
        // opened.
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Registration record", ((TextView) details.findViewById(R.id.title)).getText().toString());
        LinearLayout rows = details.findViewById(R.id.layout);
        // The single registration record gives three key/value rows; only the first row's key and
        // value are checked.
        assertEquals(3, rows.getChildCount());
        assertEquals("Registered owner :", ((TextView) rows.getChildAt(0).findViewById(R.id.key)).getText().toString());
        assertEquals("J. Doe", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureRequiredAtSignInIsDrawnUploadedAsJpegAndItsStoredCopyDownloaded() throws Exception {
        UiRun.postOutside("signatures", "{\"user_id\": 1203}");   // the back office removes her signature on file
        TicketRun.device();
        UiRun.grantPermissions();
        UiRun.typeAndLogin(UiRun.startLogin(), "officer3", "sample789");   // the operator requires her signature
        Intent next = UiRun.nextActivity();
        // Permits may or may not load before the signature screen, and the test accepts both
        // paths; when PermitLoadActivity comes first, it must carry goToSignature set to true so
        // that it forwards to the signature screen once loading finishes.
        if (PermitLoadActivity.class.getName().equals(next.getComponent().getClassName())) {   // permits load first
            assertTrue(next.getBooleanExtra("goToSignature", false));
            UiRun.open(PermitLoadActivity.class, next);
            next = UiRun.nextActivity();
        }
        assertEquals(OfficerSignatureActivity.class.getName(), next.getComponent().getClassName());

        OfficerSignatureActivity signing = UiRun.open(OfficerSignatureActivity.class, next);
        View pad = signing.findViewById(R.id.signature_pad);
        // One stroke, all events sharing down time t: down at (40, 60), then ten moves 20 ms apart
        // with x rising by 25 and y cycling through 60, 90 and 120 by i % 3, so i = 10 lands at
        // (290, 90), where the up event at 240 ms ends the stroke.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 40 + i * 25, 60 + (i % 3) * 30, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 290, 90, 0));
        // Idling lets the pad finish handling the stroke before the save button's enabled state is
        // read.
        UiRun.idle();
        assertTrue(signing.findViewById(R.id.save_button).isEnabled());
        signing.findViewById(R.id.save_button).performClick();

        assertEquals(ParkingMonitorActivity.class.getName(), UiRun.nextActivity().getComponent().getClassName());
        JSONArray onFile = TicketRun.server("signatures");
        // uploaded is ORed over every signature row on the server, so one row for user 1203 whose
        // file id ends in .jpg is enough; any other rows do not matter.
        boolean uploaded = false;
        for (int i = 0; i < onFile.length(); i++) {
            uploaded |= onFile.getJSONObject(i).getInt("user_id") == 1203 && onFile.getJSONObject(i).getString("file_id").endsWith(".jpg");
        }
        assertTrue(uploaded);
        assertTrue(new File(OfficerSignatureActivity.getSignatureFilePath(app())).length() > 0);
        assertTrue(PrintableTicket.printSignature);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = TicketRun.PictureCamera.class)
    public void photoViewerShowsTheTicketsPhotoAndZoomsWithAPinch() {
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        TicketingActivity form = TicketRun.ticketForSpace(monitor, 0, TicketRun.newPlate());
        // Page 2 of the form holds the evidence button.
        TicketRun.page(form, 2);
        TicketRun.onPage(form, R.id.evidence_button).performClick();
        TicketRun.takePhoto(form);
        GridView grid = TicketRun.onPage(form, R.id.image_panel);
        shadowOf(grid).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // View photo

        ViewImageActivity viewer = UiRun.open(ViewImageActivity.class, UiRun.nextActivity());
        ViewPager pager = viewer.findViewById(R.id.viewImagePager);
        // A single photo was taken, so child 0 of the pager is its TouchImageView.
        assertEquals(1, pager.getAdapter().getCount());
        TouchImageView photo = (TouchImageView) pager.getChildAt(0);
        assertNotNull(photo.getDrawable());

        // Spreading the fingers from 200 to 600 px triples their distance, but the test only
        // requires the view's scaleX to pass 1.5.
        pinch(photo, 200, 600);
        assertTrue(photo.getScaleX() > 1.5f);
    }

    /** Two fingers moving apart from spread to spread across the view's centre. */
    private static void pinch(View view, float from, float to) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone; then ACTION_POINTER_DOWN, with index 1 shifted into
        // the action's pointer-index bits, reports the second finger as the one just added.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from));
        // Ten moves 16 ms apart spread the fingers linearly: with 200 and 600, step i = 5 gives
        // 200 + 400 * 5 / 10 = 400.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(event(t + i * 16, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * i / 10));
        }
        // The second finger lifts at full spread, then ACTION_UP with one pointer ends the gesture
        // at 216 ms.
        view.dispatchTouchEvent(event(t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to));
        view.dispatchTouchEvent(event(t + 216, MotionEvent.ACTION_UP, 1, cx, cy, to));
    }

    /**
     * Places the pointers on a horizontal line through (cx, cy): pointer 0 at cx - spread / 2 and
     * pointer 1 at cx + spread / 2, so they are always spread px apart. With one finger, its
     * pointer sits spread / 2 left of centre, which is where pointer 0 is when two are down. Each
     * pointer id equals its index, so the same finger keeps its id from one event to the next.
     */
    private static MotionEvent event(long time, int action, int fingers, float cx, float cy, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -spread / 2 : spread / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments set meta and button state to 0, x and y precision to 1, and
        // device id, edge flags, source and flags to 0.
        return MotionEvent.obtain(time, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

}
