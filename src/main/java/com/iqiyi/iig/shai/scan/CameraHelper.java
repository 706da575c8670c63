/*
 * Wraps an optional Camera.CameraInfo and combines it with gravity readings from the shared
 * SensorManager singleton to report the camera facing, the sensor mount angle, and an orientation
 * code for the current device pose. The info comes from the constructor or from setCameraInfo.
 * Without it, or while the sensor manager is not working, both orientation getters return 0.
 */
package com.iqiyi.iig.shai.scan;

import android.hardware.Camera;

import com.iqiyi.iig.shai.camera.CameraConst;
import com.iqiyi.iig.shai.camera.SensorManager;

/**
 * 相机旋转角度计算和调整
 */
public class CameraHelper {
    private Camera.CameraInfo cameraInfo = null;
    //设置camera的参数
    public void setCameraInfo(Camera.CameraInfo cameraInfo){
        this.cameraInfo = cameraInfo;
    }
    //也可以不设置直接拿
    public CameraHelper(Camera.CameraInfo cameraInfo){
        this.cameraInfo = cameraInfo;
    }
    public CameraHelper(){
    }
    //判断是否是前置摄像头
    public int getisFront(){
        // Having no info yet counts as not front-facing.
        if (cameraInfo == null){
            return 0;
        }
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0;
    }
    //获取摄像头的orientation参数
    public int getOrientation(){
        // The mount angle is reported only while the sensor manager is working, so callers get 0
        // both when there is no info and when sensors are off.
        if(SensorManager.getInstance().isWorking() && cameraInfo != null) {
            return cameraInfo.orientation;
        }

        return 0;
    }

    //根据重力传感器计算画面方向
    public  int getCameraOrientation() {
        if (!SensorManager.getInstance().isWorking() || cameraInfo == null)
            return 0;
        final int cameraOrientation;
        float sensorX = SensorManager.getInstance().getSensorX();
        float sensorY = SensorManager.getInstance().getSensorY();
        // A reading above 6 in magnitude on either axis marks a clear tilt. The larger axis then
        // picks landscape or portrait, and its sign picks the side. A device lying nearly flat
        // falls through to LANDSCAPE_RIGHT.
        if (Math.abs(sensorX) > 6 || Math.abs(sensorY) > 6) {
            if (Math.abs(sensorX) > Math.abs(sensorY)) {
                cameraOrientation = sensorX > 0 ? CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT : CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT;
            } else {
                cameraOrientation = sensorY > 0 ? CameraConst.QYAR_MOBILE_ORIENTATION_PORTRAIT : CameraConst.QYAR_MOBILE_ORIENTATION_UPSIDE_DOWN;
            }
        } else {
            cameraOrientation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT;
        }
        int adjustHorizontalParam;
        // For a camera that is not front-facing, the two landscape codes are swapped, and every
        // other code passes through unchanged.
        if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT && cameraOrientation == CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT) {
            adjustHorizontalParam = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT;
        } else if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT && cameraOrientation == CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT) {
            adjustHorizontalParam = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT;
        } else {
            adjustHorizontalParam = cameraOrientation;
        }
        // Since && binds tighter than ||, this reads as (orientation 270 and an odd code) or
        // (orientation 90 and an even code). XOR 2 then toggles bit 1, so 1 becomes 3 and 2
        // becomes 0.
        if (cameraInfo.orientation == 270 && (adjustHorizontalParam & 1) == 1 || cameraInfo.orientation == 90 && (adjustHorizontalParam & 1) == 0) {
            adjustHorizontalParam ^= 2;
        }
        return adjustHorizontalParam;
    }
}
