/*
 * Holds a version string in a public static field that any code can reassign.
 */
package com.iqiyi.iig.shai.util;

public class AppVersion {

    public static String version = "3.1.0";
}
