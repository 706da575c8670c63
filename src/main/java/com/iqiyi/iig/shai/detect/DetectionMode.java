/*
 * Detection modes whose integer value setDetectionMode sends to native code as "mode".
 */
package com.iqiyi.iig.shai.detect;

public enum DetectionMode {
    VIDEO(0, "video"),
    IMAGE(1, "image"),
    VIDEO_BOX(2, "image"),
    ;
    int value;
    String label;

    DetectionMode(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
