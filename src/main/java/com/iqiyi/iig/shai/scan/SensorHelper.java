/*
 * Registers an accelerometer listener when constructed and keeps the latest x, y and z readings,
 * which the getters hand out until closeSensor unregisters the listener. After that every getter
 * returns 0, and only the constructor registers the listener. Each event also derives a coarse
 * device orientation from the dominant axis.
 */
package com.iqiyi.iig.shai.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.iqiyi.iig.shai.camera.CameraConst;

public class SensorHelper {
    private SensorManager sensorManager;
    /**
     * True from registration until closeSensor; it gates all three getters.
     */
    private boolean isWorking = false;

    public boolean isWorking() {
        return isWorking;
    }

    public SensorHelper(Context context) {
        openSensor(context);
    }

    private void openSensor(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        sensorManager.registerListener(
                accListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        isWorking = true;
    }

    public void closeSensor(){
        if (sensorManager!= null) {
            sensorManager.unregisterListener(accListener);
            isWorking = false;
        }
    }


    private float sensorX = 0;
    private float sensorY = 0;
    private float sensorZ = 0;
    private int sensorOrientation = 0;

    public float getSensorX() {
        if(!isWorking){
            return 0;
        }
        return sensorX;
    }

    public float getSensorY() {
        if(!isWorking){
            return 0;
        }
        return sensorY;
    }

    public float getSensorZ() {
        if(!isWorking){
            return 0;
        }
        return sensorZ;
    }

    private SensorEventListener accListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){

                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];
                sensorX = x;
                sensorY = y;
                sensorZ = z;

                int orientation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT;
                // Orientation stays LANDSCAPE_RIGHT unless |x| or |y| exceeds 6; then the larger
                // axis decides, with ties going to y. Example: x -8, y 3 picks LANDSCAPE_LEFT; x
                // 2, y 9 picks PORTRAIT.
                if(Math.abs(x) > 6 || Math.abs(y) > 6){
                    if(Math.abs(x) > Math.abs(y)){
                        if (x > 0){
                            orientation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_RIGHT;
                        }else{
                            orientation = CameraConst.QYAR_MOBILE_ORIENTATION_LANDSCAPE_LEFT;
                        }
                    }else{
                        if (y > 0){
                            orientation = CameraConst.QYAR_MOBILE_ORIENTATION_PORTRAIT;
                        }else{
                            orientation = CameraConst.QYAR_MOBILE_ORIENTATION_UPSIDE_DOWN;
                        }
                    }
                }

                // Shifts the orientation value down by one and wraps a negative result with XOR 3:
                // a value of 2 becomes 1, while 0 gives -1 and so becomes 0^3 = 3.
                int rotated = orientation - 1;
                if (rotated < 0 ){
                    rotated = orientation^3;
                }
                sensorOrientation = rotated;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };
}
