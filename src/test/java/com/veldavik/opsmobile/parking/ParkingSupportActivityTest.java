package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.utils.PlayStoreUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.ProxySelector;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ParkingSupportActivityTest {

    /** Support, opened from the side menu of the monitor. */
    private static ParkingSupportActivity openSupport() {
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        UiRun.tapMenu(monitor, 7);
        return UiRun.open(ParkingSupportActivity.class, UiRun.nextActivity());
    }

    /** Taps "Send bug report", types the notes and taps OK. */
    private static void sendReport(ParkingSupportActivity support, String notes) {
        support.findViewById(com.veldavik.opsmobile.core.R.id.send_data_title).performClick();
        Dialog notesDialog = ShadowDialog.getLatestDialog();
        ((EditText) notesDialog.findViewById(com.veldavik.opsmobile.core.R.id.notes_text_field)).setText(notes);
        notesDialog.findViewById(com.veldavik.opsmobile.core.R.id.OKButton).performClick();
    }

    @Test
    public void supportShowsVersionAndContactsAndOpensDialerMailAndStore() {
        FeatureInfo telephony = new FeatureInfo();
        telephony.name = PackageManager.FEATURE_TELEPHONY;
        shadowOf(app().getPackageManager()).addSystemAvailableFeature(telephony);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 213000;
        ParkingSupportActivity support = openSupport();

        assertEquals(PlayStoreUtils.getVersionDisplayString(app()),
                ((TextView) support.findViewById(com.veldavik.opsmobile.core.R.id.version_text)).getText().toString());
        assertEquals("(202) 555-0143",
                ((TextView) support.findViewById(com.veldavik.opsmobile.core.R.id.phone_no)).getText().toString());
        support.findViewById(com.veldavik.opsmobile.core.R.id.phone_no).performClick();
        Intent call = UiRun.nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+12025550143", call.getDataString());
        support.onEmailSupportClicked(null);
        Intent mail = UiRun.nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        // the store has a newer release than this install: the update row leads to the store
        View updates = support.findViewById(com.veldavik.opsmobile.core.R.id.updates_layout_parent);
        assertEquals(View.VISIBLE, updates.getVisibility());
        updates.performClick();
        assertEquals("market://details?id=com.veldavik.opsmobile", UiRun.nextActivity().getDataString());
    }

    @Test
    public void bugReportUploadsTheLogsAndThanksTheOfficer() throws Exception {
        ParkingSupportActivity support = openSupport();
        String notes = "printer jams " + System.nanoTime();
        sendReport(support, notes);

        AlertDialog reply = UiRun.shownAlert();
        assertEquals("Thank you!", UiRun.title(reply));
        JSONArray logs = UiRun.readBack("logs");
        boolean found = false;
        for (int i = 0; i < logs.length(); i++) {
            found |= String.valueOf(logs.getJSONObject(i).opt("query")).contains(notes.split(" ")[2]);
        }
        assertTrue(found);
    }

    @Test
    public void bugReportThatCannotReachTheServerSaysOops() {
        ParkingSupportActivity support = openSupport();
        ProxySelector system = UiRun.cutNetwork();
        try {
            sendReport(support, "no signal");
            assertEquals("Oops!", UiRun.title(UiRun.shownAlert()));
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
