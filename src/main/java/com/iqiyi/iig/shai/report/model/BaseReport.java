/*
 * Holds the fields shared by every report and writes them into a JSON object under short keys;
 * subclasses call super.toJson and then add their own keys. Every value goes through putSafe,
 * which writes null as an empty string, skips a null object or an empty key, and swallows JSON
 * errors, so building the object does not throw for these fields.
 */
package com.iqiyi.iig.shai.report.model;

import android.text.TextUtils;

import com.iqiyi.iig.shai.util.AppVersion;

import java.util.Iterator;

import org.json.JSONObject;

public class BaseReport {
    public String protocolVersion = "8_81_810";
    public String deviceId;
    public String osVersion;
    /**
     * Read from AppVersion.version each time a report is constructed.
     */
    public String platform = AppVersion.version;
    public String sendTime;
    public String deviceFingerprint;
    public String referer;
    public String type;
    public String uid;
    public String appVersion;
    public String time;
    public String model;
    public String requestNo;
    public JSONObject extras;

    public BaseReport() {
    }

    public JSONObject toJson() {
        JSONObject resultJb = new JSONObject();
        putSafe(resultJb, "p1", protocolVersion);
        putSafe(resultJb, "de", deviceId);
        putSafe(resultJb, "os", osVersion);
        putSafe(resultJb, "pu", platform);
        putSafe(resultJb, "stime", sendTime);
        putSafe(resultJb, "dfp", deviceFingerprint);
        putSafe(resultJb, "re", referer);
        putSafe(resultJb, "t", type);
        putSafe(resultJb, "u", uid);
        putSafe(resultJb, "v", appVersion);
        putSafe(resultJb, "tm", time);
        putSafe(resultJb, "model", model);
        putSafe(resultJb, "rn", requestNo);
        // Extras are written after the standard keys, so an extra named like a standard key
        // replaces it; for example an extra "t" overrides type. optString turns non-string values
        // into their string form.
        if (null != extras) {
            Iterator<String> iterator = extras.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String jsonValue = extras.optString(key, "");
                putSafe(resultJb, key, jsonValue);
            }
        }
        return resultJb;
    }

    /**
     * Returns the same object it was given, whether or not the put happened.
     */
    public JSONObject putSafe(JSONObject jsonObject, String key, String value) {
        if (jsonObject == null || TextUtils.isEmpty(key)) {
            return jsonObject;
        }
        if (value == null) {
            value = "";
        }
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
        }
        return jsonObject;
    }
}
