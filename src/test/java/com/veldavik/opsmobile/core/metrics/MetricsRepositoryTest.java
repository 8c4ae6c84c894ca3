/*
 * Checks end to end that metrics recorded by the app reach the Datadog endpoint, read back through
 * Standin.get. The first test checks one metric raised by a screen action, with its name, type,
 * host, value and tags. The second checks that a metric in a refused post is kept and goes out
 * with a later batch. Batches are posted on a timer, so awaitStandin polls the recorded lists
 * instead of checking once.
 */
package com.veldavik.opsmobile.core.metrics;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PlayStoreUtils;
import com.veldavik.opsmobile.parking.ChalkingActivity;
import com.veldavik.opsmobile.parking.MonitorRun;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;
import com.veldavik.opsmobile.parking.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MetricsRepositoryTest {

    @Test
    public void chalkingScreenMetricReachesDatadogWithItsNameTagsAndType() throws Exception {
        // Seconds, to match the point timestamps, so records from earlier runs against the same
        // server do not match.
        long since = System.currentTimeMillis() / 1000;
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        MonitorRun.operatorSetting("omm_enable_chalking_photos", "0"); // an operator without chalking photos: Done marks
        // Menu item 12 starts ChalkingActivity, which is built from the recorded start.
        UiRun.tapMenu(monitor, 12);
        ChalkingActivity screen = UiRun.open(ChalkingActivity.class, UiRun.nextActivity());
        // Done on an empty plate: the attempt is counted, then refused on screen
        ((EditText) screen.findViewById(R.id.lpn)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // the batch goes out a minute after its first metric
        JSONObject sent = awaitStandin("datadog", s -> s.getString("metric").equals("android.omm.chalking.mark")
                && s.getJSONArray("points").getJSONArray(0).getLong(0) >= since ? s : null);
        assertNotNull(sent);
        assertEquals("count", sent.getString("type"));
        assertEquals("opsman-mobile", sent.getString("host"));
        // A single refused Done attempt counts as 1.
        assertEquals(1, sent.getJSONArray("points").getJSONArray(0).getLong(1));
        List<String> tags = strings(sent.getJSONArray("tags"));
        assertTrue(tags.toString(), tags.contains("env:production-US"));
        assertTrue(tags.toString(), tags.contains("operator:Sample Parking Co"));
        assertTrue(tags.toString(), tags.contains("version:" + PlayStoreUtils.getVersionDisplayString(app())));
    }

    @Test
    public void metricsOfARefusedPostAreKeptAndSentWithTheNextBatch() throws Exception {
        UiRun.signInToMonitor();
        String key = ApplicationSettings.getDataDogApiKey(app());
        // The nanoTime tag makes this run's metric the only one that can match, in both the
        // refused record and the later batch.
        String run = "run:" + System.nanoTime();
        MetricsRepository metrics = KoinJavaComponent.get(MetricsRepository.class);
        // the operator's key is revoked: Datadog refuses the batch
        String revoked = "revoked-" + System.nanoTime();
        ApplicationSettings.setDataDogApiKey(app(), revoked);
        metrics.logMetric("printer.type", 1L, Collections.singletonList(run));
        assertNotNull(awaitStandin("datadog_refused", r -> r.getString("api_key").equals(revoked)
                && r.getString("body").contains(run) ? r : null));

        // a valid key again: the next batch carries the kept metric
        ApplicationSettings.setDataDogApiKey(app(), key);
        metrics.logCountMetric("start.monitoring");
        JSONObject sent = awaitStandin("datadog", s -> strings(s.getJSONArray("tags")).contains(run) ? s : null);
        assertNotNull(sent);
        // The kept metric arrives under the "android.omm." prefix added to the logged name
        // "printer.type".
        assertEquals("android.omm.printer.type", sent.getString("metric"));
    }

    /**
     * Unlike java.util.function.Function, this allows the JSON getters' checked exceptions inside
     * the lambdas.
     */
    interface Match {
        JSONObject test(JSONObject record) throws Exception;
    }

    /** The first record of that stand-in list the test matches, waiting up to 90 s (the app posts each minute). */
    private static JSONObject awaitStandin(String list, Match match) throws Exception {
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            UiRun.idle();
            JSONArray records = Standin.get(list);
            for (int i = 0; i < records.length(); i++) {
                JSONObject found = match.test(records.getJSONObject(i));
                if (found != null) return found;
            }
            Thread.sleep(1000);
        }
        return null;
    }

    /**
     * Copies a JSON array of strings into a List so that contains() can be used on tags.
     */
    private static List<String> strings(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }
}
