/*
 * Carries the aggregated timing for one feature. costTime starts at -1, which the collector
 * rejects.
 */
package com.iqiyi.iig.shai.report.model;

import com.iqiyi.iig.shai.detect.DetectionFeature;

import org.json.JSONObject;

public class FeatureReport extends BaseReport {
    public int minTime;
    public int avgTime;
    public int maxTime;
    public int totalTime;
    public int count;
    public int costTime = -1;
    public DetectionFeature feature;

    @Override
    public JSONObject toJson() {
        // The base "tm" string is replaced by avgTime as a number. With a null feature the
        // exception is swallowed, and fe, tm and totalm keep their base state.
        JSONObject resultJb = super.toJson();
        try {
            resultJb.put("fe", getFeatureName());
            resultJb.put("tm", avgTime);
            resultJb.put("totalm", totalTime);

        } catch (Exception e) {
        }
        return resultJb;
    }

    private String getFeatureName() {
        return feature.getName();
    }
}
