/*
 * Checks that a chalking match opens its uploaded photos. An earlier mark with three photos is
 * made for a fresh plate. The officer then signs in, places one local photo so the screen may
 * mark, and marks the same plate. Tapping the match tile must launch ChalkingPhotoViewActivity
 * with the earlier mark's id. In the viewer, the counter is read after a forced layout while next
 * and previous move through the three photos.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.ShadowDeviceCamera;
import com.veldavik.opsmobile.core.data.ChalkingPhoto;
import com.veldavik.opsmobile.parking.viewmodels.ChalkingViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChalkingPhotoViewActivityTest {

    @Test
    public void matchTileOpensItsUploadedPhotosWithNextPreviousAndCount() throws Exception {
        String plate = TicketRun.newPlate();
        // marked 20 minutes ago by officer2 with three photos, no stem position recorded
        int earlier = ChalkingActivityTest.earlierMark(plate, 1, 20,
                "\"address_number\": \"9\", \"address_street_id\": \"12\", \"stem_position\": \"0\", \"photos\": 3");
        TicketRun.device();
        UiRun.signIn();
        // the operator asks for a photo before a mark: the officer has taken one
        File photo = new File(app().getFilesDir(), "taken.jpg");
        // A JPEG from ShadowDeviceCamera is written to app storage and added to the photo list of
        // the ChalkingViewModel fetched from Koin, so the chalking screen opened next already
        // holds a photo.
        Files.write(photo.toPath(), ShadowDeviceCamera.jpeg());
        KoinJavaComponent.get(ChalkingViewModel.class).getChalkMarkPhotos().add(new ChalkingPhoto(UUID.randomUUID(), Uri.fromFile(photo)));
        ChalkingActivity chalking = UiRun.open(ChalkingActivity.class, new Intent(app(), ChalkingActivity.class));
        ((EditText) chalking.findViewById(R.id.address_number)).setText("9");
        ((EditText) chalking.findViewById(R.id.address_street)).setText("Harbor Blvd");
        ChalkingActivityTest.mark(chalking, plate);
        assertEquals("Found 1 match for (CA) " + plate, ((TextView) chalking.findViewById(R.id.chalking_message)).getText().toString());

        // the match's photos are looked up in the background; once known, a tap on the tile opens them
        View tile = ((LinearLayout) chalking.findViewById(R.id.chalking_match_box)).getChildAt(0);
        // The tap is repeated inside the wait because a tap before the match's photos are known
        // starts nothing, and getNextStartedActivity then yields null.
        Intent viewer = UiRun.waitFor(() -> {
            tile.performClick();
            return shadowOf(app()).getNextStartedActivity();
        });
        assertEquals(ChalkingPhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(earlier, viewer.getIntExtra("chalkMarkId", 0));

        ChalkingPhotoViewActivity photos = UiRun.open(ChalkingPhotoViewActivity.class, viewer);
        RecyclerView list = photos.findViewById(R.id.photos);
        TextView count = photos.findViewById(R.id.photo_counts);
        assertEquals(3, list.getAdapter().getItemCount());
        // At 480 by 640 each photo fills the screen, so the counter starts at the first of the
        // three.
        assertEquals("1 of 3", shownAfterLayout(list, count));
        photos.findViewById(R.id.next_button).performClick();
        assertEquals("2 of 3", shownAfterLayout(list, count));
        photos.findViewById(R.id.next_button).performClick();
        // Two more taps from 2 of 3 still show 3 of 3, so next stops at the last photo instead of
        // wrapping.
        photos.findViewById(R.id.next_button).performClick();
        assertEquals("3 of 3", shownAfterLayout(list, count));
        photos.findViewById(R.id.previous_button).performClick();
        assertEquals("2 of 3", shownAfterLayout(list, count));
        photos.findViewById(R.id.exit_button).performClick();
        assertEquals(true, photos.isFinishing());
    }

    /** Lays the photo list out on a phone-sized screen (one photo per screen) and reads the counter. */
    private static String shownAfterLayout(RecyclerView list, TextView count) {
        // The first idle lets pending adapter work run before layout, and the second runs whatever
        // the layout posted before the counter is read.
        UiRun.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 640);
        UiRun.idle();
        return count.getText().toString();
    }
}
