/*
 * Drives the support screen end to end under Robolectric. Each test signs in, opens support from
 * the monitor's side menu through openSupport, then acts on its views and reads back the intents,
 * dialogs and server records that follow. sendReport takes the notes dialog as the latest dialog
 * shown, so it must run right after the support screen is open. The network test swaps the default
 * ProxySelector and restores it in a finally block, because the selector is process-wide and later
 * tests need the server.
 */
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
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ParkingSupportActivityTest {

    /** Support, opened from the side menu of the monitor. */
    private static ParkingSupportActivity openSupport() {
        // Sign-in comes first. The support screen is then built from the intent that the menu tap
        // starts, not created directly.
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        UiRun.tapMenu(monitor, 7);
        return UiRun.open(ParkingSupportActivity.class, UiRun.nextActivity());
    }

    /** Taps "Send bug report", types the notes and taps OK. */
    private static void sendReport(ParkingSupportActivity support, String notes) {
        support.findViewById(com.veldavik.opsmobile.core.R.id.send_data_title).performClick();
        // The notes dialog is taken as the latest dialog Robolectric recorded, so nothing else may
        // open a dialog between the tap and this lookup.
        Dialog notesDialog = ShadowDialog.getLatestDialog();
        ((EditText) notesDialog.findViewById(com.veldavik.opsmobile.core.R.id.notes_text_field)).setText(notes);
        notesDialog.findViewById(com.veldavik.opsmobile.core.R.id.OKButton).performClick();
    }

    @Test
    public void supportShowsVersionAndContactsAndOpensDialerMailAndStore() {
        FeatureInfo telephony = new FeatureInfo();
        telephony.name = PackageManager.FEATURE_TELEPHONY;
        // Telephony is declared before the screen opens. The test then expects tapping the number
        // to start ACTION_CALL.
        shadowOf(app().getPackageManager()).addSystemAvailableFeature(telephony);
        // The version code is set on the package info before the activity is created. The version
        // text is checked against PlayStoreUtils' own formatting of the same package, so the
        // assertion holds whatever that format is.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 213000;
        ParkingSupportActivity support = openSupport();

        assertEquals(PlayStoreUtils.getVersionDisplayString(app()),
                ((TextView) support.findViewById(com.veldavik.opsmobile.core.R.id.version_text)).getText().toString());
        assertEquals("(202) 555-0143",
                ((TextView) support.findViewById(com.veldavik.opsmobile.core.R.id.phone_no)).getText().toString());
        support.findViewById(com.veldavik.opsmobile.core.R.id.phone_no).performClick();
        Intent call = UiRun.nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The shown number is formatted for reading. The call intent carries it as a tel URI with
        // the country code and no punctuation.
        assertEquals("tel:+12025550143", call.getDataString());
        support.onEmailSupportClicked(null);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does. The
        // recipient is the scheme-specific part of its data.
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
        // Taken one second before the screen opens. The pattern is fixed width and zero padded, so
        // a later time compares greater as a plain string, and the log check below relies on that.
        String started = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 1000));
        ParkingSupportActivity support = openSupport();
        // The nanoTime suffix makes the notes unique to this run, so this upload can be told apart
        // from earlier ones on the server.
        String notes = "printer jams " + System.nanoTime();
        sendReport(support, notes);

        AlertDialog reply = UiRun.shownAlert();
        assertEquals("Thank you!", UiRun.title(reply));
        JSONArray logs = UiRun.readBack("logs");
        JSONObject upload = null;
        for (int i = 0; i < logs.length(); i++) {
            // Index 2 of the split is the nanoTime token. A log record whose query holds it is
            // this test's upload. If none does, upload stays null and the next line fails.
            if (String.valueOf(logs.getJSONObject(i).opt("query")).contains(notes.split(" ")[2])) upload = logs.getJSONObject(i);
        }
        String entries = upload.getJSONArray("entries").toString();
        assertTrue(entries, entries.contains("\"app.log\"") && entries.contains("\"database_copy.db\""));
        // the app's log, as logback-android wrote it during this run
        try (ZipInputStream zip = new ZipInputStream(new URL(upload.getString("url")).openStream())) {
            // Advances entry by entry until app.log is the current one. If it is absent,
            // getNextEntry returns null and the test fails with an exception.
            while (!zip.getNextEntry().getName().equals("app.log")) { }
            String log = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            // The log's first characters are its first timestamp. That timestamp must not come
            // before the start time, which shows the file was written during this run.
            assertTrue(log, log.substring(0, started.length()).compareTo(started) >= 0);
        }
    }

    @Test
    public void bugReportThatCannotReachTheServerSaysOops() {
        ParkingSupportActivity support = openSupport();
        // The network is cut after the screen has opened, so only the report upload meets the
        // closed path.
        ProxySelector system = UiRun.cutNetwork();
        try {
            sendReport(support, "no signal");
            assertEquals("Oops!", UiRun.title(UiRun.shownAlert()));
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
