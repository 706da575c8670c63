/*
 * Extra face landmarks: 134 points with visibility flags, tagged with the face id.
 */
package com.iqiyi.iig.shai.detect.bean;

import android.graphics.Point;

public class Face240 {
    public Point[] landmark = new Point[134];
    public boolean[] visibility = new boolean[134];
    public int faceId;
    public int extra_face_points_count = 134;
}
