/*
 * Checks how raw PDF417 text becomes a typed scan: a New York registration or a Massachusetts
 * inspection sticker, chosen by the text's length. Field codes in the text are resolved against
 * the state, make and colour lists stored in logIn. The first test sends the text as a DataWedge
 * broadcast and reads it from BarcodeScanningRepository. The middle tests call
 * BarcodeScan.Companion.parse directly. The last drives the camera path from the chalking screen's
 * scan menu into its plate and state fields.
 */
package com.veldavik.opsmobile.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.R;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository;
import com.veldavik.opsmobile.core.repositories.DataStandardsRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.ChalkingActivity;
import com.veldavik.opsmobile.parking.MonitorRun;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;
import com.veldavik.opsmobile.parking.PermitLoadActivity;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.scope.Scope;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BarcodeScanTest {

    /**
     * Each line starts with a field code: RAM plate ABC1234, VAD the VIN, RAL plate type PAS, ZVA
     * year 2018, ZVB make TOYOT, RAG expiry 20251231, ZVC body 4DSD, ZVE colour BK WH. The text is
     * 85 characters long, so pad must add zeros to reach the accepted length window.
     */
    private static final String NY_REGISTRATION = "RAMABC1234\nVAD1HGCM82633A004352\nRALPAS\nZVA2018\nZVBTOYOT\n"
            + "RAG20251231\nZVC4DSD\nZVEBK WH\n";
    /**
     * Fixed-width fields with no separators: state MA, the VIN, plate type PAN, plate 7AB123
     * followed by a space, year 2015, make HOND, and expiry month and year 062025. The text is 51
     * characters.
     */
    private static final String MA_INSPECTION = "MA12341HGCM82633A00435201PAN7AB123 2015HOND 062025 ";

    /**
     * The user session's scope, from which each test gets the repositories that depend on the
     * session.
     */
    private Scope session;

    @Before
    public void logIn() {
        Context app = RuntimeEnvironment.getApplication();
        SessionRepository sessionRepository = KoinJavaComponent.get(SessionRepository.class);
        // The session is started before getSessionScope is read at the end of this method, so the
        // scope belongs to this session.
        sessionRepository.startNewUserSession("scan-session");
        // The reference rows the login reply stores (states with plate types, makes, colours).
        ParkingApplicationSettings.setStates(app, "[{\"id\":33,\"name\":\"New York\",\"abbr\":\"NY\",\"plate_types\":"
                + "[{\"id\":7,\"statename_id\":33,\"order\":1,\"name\":\"Passenger\",\"code\":\"PAS\"}]},"
                + "{\"id\":22,\"name\":\"Massachusetts\",\"abbr\":\"MA\",\"plate_types\":"
                + "[{\"id\":9,\"statename_id\":22,\"order\":1,\"name\":\"Passenger\",\"code\":\"PAN\"}]}]");
        // Toyota has to be here for the truncated TOYOT to resolve, and Honda for HOND.
        ParkingApplicationSettings.setMake(app, "[{\"id\":1,\"name\":\"Toyota\",\"vehicle_type\":1},"
                + "{\"id\":2,\"name\":\"Honda\",\"vehicle_type\":1},{\"id\":3,\"name\":\"Ford\",\"vehicle_type\":3}]");
        // Black is the colour expected for the registration's BK WH.
        ParkingApplicationSettings.setColors(app, "[{\"id\":1,\"color\":\"Black\"},{\"id\":2,\"color\":\"White\"}]");
        session = sessionRepository.getSessionScope();
    }

    @Test
    public void newYorkRegistrationFromTheDataWedgeScannerFillsPlateVinMakeColourAndPlateType() {
        Context app = RuntimeEnvironment.getApplication();
        BarcodeScanningRepository scanning = session.get(BarcodeScanningRepository.class);
        // 230 lies inside the New York window of 225 to 245 characters, which
        // scanTypeIsChosenByLengthWindow tests.
        String raw = pad(NY_REGISTRATION, 230);

        // The action name and the data extra key are read from the same string resources the app
        // uses, so the app's receiver matches this intent.
        app.sendBroadcast(new Intent(app.getString(R.string.zebra_scanner_intent_name))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(app.getString(R.string.zebra_scanner_data), raw));
        // Broadcasts are delivered on the main looper, so it is idled before the scan is read.
        shadowOf(Looper.getMainLooper()).idle();

        NewYorkRegistrationScan scan = (NewYorkRegistrationScan) scanning.getScannedBarcode().getValue().getContentIfNotHandled();
        assertEquals(BarcodeScanningRepository.ZEBRA, scan.getScanSource());
        assertEquals("ABC1234", scan.getLpn());
        assertEquals("NY", scan.getStateAbbreviation());
        assertEquals("1HGCM82633A004352", scan.getVin());
        // 7 is the id of New York's plate_types row whose code is PAS.
        assertEquals(7, scan.getPlateTypeId());
        assertEquals("PAS", scan.getRegistrationType());
        // Only the first letters of the make are in the scan; the full name comes from the make
        // list.
        assertEquals("Toyota", scan.getMake());
        assertEquals(Integer.valueOf(2018), scan.getVehicleYear());
        assertEquals("20251231", scan.getPlateExpiration());
        assertEquals("4DSD", scan.getBodyType());
        assertEquals("Black", scan.getVehicleColor());
    }

    @Test
    public void massachusettsInspectionStickerFillsPlateVinMakePlateTypeAndExpiry() {
        // Parses directly, with no broadcast, and gives CAMERA as the source; 85 lies inside the
        // 80 to 90 window.
        BarcodeScan scan = BarcodeScan.Companion.parse(pad(MA_INSPECTION, 85), BarcodeScanningRepository.CAMERA,
                session.get(DataStandardsRepository.class));

        MassachusettsInspectionScan inspection = (MassachusettsInspectionScan) scan;
        assertEquals("7AB123", inspection.getLpn());
        assertEquals("MA", inspection.getStateAbbreviation());
        assertEquals("1HGCM82633A004352", inspection.getVin());
        // 9 is the id of the Massachusetts PAN row stored in logIn.
        assertEquals(9, inspection.getPlateTypeId());
        assertEquals("PAN", inspection.getRegistrationType());
        assertEquals("Honda", inspection.getMake());
        assertEquals(Integer.valueOf(2015), inspection.getVehicleYear());
        // The sticker's 062025 splits into month 6 and year 2025.
        assertEquals(Integer.valueOf(6), inspection.getInspectionExpirationMonth());
        assertEquals(Integer.valueOf(2025), inspection.getInspectionExpirationYear());
    }

    @Test
    public void scanTypeIsChosenByLengthWindow() {
        DataStandardsRepository standards = session.get(DataStandardsRepository.class);
        assertNull(BarcodeScan.Companion.parse("", "n5", standards));
        assertNull(BarcodeScan.Companion.parse(pad(MA_INSPECTION, 79), "n5", standards));
        assertTrue(BarcodeScan.Companion.parse(pad(MA_INSPECTION, 80), "n5", standards) instanceof MassachusettsInspectionScan);
        assertTrue(BarcodeScan.Companion.parse(pad(MA_INSPECTION, 90), "n5", standards) instanceof MassachusettsInspectionScan);
        assertNull(BarcodeScan.Companion.parse(pad(MA_INSPECTION, 91), "n5", standards));
        assertNull(BarcodeScan.Companion.parse(pad(NY_REGISTRATION, 224), "n5", standards));
        assertTrue(BarcodeScan.Companion.parse(pad(NY_REGISTRATION, 225), "n5", standards) instanceof NewYorkRegistrationScan);
        assertTrue(BarcodeScan.Companion.parse(pad(NY_REGISTRATION, 245), "n5", standards) instanceof NewYorkRegistrationScan);
        assertNull(BarcodeScan.Companion.parse(pad(NY_REGISTRATION, 246), "n5", standards));
    }

    @Test
    public void newYorkRegistrationSkipsABadLineAndParsesTheRest() {
        // The year gets a letter and the plate type a code that New York's list lacks; each bad
        // line should blank only its own field.
        String raw = pad(NY_REGISTRATION.replace("ZVA2018", "ZVA20X8").replace("RALPAS", "RALZZZ"), 230);

        NewYorkRegistrationScan scan = (NewYorkRegistrationScan) BarcodeScan.Companion.parse(raw, "n5",
                session.get(DataStandardsRepository.class));

        // The unreadable year becomes null, and the unknown plate type becomes id 0 with an empty
        // code, while plate, VIN, make and colour are still parsed.
        assertNull(scan.getVehicleYear());
        assertEquals(0, scan.getPlateTypeId());
        assertEquals("", scan.getRegistrationType());
        assertEquals("ABC1234", scan.getLpn());
        assertEquals("1HGCM82633A004352", scan.getVin());
        assertEquals("Toyota", scan.getMake());
        assertEquals("Black", scan.getVehicleColor());
    }

    @Test
    public void newYorkRegistrationFromTheCameraScanFillsTheChalkingScreensPlateAndState() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent permitLoad = UiRun.signIn();
        // an operator with camera scanning on, serving New York
        MonitorRun.operatorSetting("omm_enable_camera_barcode_scanning", "1");
        // New York is added to the states already stored so the chalking screen's state spinner
        // has an NY row to select.
        JSONArray states = new JSONArray(ApplicationSettings.getStates(app));
        states.put(new JSONObject("{\"id\":33,\"name\":\"New York\",\"abbr\":\"NY\",\"plate_types\":[]}"));
        ApplicationSettings.setStates(app, states.toString());
        UiRun.open(PermitLoadActivity.class, permitLoad);
        ActivityController<ParkingMonitorActivity> monitor = Robolectric.buildActivity(ParkingMonitorActivity.class, UiRun.nextActivity()).setup();
        // Item 12 of the monitor's menu starts the chalking screen, whose intent is read on the
        // next line.
        UiRun.tapMenu(monitor.get(), 12);
        Intent chalking = UiRun.nextActivity();
        monitor.pause().stop(); // under the chalking screen, as on a device
        ActivityController<ChalkingActivity> controller = Robolectric.buildActivity(ChalkingActivity.class, chalking).setup();
        ChalkingActivity screen = controller.get();

        Menu menu = shadowOf(screen).getOptionsMenu();
        // With camera scanning turned on above, the scan item is expected to be shown.
        assertTrue(menu.findItem(R.id.menu_scan).isVisible());
        menu.performIdentifierAction(R.id.menu_scan, 0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The zxing IntentIntegrator request code is what routes the returned result to the scan
        // handling.
        assertEquals(IntentIntegrator.REQUEST_CODE, camera.requestCode);
        // the scanner's screen covers the chalking screen, then returns its result
        controller.pause().stop().restart();
        // The reply carries the padded registration text and PDF_417 as its format, as the zxing
        // scanner returns them.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, pad(NY_REGISTRATION, 230)).putExtra(Intents.Scan.RESULT_FORMAT, "PDF_417"));
        // Android delivers an activity result before onResume, so the screen is resumed only after
        // the result is received.
        controller.resume();
        // Lets work posted while handling the result finish before the fields are read.
        UiRun.idle();

        // The plate comes from the registration's RAM line.
        assertEquals("ABC1234", ((EditText) screen.findViewById(R.id.lpn)).getText().toString());
        // The state spinner's selected row is the NY state added above.
        assertEquals("NY", ((State) ((Spinner) screen.findViewById(R.id.state)).getSelectedItem()).getAbbr());
    }

    /** Fills the scan out to the given length with a trailing field the parsers ignore. */
    private static String pad(String raw, int length) {
        StringBuilder padded = new StringBuilder(raw);
        // For example, pad(MA_INSPECTION, 80) appends 29 zeros to the 51-character text.
        while (padded.length() < length) {
            padded.append('0');
        }
        // Cuts the text when raw is already longer than length, so the result is always exactly
        // length characters.
        return padded.substring(0, length);
    }
}
