/*
 * Checks that vehicle inserts and removals queued on a TrieInsertTaskThread reach the process-wide
 * FuzzyMatchingUtil and are seen by the VehicleListAdapter filter. The test resets the util's
 * static instance by reflection and stores settings that make O and 0 interchangeable. It then
 * starts the thread, enqueues tasks and polls the trie's size until it reaches the expected count.
 * Only after that does it search through the adapter, pumping the main looper until the filter
 * reports. Finally it kills and joins the thread.
 */
package com.veldavik.opsmobile.core.utils.fuzzy_matching.tasks;

import android.content.Context;
import android.os.Looper;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.common.Vehicle;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.FuzzyMatchingUtil;
import com.veldavik.opsmobile.parking.adapters.VehicleListAdapter;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TrieInsertTaskThreadTest {

    @Test
    public void liveVehicleUpdatesReachTheFuzzyPlateSearchThroughTheTaskThread() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A device starts each run in a new process; this JVM still holds the process-wide util.
        Field instance = FuzzyMatchingUtil.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Reflection sets a static field when the target is null. This runs before getInstance is
        // called below.
        instance.set(null, null);
        // The operator settings the login stores: fuzzy matching on, O and 0 interchangeable.
        ParkingApplicationSettings.setFuzzyMatchingEnabled(app, "1");
        ParkingApplicationSettings.setFuzzyCharacterMappings(app, "[{\"c1\":\"O\",\"c2\":\"0\"}]");

        // As the parking monitor does: a task thread over the operator's mappings, fed by live updates.
        TrieInsertTaskThread<Vehicle> thread =
                new TrieInsertTaskThread<>(ParkingApplicationSettings.getFuzzyCharacterMappings(app));
        // The test relies on this returning the same util the task thread writes to, which is what
        // lets awaitSize watch its size.
        FuzzyMatchingUtil<Vehicle> trie = FuzzyMatchingUtil.getInstance(null);
        // Clearing before start means the sizes awaited below count only the vehicles enqueued
        // here.
        trie.clear();
        thread.start();
        thread.enqueue(new TrieTask<>("trieInsert", "O1ABC", vehicle(1, "O1ABC")));
        thread.enqueue(new TrieTask<>("trieInsert", "01XYZ", vehicle(2, "01XYZ")));
        thread.enqueue(new TrieTask<>("trieInsert", "Q1AAA", vehicle(3, "Q1AAA")));
        // enqueue returns before the thread inserts, so the test waits for size 3 first. Searching
        // earlier could see a partly filled trie.
        awaitSize(trie, 3);

        VehicleListAdapter adapter = new VehicleListAdapter(app, null, 4, android.R.layout.simple_list_item_1,
                new ArrayList<>(), false);
        // With O and 0 interchangeable, "O1" matches both O1ABC and 01XYZ. Q1AAA stays out because
        // Q has no mapping.
        assertEquals(set("O1ABC", "01XYZ"), search(adapter, "O1"));
        assertEquals(set("O1ABC", "01XYZ"), search(adapter, "01"));
        // The third character narrows the result to the one plate with X there.
        assertEquals(set("01XYZ"), search(adapter, "01X"));
        // D has no mapping, so nothing starts with D1 or an equivalent.
        assertEquals(set(), search(adapter, "D1"));

        // Removal goes through the same queue. Waiting for size 2 shows it was applied before
        // searching again.
        thread.enqueue(new TrieTask<>("trieRemove", "O1ABC", vehicle(1, "O1ABC")));
        awaitSize(trie, 2);
        assertEquals(set("01XYZ"), search(adapter, "O1"));

        // kill is followed by a join bounded at 5 s, and isAlive being false shows the thread
        // ended rather than join timing out.
        thread.kill();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private static Vehicle vehicle(int id, String lpn) {
        return new Vehicle(id, lpn, "1893456000000", "Hourly", "CA", "", "", false, 4, false, "");
    }

    private static void awaitSize(FuzzyMatchingUtil<Vehicle> trie, int size) throws InterruptedException {
        // Polls every 10 ms for up to 5 s and then asserts, so a timeout fails with expected and
        // actual sizes instead of hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (trie.getSize() != size && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(size, trie.getSize());
    }

    /** Types into the monitor's search box: the filter runs on its own thread and publishes on the main one. */
    private static Set<String> search(VehicleListAdapter adapter, String text) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The listener counts the latch down once results are published. Idling the main looper in
        // the loop below is what lets that publication run.
        adapter.getFilter().filter(text, count -> done.countDown());
        long deadline = System.currentTimeMillis() + 5000;
        while (done.getCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails if the filter did not report within 5 s.
        assertTrue(done.getCount() == 0);
        Set<String> plates = new HashSet<>();
        // Items are read after publication and collected into a set, so their order does not
        // matter.
        for (int i = 0; i < adapter.getCount(); i++) {
            plates.add(adapter.getItem(i).getLPN());
        }
        return plates;
    }

    private static Set<String> set(String... plates) {
        return new HashSet<>(Arrays.asList(plates));
    }
}
