/*
 * Holds one face's shape values in a float array sized to the 52 names in SHAPE_KEY, so shape[i]
 * can be read against SHAPE_KEY[i], and shapeCount repeats that length.
 */
package com.iqiyi.iig.shai.detect.bean;

public class FaceShapeBean {
    /**
     * Reading SHAPE_KEY before its declaration is legal here, because static fields are
     * initialized when the class loads, which happens before any instance initializer runs.
     */
    public float[] shape = new float[SHAPE_KEY.length];
    public int shapeCount = SHAPE_KEY.length;
    public static final String[] SHAPE_KEY = new String[]{
            "browDown_L",
            "browDown_R",
            "browInnerUp",
            "browOuterUp_L",
            "browOuterUp_R",
            "cheekPuff",
            "cheekSquint_L",
            "cheekSquint_R",
            "eyeBlink_L",
            "eyeBlink_R",
            "eyeLookDown_L",
            "eyeLookDown_R",
            "eyeLookIn_L",
            "eyeLookIn_R",
            "eyeLookOut_L",
            "eyeLookOut_R",
            "eyeLookUp_L",
            "eyeLookUp_R",
            "eyeSquint_L",
            "eyeSquint_R",
            "eyeWide_L",
            "eyeWide_R",
            "jawForward",
            "jawLeft",
            "jawOpen",
            "jawRight",
            "mouthClose",
            "mouthDimple_L",
            "mouthDimple_R",
            "mouthFrown_L",
            "mouthFrown_R",
            "mouthFunnel",
            "mouthLeft",
            "mouthLowerDown_L",
            "mouthLowerDown_R",
            "mouthPress_L",
            "mouthPress_R",
            "mouthPucker",
            "mouthRight",
            "mouthRollLower",
            "mouthRollUpper",
            "mouthShrugLower",
            "mouthShrugUpper",
            "mouthSmile_L",
            "mouthSmile_R",
            "mouthStretch_L",
            "mouthStretch_R",
            "mouthUpperUp_L",
            "mouthUpperUp_R",
            "noseSneer_L",
            "noseSneer_R",
            "tongueOut"
    };
}
