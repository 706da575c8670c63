/*
 * Tests the usage-report pipeline end to end and in parts. ReportHelper collects feature usage and
 * timings, and its upload loop posts them to a LocalServer. FeatureTimeCollector folds timings per
 * feature. MessageFormatter turns what the collectors hold into "msg=" followed by a JSON array.
 * The collectors and the report loop are process-wide singletons, so each test first drains or
 * resets them before adding its own entries. The tests also check that reading a collector empties
 * it.
 */
package com.iqiyi.iig.shai.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.iqiyi.iig.shai.LocalServer;
import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.report.collect.CommonReportCollector;
import com.iqiyi.iig.shai.report.collect.FeatureTimeCollector;
import com.iqiyi.iig.shai.report.collect.MessageFormatter;
import com.iqiyi.iig.shai.report.model.CommonReport;
import com.iqiyi.iig.shai.report.model.FeatureReport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Robolectric empties every looper's queue after each test, which ends a loop that an earlier
     * test started: forget it, so that init starts a new one in this test.
     */
    private static void forgetEarlierLoop() throws Exception {
        // getDeclaredField with setAccessible reaches the private static field. Passing null as
        // the target is how a static field is set, and clearing it drops the manager that holds
        // the earlier loop.
        Field manager = ReportManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        Field initialized = ReportHelper.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    @Test
    public void uploadLoopPostsUsageAndTimingReports() throws Exception {
        forgetEarlierLoop();
        // Every request to the local server is answered with "ok". Try-with-resources closes the
        // server when the test ends, even when an assertion fails.
        try (LocalServer server = new LocalServer(request -> "ok")) {
            ReportHelper.getInstance().init(RuntimeEnvironment.getApplication());
            // One usage entry for QYAR_SCAN with an empty second argument and true. The assertions
            // below expect it to come out as fe "scan", t "3" and fr "0".
            ReportHelper.getInstance().reportFeatures(Collections.singleton(DetectionFeature.QYAR_SCAN), "", true);
            ReportHelper.getInstance().reportFeatureTime(DetectionFeature.QYAR_OBJECT_DETECTION, 12);
            // The loop's first round waits 2 ms, each later one 10 s of Robolectric's clock.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10_001));

            // The usage batch goes to path /b and the timing batch to /qos. next hands back the
            // request received on that path, and assertNotNull fails the test when none arrived
            // within the given limit.
            LocalServer.Received start = server.next("/b", 20);
            assertNotNull(start);
            // The body is the form field msg followed by the JSON array, so the prefix of length 4
            // is cut off before parsing.
            JSONArray usage = new JSONArray(start.text().substring("msg=".length()));
            // Only the last entry is checked, so entries queued before this test's one do not
            // break it.
            assertEquals("scan", usage.getJSONObject(usage.length() - 1).getString("fe"));
            assertEquals("3", usage.getJSONObject(usage.length() - 1).getString("t"));
            assertEquals("0", usage.getJSONObject(usage.length() - 1).getString("fr"));

            LocalServer.Received qos = server.next("/qos", 20);
            assertNotNull(qos);
            JSONArray timings = new JSONArray(qos.text().substring("msg=".length()));
            // The timing entry keeps the 12 passed to reportFeatureTime as tm and names the
            // feature "object_detection".
            assertEquals("object_detection", timings.getJSONObject(0).getString("fe"));
            assertEquals(12, timings.getJSONObject(0).getInt("tm"));
        }
    }

    @Test
    public void timeCollectorKeepsRunningAverageAndDropsOutliers() {
        FeatureTimeCollector collector = FeatureTimeCollector.getInstance();
        // Draining the singleton first drops timings left by other tests, because getReports
        // empties the collector.
        collector.getReports();
        // Six costs for one feature. 250 and 0 are expected to be dropped, which leaves 20, 30, 10
        // and 30. Their sum 90 over a count of 4 gives 22 in whole numbers, with min 10 and max
        // 30.
        for (int cost : new int[]{20, 30, 10, 30, 250, 0}) {
            FeatureReport report = new FeatureReport();
            report.feature = DetectionFeature.QYAR_HUMAN_FACE_BASE;
            report.costTime = cost;
            collector.add(report);
        }
        List<FeatureReport> reports = collector.getReports();
        assertEquals(1, reports.size());
        assertEquals(22, reports.get(0).avgTime);
        assertEquals(4, reports.get(0).count);
        assertEquals(10, reports.get(0).minTime);
        assertEquals(30, reports.get(0).maxTime);
        // A second read right after finds nothing, so getReports hands the reports over and clears
        // them.
        assertTrue(collector.getReports().isEmpty());
    }

    @Test
    public void formatterBatchesEachKindOfSourceOnce() throws Exception {
        // Both collectors are drained so that index 0 below holds this test's own entries.
        FeatureTimeCollector.getInstance().getReports();
        CommonReportCollector.getInstance().getReports();
        CommonReport usage = new CommonReport();
        usage.featureName = "hand_static_gesture";
        CommonReportCollector.getInstance().add(usage);
        FeatureReport timing = new FeatureReport();
        timing.feature = DetectionFeature.QYAR_SCAN;
        timing.costTime = 7;
        FeatureTimeCollector.getInstance().add(timing);

        // START draws on the usage collector and QOS on the timing collector. Each string is
        // "msg=" plus a JSON array, hence substring(4) below.
        String start = MessageFormatter.getInstance().serializeType(MessageFormatter.ReportType.START);
        String qos = MessageFormatter.getInstance().serializeType(MessageFormatter.ReportType.QOS);
        assertEquals("hand_static_gesture", new JSONArray(start.substring(4)).getJSONObject(0).getString("fe"));
        assertEquals(7, new JSONArray(qos.substring(4)).getJSONObject(0).getInt("tm"));
        // The first START read emptied the usage collector, so a repeat gives an empty array. A
        // null type gives an empty string rather than a message.
        assertEquals("msg=[]", MessageFormatter.getInstance().serializeType(MessageFormatter.ReportType.START));
        assertEquals("", MessageFormatter.getInstance().serializeType(null));
    }
}
