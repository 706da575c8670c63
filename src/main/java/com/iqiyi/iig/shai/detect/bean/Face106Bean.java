/*
 * One tracked face: id, eye distance, pitch, roll and yaw, 106 landmarks with visibility flags,
 * tracking and detection rectangles, a score, and optional attribute, extra-landmark, mesh, shape
 * and action data.
 */
package com.iqiyi.iig.shai.detect.bean;

import android.graphics.Point;
import android.graphics.RectF;

public class Face106Bean {
    public int faceId;

    public float eyeDist;
    public float pitch;
    public float roll;
    public float yaw;
    /**
     * Only the arrays are allocated here; every element starts as null until filled.
     */
    public Point[] landmark = new Point[106];
    public boolean[] visibility = new boolean[106];
    public RectF rect;
    public RectF rect_detect;
    public float score;
    public Point xyPoint;
    public Point whPoint;
    public Point[] boxPoint = new Point[5];

    public HumanAttribuate attribuate;
    public Face240 face240;
    public FaceMesh faceMesh;
    public FaceShapeBean faceShape;
    public long action;
}
