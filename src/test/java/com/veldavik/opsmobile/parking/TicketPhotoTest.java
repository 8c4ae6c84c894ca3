/*
 * Takes one evidence photo on the ticket form's notes page and checks three things: the image
 * file, its thumbnail in a thumbnails folder, and the single picture shown in the form's grid. The
 * class-level camera shadow makes takePicture hand back an encoded JPEG. Native graphics mode lets
 * that bitmap really be drawn and compressed, so both saved files have bytes.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.veldavik.opsmobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TicketRun.PictureCamera.class)
public class TicketPhotoTest {

    @Test
    public void photoTakenWithTheCameraIsSavedWithItsThumbnailAndShownInTheTicketsGrid() {
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        TicketingActivity form = TicketRun.ticketForSpace(monitor, 0, TicketRun.newPlate());
        TicketRun.page(form, 2);

        TicketRun.onPage(form, R.id.evidence_button).performClick();
        // takePhoto runs the camera screen that the evidence button started and delivers its
        // result back to the form. The returned intent carries the saved file paths.
        Intent photo = TicketRun.takePhoto(form);

        File image = new File(photo.getStringExtra("image_paths"));
        File thumbnail = new File(photo.getStringExtra("thumbnail_paths"));
        assertTrue(image.length() > 0);
        assertTrue(thumbnail.length() > 0);
        assertEquals("thumbnails", thumbnail.getParentFile().getName());
        GridView grid = TicketRun.onPage(form, R.id.image_panel);
        assertEquals(1, grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
    }
}
