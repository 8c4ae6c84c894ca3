package com.rensalix.n5library;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rensalix.n5library.Audio.AudioControl;
import com.rensalix.n5library.Audio.N5AudioRecordingListener;
import com.rensalix.n5library.N5FirmwareUpdate.N5FirmwareUpdate;
import com.rensalix.n5library.N5FirmwareUpdate.N5FirmwareUpdateListener;
import com.rensalix.n5library.client.N5CPUTemperatureListener;
import com.rensalix.n5library.client.N5HotSwapBatteryListener;
import com.rensalix.n5library.client.N5OrientationListener;
import com.rensalix.n5library.leds.LEDColor;
import com.rensalix.n5library.leds.LEDControl;
import com.rensalix.n5library.note5.AudioSettingValues;
import com.rensalix.n5library.note5.BatteryHeaterSettingValues;
import com.rensalix.n5library.note5.LightLevelSettingValues;
import com.rensalix.n5library.note5.Note5Settings;
import com.rensalix.n5library.note5.PowerTransferListener;
import com.rensalix.n5service.N5ServiceStandIn;
import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The handheld's LEDs, light levels, battery heater, audio, power transfer, sensors and firmware update. */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class N5DeviceCallsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final N5ServiceStandIn service = AppTestLifecycle.n5Service();
    /**
     * JUnit makes a new instance for each test method, so heard starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void settingsReachTheHandheldAndComeBackInItsSettingsReport() {
        // Drains work that was queued while the application started, before any setting is sent.
        idle();
        Note5Settings settings = new Note5Settings();
        LightLevelSettingValues keys = new LightLevelSettingValues();
        keys.setSwitchToHighFromMedium(700);
        keys.setDelayBeforeSwitchSeconds(5);
        BatteryHeaterSettingValues heater = new BatteryHeaterSettingValues();
        heater.setHeaterSetpoint(4);
        heater.setMbHeaterEnabled(true);
        AudioSettingValues audio = new AudioSettingValues();
        audio.setMaxRecordingMinutes(12);
        audio.setAudioSource(AudioSettingValues.source.camcorder);

        settings.setKeyLightLevelSettingValues(keys);
        // A fresh LightLevelSettingValues for the LEDs, so only the key light levels carry the
        // values set above.
        settings.setLEDLightLevelSettingValues(new LightLevelSettingValues());
        settings.setBatteryHeaterSettingValues(heater);
        settings.setAudioSettingValues(audio);
        new LEDControl().setLED(2, LEDColor.GREEN);
        idle();

        // getLedColor returns a Short, so the expectation is boxed as a Short too; an Integer 2
        // would not be equal under assertEquals(Object, Object).
        assertEquals(Short.valueOf((short) 2), service.getLedColor(2));
        assertTrue(service.getBatteryHeaterSettings().contains("\"mnSetpoint\":4"));
        // the library keeps what the service reports, parsed from its JSON
        assertNotSame(keys, settings.getKeyLightLevelSettingValues());
        // Round trip: the 700 and 5 set on keys come back through the object parsed from the
        // service's report.
        assertEquals(700, settings.getKeyLightLevelSettingValues().getSwitchToHighFromMedium());
        assertEquals(5, settings.getKeyLightLevelSettingValues().getDelayBeforeSwitchSeconds());
        // The value given to setMbHeaterEnabled(true) comes back through isHeaterEnabled().
        assertTrue(settings.getBatteryHeaterSettingValues().isHeaterEnabled());
        assertEquals(12, settings.getAudioSettingValues().getMaxRecordingMinutes());
        assertEquals(AudioSettingValues.source.camcorder, settings.getAudioSettingValues().getAudioSource());
    }

    @Test
    public void deviceCallsAreAnsweredToTheLibraryListenersOnlyOnAReadyPlatform() {
        // Each listener appends a label and its extra, with -1 or false as the default, so a
        // missing extra would show in the list instead of being skipped.
        new N5CPUTemperatureListener(app) {
            @Override public void onReceive(Context c, Intent i) { heard.add("cpu " + i.getIntExtra("temperature", -1)); }
        }.startListening();
        new N5OrientationListener(app) {
            @Override public void onReceive(Context c, Intent i) { heard.add("orientation " + i.getIntExtra("orientation", -1)); }
        }.startListening();
        new N5HotSwapBatteryListener(app) {
            @Override public void onReceive(Context c, Intent i) { heard.add("hot swap " + i.getIntExtra("percent", -1)); }
        }.startListening();
        new N5AudioRecordingListener(app) {
            @Override public void onReceive(Context c, Intent i) { heard.add("recording " + i.getBooleanExtra("recording", false)); }
        }.startListening();
        new N5FirmwareUpdateListener(app) {
            @Override public void onReceive(Context c, Intent i) { heard.add("firmware " + i.getStringExtra("status")); }
        }.startListening();
        new PowerTransferListener(app) {
            @Override public void onReceive(Context c, Intent i) { heard.add("power transfer " + i.getIntExtra("minutes", -1)); }
        }.startListening();
        idle();
        // Before the platform is ready, both calls return -1, and neither of them adds anything to
        // heard.
        assertEquals(-1, new N5FirmwareUpdate().startFirmwareUpdate());
        assertEquals(-1, new Note5Settings().startPowerTransfer(15));
        service.setPlatformReady(true);
        idle();

        assertEquals(0, new N5FirmwareUpdate().startFirmwareUpdate());
        // A 61-minute transfer is refused with -2 while 15 returns 0; only the accepted call shows
        // up as a broadcast.
        assertEquals(-2, new Note5Settings().startPowerTransfer(61));
        assertEquals(0, new Note5Settings().startPowerTransfer(15));
        assertEquals(0, new AudioControl().startAudioRecording());
        // Asks for the sensor reports, which arrive as the last three entries: orientation, CPU
        // temperature and hot-swap battery.
        N5Information.sendSensorNotifications();
        idle();

        // Answers arrive in call order: firmware, power transfer, recording, then the three sensor
        // reports. The refused calls add nothing.
        assertEquals(List.of("firmware started", "power transfer 15", "recording true", "orientation 0", "cpu 41",
                "hot swap 80"), heard);
        // N5Information also keeps the last hot-swap percentage, the same 80 that the broadcast
        // carried.
        assertEquals(80, N5Information.getHotSwapPercentage());

        // the service reports a barcode reader on the handheld
        app.sendBroadcast(new Intent("com.rensalix.n5service.ACTION_N5_BARCODE_READER_PRESENCE").putExtra("readerPresent", 1));
        // Delivers the broadcast sent above, so N5Information has updated before it is read.
        idle();
        assertEquals(1, N5Information.getBarCodeReaderPresence());
    }

    /**
     * Runs every task queued on Robolectric's main looper, including pending broadcast deliveries.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
