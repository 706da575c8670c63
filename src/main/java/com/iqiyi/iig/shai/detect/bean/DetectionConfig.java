/*
 * Detection settings: the set of features to run, a mode that defaults to VIDEO, faceScale and
 * faceTrackNum with defaults of 4 and 3, a model path and a library JSON string.
 */
package com.iqiyi.iig.shai.detect.bean;

import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.detect.DetectionMode;

import java.util.Set;

public class DetectionConfig {
    /**
     * No default is set, so this stays null until a caller assigns a set.
     */
    public Set<DetectionFeature> mFeatures;

    public DetectionMode mDetectionMode = DetectionMode.VIDEO;
    private static final int FACE_SCALE_DEFAULT = 4;
    private static final int FACE_TRACK_NUM = 3;
    public int faceScale = FACE_SCALE_DEFAULT;
    public int faceTrackNum = FACE_TRACK_NUM;

    public String mModelPath;

    public String mLibraryJson;
}
