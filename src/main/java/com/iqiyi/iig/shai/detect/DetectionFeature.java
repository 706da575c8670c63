/*
 * Lists detection features, each with a string name and a single-bit integer value;
 * DetectionManager ORs the values of a feature set into the mask it sends to native code.
 */
package com.iqiyi.iig.shai.detect;

public enum DetectionFeature {
    //人脸基础信息
    QYAR_HUMAN_FACE_BASE_NONE("facebase",1 << 0),
    QYAR_HUMAN_FACE_DETECT("face_detect",1 << 1), //人脸检测模块
    QYAR_HUMAN_FACE_LANDMARK("face_landmard",1 << 2), //人脸关键模块，检测人脸关键点
    QYAR_HUMAN_FACE_EXPRESSION("face_expression",1 << 3), //人脸表情模块
    QYAR_HUMAN_HAND_STATIC_GESTURE("hand_static_gesture",1<<4),// 手势识别
    QYAR_SCAN_UPLOAD_SERVER("scan_upload", 1 << 5), // 扫描上报
    QYAR_HUMAN_BODY_SKELETON("body_skeleton",1 << 8), //人体骨骼节点
    QYAR_HUMAN_BODY_CONTOUR("body_contour",1 << 9), //人体轮廓
    QYAR_HUMAN_SEG_BODY("seg_body",1 << 12),//人体分割
    /**
     * Uses the same name "facebase" as QYAR_HUMAN_FACE_BASE_NONE but a different bit, so getName
     * alone cannot tell the two apart.
     */
    QYAR_HUMAN_FACE_BASE("facebase",1 << 13), //人脸基础信息的模块

    QYAR_SCAN("scan",1 << 14), //扫一扫模块
    QYAR_OBJECT_DETECTION("object_detection",1 << 15), //物体识别模块
    QYAR_AGE_GENDER("age_gender",1 << 16), //性别年龄属性识别

    QYAR_HUMAN_240("human_240",1 << 17),     // 240点
    QYAR_HUMAN_HEAD("human_head",1<<18),     // 头部

    QYAR_SCENE_SLAM("scene_slam",1 << 24), // SLAM
    QYAR_SCENE_IMAGE2D("scene_image2d",1 << 25), // 2d图像
    QYAR_BODY_ACTION("body_action",1 <<26), //动作识别

    QYAR_HUMAN_FACE_3DMESH("face_3d", 1 << 27),    //人脸3d mesh点
    QYAR_HUMAN_FACE_SHAPE("face_shape", 1 << 28);     //脸部形状

    /**
     * Each value has exactly one bit set, so any set of features combines into an int mask without
     * overlap; bits 6, 7, 10, 11 and 19 to 23 are not assigned to any feature.
     */
    String name;
    int value;
    DetectionFeature(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the string label; the bit value is a package-private field read directly by
     * DetectionManager.
     */
    public String getName() {
        return this.name;
    }
}
