/*
 * Skeleton result for one body: an id, the current action id, and an array of points, each with
 * its own score.
 */
package com.iqiyi.iig.shai.detect.bean;

import android.graphics.PointF;

public class BodySkeletonBean {
    public int id;
    /**
     * 当前动作
     */
    public int actionId;

    public SkeletonPosition[] positions;

    /**
     * One skeleton point: a position and its score.
     */
    public static class SkeletonPosition {
        public PointF position;
        public float score;
    }
}
