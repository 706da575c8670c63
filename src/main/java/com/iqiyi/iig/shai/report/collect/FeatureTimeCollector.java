/*
 * Aggregates timings into one FeatureReport per feature name, which MessageFormatter drains as QoS
 * data. add folds each new duration into a running count, average, minimum and maximum. getReports
 * stamps each aggregate with the elapsed seconds of the current window, empties the map and starts
 * a new window. Both methods synchronize on the instance, so adds and drains never interleave.
 */
package com.iqiyi.iig.shai.report.collect;

import android.util.Log;

import com.iqiyi.iig.shai.report.model.FeatureReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureTimeCollector implements ReportSource<FeatureReport> {

    private String TAG = FeatureTimeCollector.class.getSimpleName();
    private static final FeatureTimeCollector instance = new FeatureTimeCollector();

    public static FeatureTimeCollector getInstance() {
        return instance;
    }

    /**
     * Keyed by feature.name(). The first report for a key is stored itself and becomes that key's
     * aggregate.
     */
    Map<String, FeatureReport> reportsByFeature = new HashMap<>();
    /**
     * Zero means no window has begun; the first add sets it, and each drain afterwards resets it
     * to the drain time.
     */
    private long startTime = 0;

    private FeatureTimeCollector() {
        MessageFormatter.getInstance().addQosSource(this);//registers as a QoS report source
    }

    public void add(FeatureReport report) {
        synchronized (this) {
            if (report.feature == null) {
                return;
            }
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            if (reportsByFeature.containsKey(report.feature.name())) {
                FeatureReport featureReport = reportsByFeature.get(report.feature.name());
                // Rejects samples larger than ten times the current average, as well as
                // non-positive ones. With an average of 20, a cost of 201 is dropped and 200 is
                // accepted.
                if (featureReport.avgTime * 10 < report.costTime || report.costTime <= 0) {
                    Log.e(TAG, "time is too large or too small");
                    return;
                }
                // Integer arithmetic truncates the average: with an average of 20 over 3 samples,
                // a cost of 25 gives (60 + 25) / 4 = 21.
                featureReport.avgTime = (featureReport.avgTime * featureReport.count + report.costTime) / (featureReport.count + 1);
                featureReport.count = featureReport.count + 1;
                featureReport.maxTime = Math.max(featureReport.maxTime, report.costTime);
                featureReport.minTime = Math.min(featureReport.minTime, report.costTime);
                reportsByFeature.remove(report.feature.name());
                reportsByFeature.put(report.feature.name(), featureReport);
            } else {
                if (report.costTime <= 0) {
                    return;
                }
                // A first sample seeds every statistic with its own cost and a count of 1.
                report.avgTime = report.costTime;
                report.maxTime = report.costTime;
                report.minTime = report.costTime;
                report.count = 1;
                reportsByFeature.put(report.feature.name(), report);
            }
        }
    }

    @Override
    public List<FeatureReport> getReports() {
        synchronized (this) {
            List<FeatureReport> reports = new ArrayList<>();
            for (String key : reportsByFeature.keySet()) {
                FeatureReport report = reportsByFeature.get(key);
                // Elapsed seconds run from the window start, which is the first add or the
                // previous drain, up to this drain.
                report.totalTime = (int) ((System.currentTimeMillis() - startTime) / 1000);

                // Values outside 0 to 300 seconds are reported as 0; 301 elapsed seconds becomes
                // 0.
                if (report.totalTime < 0 || report.totalTime > 300) {
                    report.totalTime = 0;
                }
                reports.add(report);
            }
            reportsByFeature.clear();
            startTime = System.currentTimeMillis();
            return reports;
        }
    }
}
