/*
 * Turns detection results and timing measurements into report records and hands them to the
 * collectors that the upload loop drains. init must run first. It caches a persisted device
 * identifier, a session timestamp, the app key and the package name in static fields, then starts
 * ReportManager; later calls return at once. reportFeatures queues one CommonReport per detected
 * feature and reportFeatureTime queues one FeatureReport, and both fill their shared fields
 * through fillCommonFields. Records built before init carry empty strings for every cached value.
 */
package com.iqiyi.iig.shai.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.report.collect.CommonReportCollector;
import com.iqiyi.iig.shai.report.collect.FeatureTimeCollector;
import com.iqiyi.iig.shai.report.model.BaseReport;
import com.iqiyi.iig.shai.report.model.CommonReport;
import com.iqiyi.iig.shai.report.model.FeatureReport;
import com.iqiyi.iig.shai.util.AppInfoUtil;
import com.iqiyi.iig.shai.util.DeviceUtil;

import java.util.Iterator;
import java.util.Set;

public class ReportHelper {
    private static final ReportHelper INSTANCE = new ReportHelper();

    public static ReportHelper getInstance() {
        return INSTANCE;
    }

    private ReportHelper() {
    }

    /**
     * Filled once by init and read by fillCommonFields for every record; each stays an empty
     * string until init runs.
     */
    private static String deviceId = "";
    private static String sessionTime = "";

    private static String userId = "";
    private static String channel = "";
    private static String packageName = "";
    private static String appKey = "";

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        ReportHelper.userId = userId;
    }

    public static void setChannel(String c) {
        channel = c;
    }

    private static String appInfo = "";

    public static void setAppInfo(String info) {
        appInfo = info;
    }

    /**
     * Set only at the end of init, after the manager has started, so any later init call returns
     * without touching the cached values.
     */
    private static boolean initialized = false;

    public void init(Context context) {
        if (initialized) {
            return;
        }
        deviceId = loadDeviceId(context);
        // The session value is the current epoch time in milliseconds as a decimal string, taken
        // once per process.
        sessionTime = System.currentTimeMillis() + "";
        appKey = AppInfoUtil.getAppKey(context);
        packageName = context.getPackageName();
        ReportManager.getInstance().start(context);
        initialized = true;
    }

    /**
     * The identifier is stored in private preferences so the same value is reused across restarts.
     * DeviceUtil is consulted only when nothing, or an empty string, is stored. commit writes
     * synchronously before the value is returned.
     */
    private String loadDeviceId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("QYAR_LOG", Context.MODE_PRIVATE);
        String deviceId = sharedPref.getString("deviceId", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceUtil.getDeviceId(context);
            SharedPreferences.Editor sharedPreferences = sharedPref.edit();
            sharedPreferences.putString("deviceId", deviceId);
            sharedPreferences.commit();
        }
        return deviceId;
    }

    public void reportFeatures(Set<DetectionFeature> details, String mistakenFeatureName, boolean isMistaken) {
        // A null or empty set queues nothing.
        if (details == null || details.size() <= 0)
            return;

        Iterator<DetectionFeature> iterator = details.iterator();
        while (iterator.hasNext()) {
            DetectionFeature detectedFeature = iterator.next();
            CommonReport commonReport = new CommonReport();
            fillCommonFields(commonReport);
            commonReport.className = packageName;
            commonReport.type = "3";
            commonReport.time = "0";
            commonReport.featureName = detectedFeature.getName();
            // When isMistaken is false the result carries mistakenFeatureName; when it is true the
            // result is the literal "0".
            if (!isMistaken) {
                commonReport.result = mistakenFeatureName;
            } else {
                commonReport.result = "0";
            }
            // fillCommonFields has already set uid, so a non-empty user id replaces it and an
            // empty one leaves it as it was.
            if (!TextUtils.isEmpty(getUserId())) {
                commonReport.uid = getUserId();
            }
            CommonReportCollector.getInstance().add(commonReport);
        }
    }


    //上报耗时
    public void reportFeatureTime(DetectionFeature detectedFeature, int costTime) {
        // Zero or negative durations are dropped here, and FeatureTimeCollector.add repeats the
        // same check.
        if (detectedFeature == null || costTime <= 0)
            return;
        FeatureReport featureReport = new FeatureReport();
        fillCommonFields(featureReport);
        featureReport.type = "9";
        featureReport.time = "0";
        featureReport.costTime = costTime;
        // The collector groups timings by this feature's name(), so reports for the same feature
        // merge into one aggregate.
        featureReport.feature = detectedFeature;
        FeatureTimeCollector.getInstance().add(featureReport);
    }


    /**
     * Copies the cached values into the base fields as assigned below and reads the clock twice.
     * requestNo is in milliseconds and sendTime in whole seconds: a clock of 1234567 ms gives
     * "1234567" and "1234". The referer is the literal string "1024*768".
     */
    private void fillCommonFields(BaseReport report) {
        report.uid = deviceId;
        report.requestNo = System.currentTimeMillis() + "";
        report.appVersion = appKey;
        report.deviceId = sessionTime;
        report.sendTime = System.currentTimeMillis() / 1000 + "";
        report.osVersion = "android " + Build.VERSION.SDK_INT + "";
        report.model = Build.MODEL + "_" + Build.BRAND;
        report.referer = 1024 + "*" + 768;
    }
}
