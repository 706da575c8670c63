package com.iqiyi.iig.shai.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Reads the host app's identity for the usage reports.
 */
public class AppInfoUtil {

    /**
     * The package name and version name in one string, "" for a null context or a failed look-up.
     */
    public static String getAppInfo(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.packageName + "_" + info.versionName;
    }

    /**
     * The host app's version name, "" on failure.
     */
    public static String getAppKey(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static Context getContext(Context context) {
        return context == null ? null : context.getApplicationContext();
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
