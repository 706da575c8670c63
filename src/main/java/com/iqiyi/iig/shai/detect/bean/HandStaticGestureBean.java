/*
 * Result for one hand: class id, hand id, score, key points with a separate count, a long action
 * value, and a box.
 */
package com.iqiyi.iig.shai.detect.bean;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public class HandStaticGestureBean {
    public int classId;
    public int handID;
    public float score;

    public List<PointF> keyPoints;
    public int keyPointCount;
    public long handAction;
    public RectF rect;
}
