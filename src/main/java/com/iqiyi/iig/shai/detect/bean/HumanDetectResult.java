/*
 * Bundles every kind of detection output from one call: lists of faces, hand gestures, objects,
 * skeletons and scan results, plus body and head segments, any of which may be null.
 */
package com.iqiyi.iig.shai.detect.bean;

import java.util.List;

public class HumanDetectResult {
    public List<Face106Bean> faces;
    public List<HandStaticGestureBean> handStaticGestures;
    public List<ObjectDetectionBean> objectDetections;
    public List<BodySkeletonBean> bodySkeletons;
    public BodySegmentBean bodySegment;
    public BodySegmentBean headSegment;
    public List<ScanBean> scanBeans;

    public boolean isEmpty() {
        // This is empty only when every list is null or has size 0 and both segments are null, so
        // a result that holds just a headSegment is not empty.
        if ((faces == null || faces.size() == 0) &&
                (handStaticGestures == null || handStaticGestures.size() == 0) &&
                (objectDetections == null || objectDetections.size() == 0)
                && (bodySkeletons == null || bodySkeletons.size() == 0)
                && (bodySegment == null)
                && (headSegment == null)
                && (scanBeans == null || scanBeans.size() == 0)
        ) {
            return true;
        }
        return false;
    }
}
