/*
 * Holds the results of one scan: faces with their star-recognition state, two classification
 * results, object and gesture detections, and a server task result. All lists and beans except
 * feature start allocated, so readers can use them without null checks. The nested classes are
 * plain field holders and have no logic.
 */
package com.iqiyi.iig.shai.scan.bean;

import android.graphics.RectF;

import com.iqiyi.iig.shai.detect.DetectionFeature;
import com.iqiyi.iig.shai.detect.bean.BaseAnchor;

import java.util.ArrayList;
import java.util.List;

public class ResponseBean {
    public DetectionFeature feature;
    public List<FaceScanBean> faceScanBeans = new ArrayList<>();
    public ClassificationBean classificationBean = new ClassificationBean();
    public ClassificationBean image2D = new ClassificationBean();
    public List<ObjectDetectionBean> objectDetectionBeans = new ArrayList<>();
    public List<ObjectDetectionBean> gestures = new ArrayList<>();
    public ServerTaskBean uploadServer = new ServerTaskBean();

    /**
     * State of the star check for a face; each FaceScanBean starts at NOT_SURE.
     */
    public enum SCAN_STATU {
        NOT_SURE,
        IS_PROCESSING,
        NO,
        YES;
    }

    public static class FaceScanBean {
        public RectF faceRect = new RectF();
        /**
         * Separate from faceRect so the face can hold its detection box and its on-screen box at
         * the same time.
         */
        public RectF faceRectDisplay = new RectF();
        public SCAN_STATU isStar = SCAN_STATU.NOT_SURE;
        public int faceId;
        /**
         * Starts at 0 for each new face bean.
         */
        public int retryNum = 0;
        public float score;
        public String qipuId = "";
        public String name = "";
        public String imageUrl = "";
        public float confidence = 0.0f;
        public String birthday = "";
        public String occupation = "";
        public String circleId = "";
        public String relateVideos = "";
        public String result;
    }

    public static class ClassificationBean {
        public int classId;
        public float score;
    }

    public static class ObjectDetectionBean {
        public int objectId;
        public int classId;
        public float score;
        public RectF objectRect;
        public BaseAnchor baseAnchor;
    }


    /**
     * Its confidence is a long, unlike the float scores in the other beans.
     */
    public static class ServerTaskBean {
        public int feature;
        public String label;
        public String origin;
        public long confidence;
        public List<String> result;
    }
}
