/*
 * Integer codes for four device orientations, used by the camera and sensor helpers when they
 * classify accelerometer readings.
 */
package com.iqiyi.iig.shai.camera;

/**
 * SDK常量值
 */

public class CameraConst {
    public static final int QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT  = 0;// 设备音量键右侧
    public static final int QYAR_MOBILE_ORIENTATION_PORTRAIT         = 1; // 正常的
    public static final int QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT  = 2;// 设备音量键左侧
    public static final int QYAR_MOBILE_ORIENTATION_UPSIDE_DOWN      = 3; // 颠倒方向
}
