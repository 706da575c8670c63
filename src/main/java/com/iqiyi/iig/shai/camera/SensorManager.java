/*
 * Wraps the Android accelerometer in a process-wide singleton. openSensor registers a listener,
 * the listener stores the latest x, y and z readings, and closeSensor unregisters it.
 * CameraManager reads these values through the getters, which return 0 whenever the sensor is not
 * marked working. The listener also turns each reading into a rotation code kept in a private
 * field.
 */
package com.iqiyi.iig.shai.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class SensorManager {

    private SensorManager() {

    }

    private float sensorX = 0;
    private float sensorY = 0;
    private float sensorZ = 0;
    private int rotation = 0;

    private static final SensorManager instance = new SensorManager();

    public static SensorManager getInstance() {
        return instance;
    }

    private android.hardware.SensorManager systemSensorManager;
    private boolean working = false;

    public boolean isWorking() {
        return working;
    }

    /**
     * The system sensor service is looked up on the first call and cached. Each call registers the
     * listener at normal delay and then sets working, which the getters and CameraManager check.
     */
    public void openSensor(Context ctx) {
        if (systemSensorManager == null) {
            systemSensorManager = (android.hardware.SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        }
        systemSensorManager.registerListener(listener, systemSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), android.hardware.SensorManager.SENSOR_DELAY_NORMAL);

        working = true;
    }

    /**
     * working is cleared only if openSensor has run at least once, because the system manager is
     * created there.
     */
    public void closeSensor() {
        if (systemSensorManager != null) {
            systemSensorManager.unregisterListener(listener);
            working = false;
        }
    }

    /**
     * While the sensor is not working the getters return 0.0, which CameraManager reads as no
     * tilt.
     */
    public float getSensorX() {
        if (!working) {
            return 0.0f;
        }
        return sensorX;
    }

    public float getSensorY() {
        if (!working) {
            return 0.0f;
        }
        return sensorY;
    }

    public float getSensorZ() {
        if (!working) {
            return 0.0f;
        }
        return sensorZ;
    }

    private SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }

            // Indices 0, 1 and 2 hold the x, y and z acceleration of the device in m/s².
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            sensorX = x;
            sensorY = y;
            sensorZ = z;

            int sensorRotation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT;

            // Same 6 m/s² threshold and dominant-axis test as CameraManager; without a clear tilt
            // the code stays 0.
            if (Math.abs(x) > 6 || Math.abs(y) > 6) {
                if (Math.abs(x) > Math.abs(y)) {
                    if (x > 0) {
                        sensorRotation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT;
                    } else {
                        sensorRotation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT;
                    }
                } else {
                    if (y > 0) {
                        sensorRotation = CameraConst.QYAR_MOBILE_ORIENTATION_PORTRAIT;
                    } else {
                        sensorRotation = CameraConst.QYAR_MOBILE_ORIENTATION_UPSIDE_DOWN;
                    }
                }
            }


            // Shifts the code down by one, and 0 wraps through 0 XOR 3 = 3. So portrait 1→0,
            // landscape left 2→1, upside down 3→2 and landscape right 0→3.
            int value = sensorRotation - 1;

            if (value < 0) {
                value = sensorRotation ^ 0x3;
            }

            rotation = value;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

}
