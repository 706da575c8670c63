/*
 * Checks how camera facing, camera mounting angle and accelerometer readings turn into orientation
 * values and the frame-parameter JSON, and how numeric feature masks and codes map to
 * DetectionFeature values. The first test shares the CameraManager and SensorManager singletons
 * with SensorHelper and CameraHelper, so its steps depend on order: camera info is set, the sensor
 * is opened, events are sent, then both sensors are closed. The second test checks only the
 * mapping.
 */
package com.iqiyi.iig.shai.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;

import com.iqiyi.iig.shai.camera.CameraManager;
import com.iqiyi.iig.shai.camera.SensorManager;
import com.iqiyi.iig.shai.scan.CameraHelper;
import com.iqiyi.iig.shai.scan.SensorHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DetectionHelperTest {

    private static Camera.CameraInfo camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Test
    public void frameParametersFollowTheCameraAndTheAccelerometer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = Shadows.shadowOf((android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The front camera with a 270-degree mounting goes into the CameraManager singleton, while
        // backCamera keeps its own info; getOrientation is still 0 before any reading.
        CameraManager.getInstance().setCameraInfo(camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        CameraHelper backCamera = new CameraHelper(camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        assertEquals(0, CameraManager.getInstance().getOrientation());

        SensorManager.getInstance().openSensor(context);
        SensorHelper sensorHelper = new SensorHelper(context);
        // Gravity mostly along y, (0, 9, 1), gives orientation 3 for the front camera and 1 for
        // the back one, so the value depends on facing.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 9, 1}).setTimestamp(1).build());
        assertEquals(3, CameraManager.getInstance().getCameraOrientation());
        assertEquals(1, backCamera.getCameraOrientation());

        // Gravity mostly along x, (8, 1, 2), gives 0 for both cameras; the back camera's
        // getOrientation reports its mounting of 90, and the raw x value of 8 is kept.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{8, 1, 2}).setTimestamp(2).build());
        assertEquals(0, CameraManager.getInstance().getCameraOrientation());
        assertEquals(0, backCamera.getCameraOrientation());
        assertEquals(90, backCamera.getOrientation());
        assertEquals(8f, sensorHelper.getSensorX(), 0);

        // With 64, 48 and the flags true, true, false, the JSON carries the front camera's 270
        // degrees, front 1, formatType 0 and the last accelerometer x of 8.
        JSONObject param = new JSONObject(DetectionHelper.buildParamJson(64, 48, true, true, false));
        assertEquals(270, param.getInt("camera_orientation"));
        assertEquals(1, param.getInt("front"));
        assertEquals(0, param.getInt("formatType"));
        assertEquals(8.0, param.getDouble("sensorX"), 0);

        // Closing both sensors resets the stored x to 0 and the orientation to 0, and with the
        // flags false, false, true the JSON then reports sensorY 10.
        sensorHelper.closeSensor();
        SensorManager.getInstance().closeSensor();
        assertEquals(0f, sensorHelper.getSensorX(), 0);
        assertEquals(0, CameraManager.getInstance().getOrientation());
        assertEquals(10, new JSONObject(DetectionHelper.buildParamJson(64, 48, false, false, true)).getInt("sensorY"));
    }

    @Test
    public void featureMasksAndCodesMapToFeatures() {
        // Masks 0 and 0x100 both give face base alone, and 0x10000 gives body segmentation alone;
        // 0x200 | 0x1000000 yields three features, and 0x100000000000 yields age-gender, both sets
        // including face base.
        assertEquals(EnumSet.of(DetectionFeature.QYAR_HUMAN_FACE_BASE), DetectionHelper.toFeatureSet(0));
        assertEquals(EnumSet.of(DetectionFeature.QYAR_HUMAN_FACE_BASE), DetectionHelper.toFeatureSet(0x100));
        assertEquals(EnumSet.of(DetectionFeature.QYAR_HUMAN_SEG_BODY), DetectionHelper.toFeatureSet(0x10000));
        assertEquals(new HashSet<>(Arrays.asList(DetectionFeature.QYAR_HUMAN_HAND_STATIC_GESTURE, DetectionFeature.QYAR_HUMAN_FACE_BASE,
                DetectionFeature.QYAR_HUMAN_240)), DetectionHelper.toFeatureSet(0x200 | 0x1000000));
        assertEquals(new HashSet<>(Arrays.asList(DetectionFeature.QYAR_AGE_GENDER, DetectionFeature.QYAR_HUMAN_FACE_BASE)),
                DetectionHelper.toFeatureSet(0x100000000000L));
        // A single code maps to one feature, so 0x10 is the static hand gesture, and an unknown
        // code such as 0x3 gives null.
        assertEquals(DetectionFeature.QYAR_HUMAN_HAND_STATIC_GESTURE, DetectionHelper.featureForCode(0x10));
        assertNull(DetectionHelper.featureForCode(0x3));
    }
}
