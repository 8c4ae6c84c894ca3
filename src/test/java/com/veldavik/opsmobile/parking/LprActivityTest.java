package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.BackgroundWork;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.parking.adapters.CapturesAdapter;
import com.veldavik.opsmobile.parking.workers.EvaluateCaptureWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import static com.veldavik.opsmobile.parking.MonitorRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraXDevice.ProviderAccess.class, CameraXDevice.Provider.class, CameraXDevice.Capture.class})
public class LprActivityTest {

    @After
    public void pointCameraBack() {
        CameraXDevice.pointAt(null);
    }

    @Test
    public void handheldLprJudgesEachCaptureByTheZonesParkingRightsAndCitesTheRecalledCar() throws Exception {
        connectedDevice();
        ParkingMonitorActivity monitor = monitorZone(PLATE_ZONE);
        // the zone's parking rights include the monthly permit of 6TRL555
        assertTrue(awaitTrue(() -> rowWith(monitor, "6TRL555") != null));
        MenuItem lprItem = ((Toolbar) monitor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_hhlpr);
        assertTrue(lprItem.isVisible());
        monitor.onOptionsItemSelected(lprItem);
        LprActivity lpr = UiRun.open(LprActivity.class, UiRun.started(LprActivity.class));
        assertEquals("202 - Harbor Lot", String.valueOf(lpr.getTitle()));

        // a Nevada car with no right to park here: invalid; its citation carries what OpenALPR read and the photo
        View nevada = capture(lpr, plateFrame("4HKT927", "NEVADA", "HONDA", "CIVIC"), 1);
        assertEquals(View.VISIBLE, nevada.findViewById(R.id.invalid_parking_right).getVisibility());
        nevada.performClick();
        assertEquals("4HKT927", shown(lpr, R.id.parsed_lpn_text_view));
        assertEquals(View.VISIBLE, lpr.findViewById(R.id.invalid_parking_right_recalled).getVisibility());
        lpr.findViewById(R.id.issue_citation_button).performClick();
        Intent ticket = UiRun.started(TicketingActivity.class);
        assertEquals("4HKT927", ticket.getStringExtra("lpn"));
        assertEquals("NV", ticket.getStringExtra("stateAbbr").toUpperCase(Locale.ROOT));
        assertEquals("Honda", ticket.getStringExtra("make"));
        assertEquals("Civic", ticket.getStringExtra("model"));
        Uri photo = ticket.getParcelableExtra("imageUri");
        assertEquals(captures(lpr).getCurrentList().get(0).getImageUri(), photo);
        assertTrue(new File(photo.getPath()).length() > 0);

        // cleared, the permit holder's car: valid; recalled after the other one, the citation is its own
        tap(lpr, R.id.lpr_clear_capture);
        View permitHolder = capture(lpr, plateFrame("6TRL555", "CALIFORNIA", "TOYOTA", "CAMRY"), 2);
        assertEquals(View.VISIBLE, permitHolder.findViewById(R.id.valid_parking_right).getVisibility());
        permitHolder.performClick();
        assertEquals(View.VISIBLE, lpr.findViewById(R.id.valid_parking_right_recalled).getVisibility());
        lpr.findViewById(R.id.issue_citation_button).performClick();
        assertEquals("6TRL555", UiRun.started(TicketingActivity.class).getStringExtra("lpn"));

        // deleted, it leaves the strip and the camera is back
        tap(lpr, R.id.lpr_delete_capture);
        assertTrue(awaitTrue(() -> captures(lpr).getItemCount() == 1));
        assertEquals(View.VISIBLE, lpr.findViewById(R.id.camera_capture_button).getVisibility());

        // the Nevada car's citation, issued, is saved with the model that was read
        TicketRun.runTicketingService();
        AppTestLifecycle.n5Service().setPlatformReady(true);
        int ticketId = TicketRun.issued(TicketRun.confirm(TicketRun.issue(UiRun.open(TicketingActivity.class, ticket))));
        assertEquals("3", TicketRun.serverTicketWhen(ticketId, t -> true).getString("model_id"));
    }

    private static CapturesAdapter captures(LprActivity lpr) {
        return (CapturesAdapter) ((RecyclerView) lpr.findViewById(R.id.captures)).getAdapter();
    }

    /** Takes a picture of that frame; returns its tile in the strip once OpenALPR's answer is judged. */
    private static View capture(LprActivity lpr, byte[] frame, int captures) {
        CameraXDevice.pointAt(frame);
        View shutter = lpr.findViewById(R.id.camera_capture_button);
        assertTrue(awaitTrue(() -> shutter.getVisibility() == View.VISIBLE && shutter.hasOnClickListeners()));
        shutter.performClick();
        BackgroundWork.finished(EvaluateCaptureWorker.class, captures);
        assertTrue(awaitTrue(() -> captures(lpr).getItemCount() == captures
                && captures(lpr).getCurrentList().get(captures - 1).getEvaluatedState() != null));
        return tile(lpr.findViewById(R.id.captures), captures - 1);
    }

    /** Taps a button group (its views share the click). */
    private static void tap(LprActivity lpr, int groupId) {
        lpr.findViewById(((Group) lpr.findViewById(groupId)).getReferencedIds()[0]).performClick();
        UiRun.idle();
    }

    /**
     * A frame as the handset's sensor hands it over (landscape, a quarter turn from upright): the back of a
     * silver car, its make and model badges over a plate showing the state's name over the number.
     */
    private static byte[] plateFrame(String plate, String state, String make, String model) throws Exception {
        BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(220, 220, 220));
        g.fillRect(0, 0, 640, 480);
        // upright, the picture is 480 x 640; the sensor's frame holds it turned a quarter left
        g.translate(0, 480);
        g.rotate(-Math.PI / 2);
        g.setColor(Color.WHITE);
        g.fillRect(40, 240, 400, 200);
        g.setColor(Color.BLACK);
        centred(g, make, 30, 110);
        centred(g, model, 30, 180);
        centred(g, state, 30, 290);
        centred(g, plate, 60, 400);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(frame, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static void centred(Graphics2D g, String text, int size, int baseline) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(text, 240 - metrics.stringWidth(text) / 2, baseline);
    }

    /** The strip's tile at that position once it is laid out. */
    private static View tile(RecyclerView strip, int position) {
        return UiRun.waitFor(() -> {
            strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
            strip.layout(0, 0, 1080, strip.getMeasuredHeight());
            RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }
}
