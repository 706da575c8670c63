/*
 * One detected object: class id, score, bounding rectangle and an id.
 */
package com.iqiyi.iig.shai.detect.bean;

import android.graphics.RectF;

public class ObjectDetectionBean {
    public float score;
    public int classId;
    public RectF rect;
    public int id;
}
