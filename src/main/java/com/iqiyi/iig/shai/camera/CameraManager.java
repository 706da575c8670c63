/*
 * Keeps the current camera's CameraInfo in a process-wide singleton and derives facing and
 * orientation values from it. The orientation code combines the latest accelerometer reading from
 * SensorManager with the camera's facing and mounting angle. getOrientation and
 * getCameraOrientation return 0 until setCameraInfo has been called and the sensor has been
 * opened.
 */
package com.iqiyi.iig.shai.camera;

import android.hardware.Camera;

public class CameraManager {
    private static final CameraManager instance = new CameraManager();

    public static CameraManager getInstance() {
        return instance;
    }

    private CameraManager() {
    }

    private Camera.CameraInfo cameraInfo = null;

    public void setCameraInfo(Camera.CameraInfo info) {
        this.cameraInfo = info;
    }

    /**
     * Returns 1 for a front-facing camera, and 0 for any other facing or when no info has been
     * set.
     */
    public int getisFront() {
        if (cameraInfo == null) {
            return 0;
        }
        return (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 1 : 0;
    }

    public int getOrientation() {
        if (SensorManager.getInstance().isWorking() && cameraInfo != null) {
            return cameraInfo.orientation;

        } else {
            return 0;
        }
    }


    public int getCameraOrientation() {
        if (SensorManager.getInstance().isWorking() && cameraInfo != null) {
            int sensorOrientation = 0;

            float x = SensorManager.getInstance().getSensorX();
            float y = SensorManager.getInstance().getSensorY();
            float z = SensorManager.getInstance().getSensorZ();


            // Only an axis reading above 6 in magnitude (Android reports m/s², gravity is about
            // 9.8) counts as a tilt, so a device lying nearly flat keeps code 0.
            if (Math.abs(x) > 6 || Math.abs(y) > 6) {
                // The axis with the stronger pull decides between the landscape codes and the
                // portrait codes.
                if (Math.abs(x) > Math.abs(y)) {
                    if (x > 0) {
                        sensorOrientation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT;
                    } else {
                        sensorOrientation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT;
                    }
                } else {
                    if (y > 0) {
                        sensorOrientation = CameraConst.QYAR_MOBILE_ORIENTATION_PORTRAIT;
                    } else {
                        sensorOrientation = CameraConst.QYAR_MOBILE_ORIENTATION_UPSIDE_DOWN;
                    }
                }

            }

            // For any camera that is not front-facing, the two landscape codes 0 and 2 are
            // swapped.
            if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT && sensorOrientation == CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT) {
                sensorOrientation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT;
            } else if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT && sensorOrientation == CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT) {
                sensorOrientation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT;
            }


            if ((cameraInfo.orientation == 270 && (sensorOrientation & 1) == 1) || (cameraInfo.orientation == 90 && (sensorOrientation & 1) == 0)) {
                sensorOrientation ^= 0x2;
            }

            return sensorOrientation;
        }

        return 0;


    }


}
