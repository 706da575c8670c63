/*
 * Converts between integer feature flags and DetectionFeature values, and builds the JSON
 * parameter string for detection. toFeatureSet expands a long bit mask into the features to
 * enable, and adds the face base feature next to most of the features it selects. featureForCode
 * maps one code to one feature. buildParamJson reads live values from the CameraManager and
 * SensorManager singletons only when asked to, and otherwise writes fixed defaults.
 */
package com.iqiyi.iig.shai.detect;

import com.iqiyi.iig.shai.camera.CameraManager;
import com.iqiyi.iig.shai.camera.SensorManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Helper methods for detection features and detection parameters.
 */

public class DetectionHelper {

    // convert a feature bit mask to the set of features that must be enabled
    public static Set<DetectionFeature> toFeatureSet(long feature) {
        // A set is used so that QYAR_HUMAN_FACE_BASE, which several branches add, appears only
        // once.
        Set<DetectionFeature> featureSet = new HashSet<>();
        // The masks are positive, so testing the AND result with > 0 is a plain bit test. Example:
        // feature 0x3 sets bits 0x1 and 0x2, which gives {QYAR_HUMAN_FACE_BASE,
        // QYAR_HUMAN_FACE_EXPRESSION}.
        if ((feature & 0x1L) > 0) {
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        }
        // This branch alone does not add QYAR_HUMAN_FACE_BASE, so a mask of just 0x10000 yields
        // {QYAR_HUMAN_SEG_BODY}; the empty-set fallback below does not fire for it.
        if ((feature & 0x10000L) > 0) {
            featureSet.add(DetectionFeature.QYAR_HUMAN_SEG_BODY);
        }
        if ((feature & 0x2L) > 0
                || (feature & 0x4L) > 0
                || (feature & 0x8L) > 0
                || (feature & 0x10L) > 0
                || (feature & 0x20L) > 0) {
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_EXPRESSION);
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        }
        // Any one of these seventeen bits selects the static gesture feature. Some of the bits lie
        // above bit 31, which is why the masks are long literals.
        if ((feature & 0x200L) > 0
                || (feature & 0x400L) > 0
                || (feature & 0x800L) > 0
                || (feature & 0x1000L) > 0
                || (feature & 0x2000L) > 0
                || (feature & 0x4000L) > 0
                || (feature & 0x8000L) > 0
                || (feature & 0x20000L) > 0
                || (feature & 0x40000L) > 0
                || (feature & 0x100000L) > 0
                || (feature & 0x400000L) > 0
                || (feature & 0x800000L) > 0
                || (feature & 0x10000000000L) > 0

                || (feature & 0x20000000000L) > 0
                || (feature & 0x40000000000L) > 0
                || (feature & 0x80000000000L) > 0
                || (feature & 0x200000L) > 0) {
            featureSet.add(DetectionFeature.QYAR_HUMAN_HAND_STATIC_GESTURE);
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        }
        if((feature & 0x1000000L) > 0){
            featureSet.add(DetectionFeature.QYAR_HUMAN_240);
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        }
        if((feature & 0x200000000000L) > 0){
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_SHAPE);
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        }

        if((feature & 0x100000000000L) > 0){
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_BASE);
            featureSet.add(DetectionFeature.QYAR_AGE_GENDER);
        }

        // A mask of 0, or one with only unchecked bits such as 0x40, still yields
        // {QYAR_HUMAN_FACE_BASE}, so the returned set is never empty.
        if (featureSet.isEmpty()) {
            featureSet.add(DetectionFeature.QYAR_HUMAN_FACE_BASE);
        }
        return featureSet;
    }

    /**
     * 构建相机参数
     *
     * @param useCamera 是否使用camera属性
     */
    public static String buildParamJson(int width, int height, boolean useSensor, boolean useCamera, boolean useFormatType) {
        try {
            // Every branch below writes the same keys, either with live values or with defaults,
            // so the JSON always has the same key set.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("w", width);
            jsonObject.put("h", height);
            if(useCamera){
                // getOrientation() feeds "camera_orientation" and getCameraOrientation() feeds
                // "orientation".
                jsonObject.put("camera_orientation", CameraManager.getInstance().getOrientation());
                jsonObject.put("orientation", CameraManager.getInstance().getCameraOrientation());
                jsonObject.put("front", CameraManager.getInstance().getisFront());
            }else {
                jsonObject.put("orientation", 0);
                jsonObject.put("camera_orientation", 0);
                jsonObject.put("front", 0);
            }
            if (useFormatType) {
                jsonObject.put("formatType", 1);
            } else {
                jsonObject.put("formatType", 0);
            }
            // When useSensor is false, the fixed triple (0, 10, 0) is written instead of readings.
            if (useSensor) {
                jsonObject.put("sensorX", SensorManager.getInstance().getSensorX());
                jsonObject.put("sensorY", SensorManager.getInstance().getSensorY());
                jsonObject.put("sensorZ", SensorManager.getInstance().getSensorZ());
            } else {
                jsonObject.put("sensorX", 0);
                jsonObject.put("sensorY", 10);
                jsonObject.put("sensorZ", 0);
            }

            return jsonObject.toString();
        } catch (Exception e) {
        }
        // This line is reached only if building the JSON throws; the exception is dropped, and the
        // caller gets an empty string rather than null.
        return "";
    }

    // convert feature code to DetectionFeature enum
    public static  DetectionFeature featureForCode(int feature) {
        // Only the exact listed values match; a combined code such as 0x3 returns null. This
        // numbering is separate from toFeatureSet's masks: 0x10 maps to
        // QYAR_HUMAN_HAND_STATIC_GESTURE here but selects QYAR_HUMAN_FACE_EXPRESSION there.
        switch (feature) {
            case 0x1: return DetectionFeature.QYAR_HUMAN_FACE_BASE_NONE;
            case 0x2: return DetectionFeature.QYAR_HUMAN_FACE_DETECT;
            case 0x4: return DetectionFeature.QYAR_HUMAN_FACE_LANDMARK;
            case 0x8: return DetectionFeature.QYAR_HUMAN_FACE_EXPRESSION;
            case 0x10: return DetectionFeature.QYAR_HUMAN_HAND_STATIC_GESTURE;
            case 0x100: return DetectionFeature.QYAR_HUMAN_BODY_SKELETON;
            case 0x200: return DetectionFeature.QYAR_HUMAN_BODY_CONTOUR;
            case 0x1000: return DetectionFeature.QYAR_HUMAN_SEG_BODY;
            case 0x2000: return DetectionFeature.QYAR_HUMAN_FACE_BASE;
            case 0x4000: return DetectionFeature.QYAR_SCAN;
            case 0x8000: return DetectionFeature.QYAR_OBJECT_DETECTION;
            case 0x10000: return DetectionFeature.QYAR_AGE_GENDER;
            case 0x1000000: return DetectionFeature.QYAR_SCENE_SLAM;
            case 0x2000000: return DetectionFeature.QYAR_SCENE_IMAGE2D;
            case 0x4000000: return DetectionFeature.QYAR_BODY_ACTION;
        }
        return null;
    }

}
